// Stand-in for the host's (Cobblemon's) battle type; see README, "stubs/".
package com.cobblemon.mod.common.battles;

public interface BattleType {

    record Simple(String name, int slotsPerActor, int actorsPerSide) implements BattleType {
    }
}
