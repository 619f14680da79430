// Stand-in for the host's (Minecraft's) record; see README, "stubs/".
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
