// Stand-in for the host's (RCT trainer API's) battle format enum; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.battles.BattleType;

import java.util.Set;

public enum BattleFormat {
    GEN_9_SINGLES(new BattleType.Simple("singles", 1, 1)),
    GEN_9_DOUBLES(new BattleType.Simple("doubles", 2, 1)),
    GEN_9_TRIPLES(new BattleType.Simple("triples", 3, 1)),
    GEN_9_MULTI(new BattleType.Simple("multi", 1, 2));

    private final com.cobblemon.mod.common.battles.BattleFormat cobblemonBattleFormat;

    BattleFormat(BattleType type) {
        this.cobblemonBattleFormat = new com.cobblemon.mod.common.battles.BattleFormat("cobblemon", type, Set.of(), 9, 0);
    }

    public com.cobblemon.mod.common.battles.BattleFormat getCobblemonBattleFormat() {
        return cobblemonBattleFormat;
    }
}
