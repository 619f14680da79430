// Stand-in for the host's (Minecraft's) interface; see README, "stubs/".
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
