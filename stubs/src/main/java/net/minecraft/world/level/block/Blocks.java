// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    /**
     * Only air and stone are defined here.
     */
    public static final Block AIR = new Block(ResourceLocation.withDefaultNamespace("air"), false);
    public static final Block STONE = new Block(ResourceLocation.withDefaultNamespace("stone"), true);

    private Blocks() {
    }
}
