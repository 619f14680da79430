// Stand-in for the host's (Minecraft's) enum; see README, "stubs/".
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
