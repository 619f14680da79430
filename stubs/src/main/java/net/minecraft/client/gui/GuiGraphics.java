// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

// Draws nothing; keeps the strings drawn (text, tooltips) in order.
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawn = new ArrayList<>();

    public PoseStack pose() {
        return pose;
    }

    // SI: every string drawn since the last clear.
    public List<String> drawnStrings() {
        return drawn;
    }

    /**
     * Draws nothing; Minecraft fills the rectangle with the ARGB color.
     */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    /**
     * Records the lines only; Minecraft draws them as a tooltip box near the mouse.
     */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component line : lines) {
            drawn.add(line.getString());
        }
    }
}
