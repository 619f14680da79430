// Stand-in for the host's (Minecraft's) class; see README, "stubs/".
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
}
