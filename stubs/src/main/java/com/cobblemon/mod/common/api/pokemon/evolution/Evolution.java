// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.pokemon.evolution;

/** One way a form can evolve; {@code result} is the resulting species' name. */
public record Evolution(String result) {
}
