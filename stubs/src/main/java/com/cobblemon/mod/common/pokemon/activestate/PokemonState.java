// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.pokemon.activestate;

public abstract class PokemonState {
}
