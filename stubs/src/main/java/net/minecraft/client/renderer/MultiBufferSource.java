// Stand-in for the host's (Minecraft) interface; see README, "stubs/".
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
