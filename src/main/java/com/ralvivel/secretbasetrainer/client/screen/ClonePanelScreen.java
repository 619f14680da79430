/*
 * Provides the shared layout and drawing for the popups: init sizes and centres the panel, clears
 * every widget and then calls buildWidgets, so subclasses lay out widgets relative to panelX and
 * panelY and can call rebuildWidgets to redo the whole layout after changing their state. render
 * paints the backdrop, the panel, the title and the subclass's renderContent before Screen.render
 * draws the widgets on top. Static helpers build coloured ON/OFF labels and wrap text to a pixel
 * width. The game keeps running while a panel is open.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the mod's smaller popups: a dimmed backdrop, a centered panel with a title band, and
 * Escape returning to the parent screen (or closing when there is none).
 */
abstract class ClonePanelScreen extends Screen {
    static final int PANEL_BG = CobblemonStyledButton.color(22, 28, 40, 245);
    static final int PANEL_BORDER = CobblemonStyledButton.color(80, 115, 170, 255);
    static final int HEADER_BG = CobblemonStyledButton.color(35, 48, 70, 255);
    static final int TEXT_PRIMARY = CobblemonStyledButton.color(255, 255, 255, 255);
    static final int TEXT_SECONDARY = CobblemonStyledButton.color(185, 205, 230, 255);
    static final int TEXT_DIM = CobblemonStyledButton.color(140, 160, 180, 255);
    static final int TEXT_ON = CobblemonStyledButton.color(100, 255, 150, 255);
    static final int TEXT_OFF = CobblemonStyledButton.color(255, 100, 120, 255);

    protected final Screen parent;
    private final int preferredWidth;
    private final int preferredHeight;
    protected int panelX;
    protected int panelY;
    protected int panelWidth;
    protected int panelHeight;

    protected ClonePanelScreen(Component title, Screen parent, int preferredWidth, int preferredHeight) {
        super(title);
        this.parent = parent;
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
    }

    @Override
    protected void init() {
        super.init();
        // The panel shrinks to leave at least 4 pixels on each side: a 400-wide panel in a
        // 300-wide window becomes 292 wide at x = 4.
        panelWidth = Math.min(preferredWidth, width - 8);
        panelHeight = Math.min(preferredHeight, height - 8);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        // Clearing first lets each init add every widget anew without duplicates.
        clearWidgets();
        buildWidgets();
    }

    /** Adds the widgets; the panel bounds are already set. */
    protected abstract void buildWidgets();

    /** Draws the screen's own text inside the panel; widgets are drawn afterwards. */
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    protected CobblemonStyledButton addButton(int x, int y, int w, int h, Component message, Button.OnPress onPress) {
        return addRenderableWidget(new CobblemonStyledButton(x, y, w, h, message, onPress));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // renderBackground is overridden to draw nothing, so this fill is the only backdrop.
        graphics.fill(0, 0, width, height, CobblemonStyledButton.color(0, 0, 0, 170));
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, PANEL_BG);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + 20, HEADER_BG);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + 1, PANEL_BORDER);
        graphics.fill(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, PANEL_BORDER);
        graphics.fill(panelX, panelY, panelX + 1, panelY + panelHeight, PANEL_BORDER);
        graphics.fill(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, PANEL_BORDER);
        graphics.drawCenteredString(font, title, panelX + panelWidth / 2, panelY + 6, TEXT_PRIMARY);
        renderContent(graphics, mouseX, mouseY);
        // Called last so widgets paint above the panel and the content text.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void onClose() {
        // A null parent makes setScreen(null) close the screen entirely.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    static Component onOff(boolean on) {
        return Component.translatable(on
                ? "gui.cobblemon-secret-base-trainer.dialogue_editor.on"
                : "gui.cobblemon-secret-base-trainer.dialogue_editor.off")
                .withColor(on ? TEXT_ON : TEXT_OFF);
    }

    /** "Label: ON" / "Label: OFF". */
    static Component toggleLabel(String key, boolean on) {
        return Component.translatable(key).append(": ").append(onOff(on));
    }

    /** Breaks text into lines no wider than maxWidth, at spaces where possible and at '\n'. */
    static List<String> wrap(Font font, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Splitting with limit -1 keeps empty pieces, so blank lines and repeated spaces survive;
        // null text gives one empty line.
        for (String paragraph : (text == null ? "" : text).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                // Words join the current line while the result still fits; the first word that
                // does not fit ends that line.
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (font.width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // A word longer than the line is cut into pieces.
                String rest = word;
                // Repeatedly cuts off the longest prefix that fits, but always at least one
                // character, so even a single glyph wider than maxWidth moves forward; the last
                // piece that fits becomes the start of the next line.
                while (font.width(rest) > maxWidth && rest.length() > 1) {
                    int cut = rest.length() - 1;
                    while (cut > 1 && font.width(rest.substring(0, cut)) > maxWidth) {
                        cut--;
                    }
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
                // The remainder starts a new line that later words can still join.
                line.append(rest);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
