// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
