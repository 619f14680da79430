// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");

    private DataComponents() {
    }

    /**
     * Builds a type with no codec and registers nothing, unlike Minecraft's.
     */
    private static <T> DataComponentType<T> register(String name) {
        return new DataComponentType<>(ResourceLocation.withDefaultNamespace(name));
    }
}
