// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.battles.model.ai;

/** Chooses an AI actor's moves; no battle is simulated by the stand-ins, so it has no members. */
public interface BattleAI {
}
