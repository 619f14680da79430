// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.battles;

public abstract class BattleStartResult {
}
