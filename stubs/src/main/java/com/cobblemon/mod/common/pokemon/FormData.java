// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;

import java.util.Set;

public class FormData {
    private final Set<Evolution> evolutions;

    public FormData(Set<Evolution> evolutions) {
        this.evolutions = Set.copyOf(evolutions);
    }

    public Set<Evolution> getEvolutions() {
        return evolutions;
    }
}
