// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.cobblemon.mod.common.api.types.ElementalTypes.*;

/** The species table. The stand-in ships a small built-in table; more can be added with {@link #register}. */
public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();
    private final Map<ResourceLocation, Species> byId = new LinkedHashMap<>();

    private PokemonSpecies() {
        add("Bulbasaur", GRASS, POISON, false, 45, "overgrow", "ivysaur");
        add("Charmander", FIRE, null, false, 39, "blaze", "charmeleon");
        add("Squirtle", WATER, null, false, 44, "torrent", "wartortle");
        add("Pikachu", ELECTRIC, null, false, 35, "static", "raichu");
        add("Snorlax", NORMAL, null, false, 160, "thick_fat");
        add("Mewtwo", PSYCHIC, null, true, 106, "pressure");
    }

    private void add(String name, ElementalType primary, ElementalType secondary, boolean legendary, int baseHp, String ability,
            String... evolutions) {
        register(new Species(name, ResourceLocation.fromNamespaceAndPath("cobblemon", name.toLowerCase()), primary, secondary,
                legendary, baseHp, ability, List.of(evolutions)));
    }

    /** SI: adds (or replaces) a species under its identifier. */
    public synchronized Species register(Species species) {
        byId.put(species.getResourceIdentifier(), species);
        return species;
    }

    public synchronized Species getByIdentifier(ResourceLocation identifier) {
        return byId.get(identifier);
    }

    /** Looks up {@code cobblemon:<name>}; throws ResourceLocationException for names that are not valid paths. */
    public Species getByName(String name) {
        return getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", name));
    }
}
