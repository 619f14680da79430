// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * Only these three items exist here, not the host's full item list.
     */
    public static final Item AIR = register("air");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");

    private Items() {
    }

    private static Item register(String name) {
        return Item.register(ResourceLocation.withDefaultNamespace(name), new Item(new Item.Properties()));
    }
}
