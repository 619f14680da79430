// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class ExperienceGainedPreEvent extends Cancelable {
    private final Pokemon pokemon;
    private int experience;

    public ExperienceGainedPreEvent(Pokemon pokemon, int experience) {
        this.pokemon = pokemon;
        this.experience = experience;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }
}
