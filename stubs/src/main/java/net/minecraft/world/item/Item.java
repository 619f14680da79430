// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private static final Map<ResourceLocation, Item> BY_ID = new LinkedHashMap<>();
    private final int maxStackSize;
    private ResourceLocation id;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    // SI: the item registry; a later registration under the same id replaces the earlier one.
    public static synchronized <T extends Item> T register(ResourceLocation id, T item) {
        ((Item) item).id = id;
        BY_ID.put(id, item);
        return item;
    }

    // SI: the registered item, or air for an unknown id.
    public static synchronized Item byId(ResourceLocation id) {
        Item item = BY_ID.get(id);
        return item != null ? item : Items.AIR;
    }

    public static synchronized boolean isRegistered(ResourceLocation id) {
        return BY_ID.containsKey(id);
    }

    public ResourceLocation getId() {
        return id;
    }

    public String getDescriptionId() {
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return getDescription();
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return id == null ? "unregistered_item" : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }
    }
}
