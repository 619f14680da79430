// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.resources.ResourceLocation;

import java.util.List;
import java.util.stream.Collectors;

public class Species {
    private final String name;
    private final ResourceLocation id;
    private final ElementalType primaryType;
    private final ElementalType secondaryType;
    private final boolean legendary;
    private final int baseHp;
    private final String ability;
    private final FormData standardForm;

    public Species(String name, ResourceLocation id, ElementalType primaryType, ElementalType secondaryType, boolean legendary) {
        // These defaults (base HP 50, ability "none", no evolutions) are fixed by this stub,
        // whereas Cobblemon's species take such values from their loaded data.
        this(name, id, primaryType, secondaryType, legendary, 50, "none", List.of());
    }

    /** {@code evolutions} lists the names of the species this one evolves into. */
    public Species(String name, ResourceLocation id, ElementalType primaryType, ElementalType secondaryType, boolean legendary,
            int baseHp, String ability, List<String> evolutions) {
        this.name = name;
        this.id = id;
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
        this.legendary = legendary;
        this.baseHp = baseHp;
        this.ability = ability;
        this.standardForm = new FormData(evolutions.stream().map(Evolution::new).collect(Collectors.toSet()));
    }

    public String getName() {
        return name;
    }

    public ResourceLocation getResourceIdentifier() {
        return id;
    }

    public ElementalType getPrimaryType() {
        return primaryType;
    }

    public ElementalType getSecondaryType() {
        return secondaryType;
    }

    public boolean isLegendary() {
        return legendary;
    }

    public int getBaseHp() {
        return baseHp;
    }

    public String getDefaultAbility() {
        return ability;
    }

    public FormData getStandardForm() {
        return standardForm;
    }

    @Override
    public String toString() {
        return name;
    }
}
