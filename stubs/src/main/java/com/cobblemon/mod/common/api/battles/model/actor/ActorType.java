// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.battles.model.actor;

/**
 * Only PLAYER and NPC are defined here, unlike Cobblemon's ActorType, which also has WILD for wild
 * Pokémon actors.
 */
public enum ActorType {
    PLAYER, NPC
}
