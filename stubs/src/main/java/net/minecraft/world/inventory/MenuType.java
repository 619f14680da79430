// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final TriFactory<T> factory;

    // SI: built by NeoForge's IMenuTypeExtension.create from a factory that reads extra data.
    public MenuType(TriFactory<T> factory) {
        this.factory = factory;
    }

    // SI: builds the client-side menu from the extra data the server wrote.
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data) {
        return factory.create(containerId, inventory, data);
    }

    @FunctionalInterface
    public interface TriFactory<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data);
    }
}
