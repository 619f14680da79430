// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;

import java.util.List;

/** What the battle manager keeps about a running battle. */
public class BattleState {
    private final PokemonBattle battle;
    private final BattleFormat format;
    private final BattleRules rules;
    private final List<Trainer> participants1;
    private final List<Trainer> participants2;

    public BattleState(PokemonBattle battle, BattleFormat format, BattleRules rules, List<Trainer> participants1, List<Trainer> participants2) {
        this.battle = battle;
        this.format = format;
        this.rules = rules;
        this.participants1 = participants1;
        this.participants2 = participants2;
    }
}
