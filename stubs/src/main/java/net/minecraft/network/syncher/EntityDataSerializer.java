// Stand-in for the host's (Minecraft's) interface; see README, "stubs/".
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }
}
