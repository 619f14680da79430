// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api;

import com.gitlab.srcmc.rctapi.api.battle.BattleManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RCTApi {
    private static final Map<String, RCTApi> INSTANCES = new ConcurrentHashMap<>();
    private final String modId;
    private final BattleManager battleManager = new BattleManager();

    private RCTApi(String modId) {
        this.modId = modId;
    }

    /** Creates the instance for this mod id and registers it (a repeated call replaces the old one). */
    public static RCTApi initInstance(String modId) {
        RCTApi api = new RCTApi(modId);
        INSTANCES.put(modId, api);
        return api;
    }

    /** The instance for this mod id, or null when it was never initialised. */
    public static RCTApi getInstance(String modId) {
        return INSTANCES.get(modId);
    }

    public BattleManager getBattleManager() {
        return battleManager;
    }
}
