// Stand-in for the host's (Cobblemon's) battle type; see README, "stubs/".
package com.cobblemon.mod.common.battles;

public interface BattleType {
    /** How many Pokémon each actor has out at once. */
    int getSlotsPerActor();

    /** How many actors stand on one side. */
    int getActorsPerSide();

    record Simple(String name, int slotsPerActor, int actorsPerSide) implements BattleType {
        @Override
        public int getSlotsPerActor() {
            return slotsPerActor;
        }

        @Override
        public int getActorsPerSide() {
            return actorsPerSide;
        }
    }
}
