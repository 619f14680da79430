// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * Minecraft has more categories than these three.
     */
    MONSTER, CREATURE, MISC
}
