// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public InteractionResult useOn(UseOnContext context) {
        // Goes straight to the item; the real stack also applies adventure-mode placement rules
        // and awards the item-used stat.
        return isEmpty() ? InteractionResult.PASS : getItem().useOn(context);
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        components.forEach((type, value) -> copy.components.put(type, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Only brackets around the hover name; the real display name also takes the rarity colour
        // and a hover event showing the item.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) {
            return false;
        }
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        if (!a.components.keySet().equals(b.components.keySet())) {
            return false;
        }
        // The real stack compares the component maps with equals, so names that differ only in
        // style, equal here, differ there.
        for (Map.Entry<DataComponentType<?>, Object> entry : a.components.entrySet()) {
            Object x = entry.getValue();
            Object y = b.components.get(entry.getKey());
            // Text components compare by their text.
            boolean same = x instanceof Component cx && y instanceof Component cy ? cx.getString().equals(cy.getString()) : x.equals(y);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // Writes {id, count, components}; an empty stack cannot be saved.
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(item.getId()));
        tag.putInt("count", count);
        CompoundTag parts = new CompoundTag();
        // Only custom data and the custom name are written; the real stack encodes every component
        // through its codec.
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            parts.put(DataComponents.CUSTOM_DATA.toString(), data.copyTag());
        }
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            // The name is kept as its plain text, so any style is lost on a save and parse round
            // trip.
            parts.putString(DataComponents.CUSTOM_NAME.toString(), name.getString());
        }
        if (!parts.isEmpty()) {
            tag.put("components", parts);
        }
        return tag;
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty() || !tag.contains("id", Tag.TAG_STRING)) {
            return EMPTY;
        }
        ResourceLocation id;
        // A malformed or unknown id falls back to EMPTY with no log, while the real parse logs the
        // error first.
        try {
            id = ResourceLocation.parse(tag.getString("id"));
        } catch (RuntimeException e) {
            return EMPTY;
        }
        if (!Item.isRegistered(id)) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(Item.byId(id), tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag parts = tag.getCompound("components");
        String dataKey = DataComponents.CUSTOM_DATA.toString();
        if (parts.contains(dataKey, Tag.TAG_COMPOUND)) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(parts.getCompound(dataKey)));
        }
        String nameKey = DataComponents.CUSTOM_NAME.toString();
        if (parts.contains(nameKey, Tag.TAG_STRING)) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(parts.getString(nameKey)));
        }
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
