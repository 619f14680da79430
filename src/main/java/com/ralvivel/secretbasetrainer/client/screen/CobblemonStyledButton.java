/*
 * Paints a flat, bordered button on top of Minecraft's Button while keeping its press and
 * narration behaviour. The background colour is picked from the active, selected and hovered
 * states, in that order of priority. The owning screen flips the highlight with setSelected after
 * construction.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The mod's flat blue button. A selected button (the active tab, the chosen format, a queued
 * co-op state) is drawn highlighted.
 */
public class CobblemonStyledButton extends Button {
    /**
     * All colours are opaque ARGB values built by color. For example, color(40, 55, 82, 255) packs
     * to 0xFF283752.
     */
    private static final int BTN_BG = color(40, 55, 82, 255);
    private static final int BTN_HOVER = color(55, 75, 110, 255);
    private static final int BTN_SELECTED = color(70, 110, 170, 255);
    private static final int BTN_DISABLED = color(30, 36, 48, 255);
    private static final int BTN_BORDER = color(80, 115, 170, 255);
    private static final int BTN_BORDER_LIGHT = color(120, 180, 255, 255);
    private static final int BTN_BORDER_DARK = color(20, 28, 42, 255);
    private static final int TEXT_ENABLED = color(255, 255, 255, 255);
    private static final int TEXT_DISABLED = color(130, 140, 155, 255);

    /**
     * Selected is independent of active. A disabled button still gets the disabled background, but
     * a selected one keeps the light border, because the border test ignores active.
     */
    private boolean selected;

    public CobblemonStyledButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        this(x, y, width, height, message, onPress, false);
    }

    public CobblemonStyledButton(int x, int y, int width, int height, Component message, OnPress onPress, boolean selected) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.selected = selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Hover counts only while active, so a disabled button never takes the hover colour or the
        // light border through hovering. Keyboard focus counts the same as mouse hover.
        boolean hovered = active && isHoveredOrFocused();
        int bg = !active ? BTN_DISABLED : selected ? BTN_SELECTED : hovered ? BTN_HOVER : BTN_BG;
        int border = selected || hovered ? BTN_BORDER_LIGHT : BTN_BORDER;
        // A one-pixel drop shadow at alpha 90 is drawn first. The background then covers all of it
        // except the strip one pixel to the right and below.
        graphics.fill(getX() + 1, getY() + 1, getX() + width + 1, getY() + height + 1, color(0, 0, 0, 90));
        graphics.fill(getX(), getY(), getX() + width, getY() + height, bg);
        // Top and left edges take the border colour and bottom and right take the dark colour,
        // which gives a raised look. The dark edges are drawn last, so they own the bottom-left
        // and top-right corner pixels.
        graphics.fill(getX(), getY(), getX() + width, getY() + 1, border);
        graphics.fill(getX(), getY(), getX() + 1, getY() + height, border);
        graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, BTN_BORDER_DARK);
        graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, BTN_BORDER_DARK);
        // The offset (height - 8) / 2 centres an 8-pixel line of text. A 16-high button puts the
        // text at y + 4.
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2,
                active ? TEXT_ENABLED : TEXT_DISABLED);
    }

    /**
     * Each channel must be 0 to 255. A larger value spills into the next channel's bits.
     */
    static int color(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
