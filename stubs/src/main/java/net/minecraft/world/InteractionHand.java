// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world;

public enum InteractionHand {
    /**
     * Only the main hand exists here, while the game's enum also has OFF_HAND.
     */
    MAIN_HAND
}
