// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server.packs;

public enum PackType {
    /**
     * Only client resources exist here, while the game's enum also has SERVER_DATA for data packs.
     */
    CLIENT_RESOURCES
}
