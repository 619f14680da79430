// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.pokemon.properties;

public final class BattleCloneProperty {
    public static final BattleCloneProperty INSTANCE = new BattleCloneProperty();

    private BattleCloneProperty() {
    }

    /** Marks a temporary copy made for a battle. */
    public FlagProperty isBattleClone() {
        return new FlagProperty("battle_clone", true);
    }
}
