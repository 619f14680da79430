// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.ai;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;

/**
 * This stub makes no choices: the config is only stored, while the real trainer AI picks moves,
 * switches and items weighted by it.
 */
public class RCTBattleAI implements BattleAI {
    private final RCTBattleAIConfig config;

    public RCTBattleAI(RCTBattleAIConfig config) {
        this.config = config;
    }
}
