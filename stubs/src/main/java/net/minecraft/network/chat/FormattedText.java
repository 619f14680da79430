// Stand-in for the host's (Minecraft's) interface; see README, "stubs/".
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
