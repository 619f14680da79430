// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.entity.npc;

public interface Npc {
}
