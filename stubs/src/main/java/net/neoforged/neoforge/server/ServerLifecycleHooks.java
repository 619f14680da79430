// Stand-in for the host's (NeoForge) class; see README, "stubs/".
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    // SI: the launcher sets it when the server starts and clears it when it stops.
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
