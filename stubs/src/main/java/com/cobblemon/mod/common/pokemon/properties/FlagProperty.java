// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.pokemon.properties;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** A boolean marker kept in the Pokémon's persistent data under {@code key}. */
public class FlagProperty {
    private final String key;
    private final boolean value;

    public FlagProperty(String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    public void apply(Pokemon pokemon) {
        pokemon.getPersistentData().putBoolean(key, value);
    }
}
