// Stand-in for the host's (Minecraft's) interface; see README, "stubs/".
package net.minecraft.core;

public interface Registry<T> {
}
