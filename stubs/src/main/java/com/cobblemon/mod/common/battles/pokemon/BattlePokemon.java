// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import net.minecraft.core.RegistryAccess;

public class BattlePokemon {
    private final Pokemon originalPokemon;
    private final Pokemon effectedPokemon;
    private final Function1<PokemonEntity, Unit> postBattleEntityOperation;

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon, Function1<PokemonEntity, Unit> postBattleEntityOperation) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
        this.postBattleEntityOperation = postBattleEntityOperation;
    }

    /** The battle fights with an independent copy (same UUID), so the original is left untouched. */
    public static BattlePokemon safeCopyOf(Pokemon pokemon) {
        return new BattlePokemon(pokemon, pokemon.clone(false, RegistryAccess.EMPTY), entity -> Unit.INSTANCE);
    }

    public Pokemon getEffectedPokemon() {
        return effectedPokemon;
    }
}
