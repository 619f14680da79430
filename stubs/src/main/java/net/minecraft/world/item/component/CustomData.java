// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object o) {
        // Tags whose text forms match also count as equal here; the real class compares the tags
        // alone.
        return o instanceof CustomData other && (tag.equals(other.tag) || tag.toString().equals(other.tag.toString()));
    }

    @Override
    public int hashCode() {
        return tag.getAllKeys().hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
