// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final ResourceLocation id;
    private final boolean hasCollision;
    private final BlockState defaultState;

    // SI: a block is its id and whether it collides; the stand-in world holds no other block data.
    public Block(ResourceLocation id, boolean hasCollision) {
        this.id = id;
        this.hasCollision = hasCollision;
        this.defaultState = new BlockState(this);
    }

    public boolean hasCollision() {
        return hasCollision;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    // The item registered under the block's id (air when there is none).
    @Override
    public Item asItem() {
        // Looked up by the block's own id; the real block uses the item made for it, whatever that
        // item's id.
        return Item.byId(id);
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
