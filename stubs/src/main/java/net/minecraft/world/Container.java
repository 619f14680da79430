// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 99;
    }

    /**
     * The method has an empty default here, whereas in the game every Container must implement it.
     */
    default void setChanged() {
    }
}
