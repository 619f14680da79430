// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.battles;

public class ErroredBattleStart extends BattleStartResult {
    private final String reason;

    public ErroredBattleStart(String reason) {
        this.reason = reason;
    }
}
