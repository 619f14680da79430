// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean blocksMotion() {
        return block.hasCollision();
    }
}
