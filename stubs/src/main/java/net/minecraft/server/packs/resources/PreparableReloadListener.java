// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    // SI: runs the whole reload synchronously on the calling (server) thread.
    void reload(ResourceManager resourceManager);

    default String getName() {
        return getClass().getSimpleName();
    }
}
