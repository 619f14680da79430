// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server.packs.resources;

public interface ResourceManager {
    // The resource manager of a host with no packs loaded.
    enum Empty implements ResourceManager {
        INSTANCE
    }
}
