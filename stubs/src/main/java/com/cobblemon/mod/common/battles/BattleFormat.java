// Stand-in for the host's (Cobblemon's) battle format data class; see README, "stubs/".
package com.cobblemon.mod.common.battles;

import java.util.Set;

public final class BattleFormat {
    private final String mod;
    private final BattleType battleType;
    private final Set<String> ruleSet;
    private final int gen;
    private final int adjustLevel;

    public BattleFormat(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        this.mod = mod;
        this.battleType = battleType;
        this.ruleSet = Set.copyOf(ruleSet);
        this.gen = gen;
        this.adjustLevel = adjustLevel;
    }

    public String getMod() {
        return mod;
    }

    public BattleType getBattleType() {
        return battleType;
    }

    public Set<String> getRuleSet() {
        return ruleSet;
    }

    public int getGen() {
        return gen;
    }

    /** 0 keeps each Pokémon's own level; above 0 every Pokémon battles at that level. */
    public int getAdjustLevel() {
        return adjustLevel;
    }

    public BattleFormat copy(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        return new BattleFormat(mod, battleType, ruleSet, gen, adjustLevel);
    }
}
