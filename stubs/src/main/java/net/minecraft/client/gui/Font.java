// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

// A fixed-width font: 6 px per character, 9 px per line.
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        // Minecraft measures each glyph's own advance instead.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }
}
