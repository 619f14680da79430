/*
 * A client screen for editing four server settings: the clone battle XP multiplier, whether the
 * stuck battle forfeit timeout is on, that timeout's length in seconds, and whether admins may
 * edit other clones. Each button handler changes the shared `ServerConfig.get()` instance, then
 * calls `saveConfig` and `updateButtonLabels`. `saveConfig` writes the config to disk and sends
 * all four current values to the server in one packet. `init` builds the widgets and fills the
 * button fields that `updateButtonLabels` reads, so labels can only be refreshed after `init` has
 * run. `render` paints the panel frames first and then lets `super.render` draw the widgets on
 * top.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.config.ServerConfig;
import com.ralvivel.secretbasetrainer.network.UpdateServerConfigPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ServerConfigScreen extends Screen {

    /**
     * Colours are packed ARGB ints built by `color`, shared by the draw methods below.
     */
    private static final int PANEL_BG = color(38, 27, 19, 245);
    private static final int HEADER_BG = color(58, 41, 27, 255);
    private static final int CONTENT_BG = color(30, 22, 16, 235);
    private static final int SECTION_BG = color(52, 38, 26, 235);
    private static final int BORDER_COLOR = color(184, 140, 92, 255);
    private static final int BORDER_SHADOW = color(92, 68, 46, 255);
    private static final int BORDER_HIGHLIGHT = color(224, 178, 124, 255);
    private static final int ACCENT_GREEN = color(168, 214, 146, 255);
    private static final int ACCENT_GOLD = color(240, 230, 70, 255);
    private static final int TEXT_PRIMARY = color(245, 230, 200, 255);
    private static final int TEXT_SECONDARY = color(186, 208, 160, 255);
    private static final int TEXT_DIM = color(158, 128, 96, 255);
    private static final int TEXT_ON = color(95, 255, 125, 255);
    private static final int TEXT_OFF = color(255, 95, 105, 255);
    private static final int TEXT_VALUE = color(245, 232, 110, 255);

    /**
     * The screen shown again when Done is pressed or the screen is closed.
     */
    private final Screen parent;
    /**
     * Panel geometry is recomputed on every `init`, including after a window resize, and is then
     * read by each draw method.
     */
    private int panelX, panelY, panelWidth, panelHeight;

    /**
     * Buttons are kept in fields so `updateButtonLabels` can change their text and active state
     * after every change.
     */
    private Button xpMinusButton;
    private Button xpValueButton;
    private Button xpPlusButton;
    private Button timeoutToggleButton;
    private Button timeoutMinusButton;
    private Button timeoutValueButton;
    private Button timeoutPlusButton;
    private Button adminEditToggleButton;

    public ServerConfigScreen(Screen parent) {
        super(Component.translatable("gui.cobblemon-secret-base-trainer.server_config.title"));
        this.parent = parent;
    }

    /**
     * Packs 0–255 channels into an ARGB int, for example `color(0, 0, 0, 180)` gives `0xB4000000`.
     * Any alpha of 128 or more makes the int negative, which is still a valid ARGB value.
     */
    private static int color(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    protected void init() {
        super.init();
        // Width is capped at 360 and leaves a 20 px margin on each side in narrow windows; for
        // example, a width of 300 gives `panelWidth` 260 and `panelX` 20.
        panelWidth = Math.min(360, width - 40);
        panelHeight = 248;
        panelX = (width - panelWidth) / 2;
        panelY = 20;

        int contentX = panelX + 18;
        int contentWidth = panelWidth - 36;
        int rowHeight = 22;
        int arrowWidth = 24;

        // Each row's y is chosen to land inside the section backgrounds drawn by
        // `drawContentFrame`. The XP row starts at `panelY` + 68, the timeout row at + 108 and the
        // admin row at + 164.
        int rowY = panelY + 68;
        // The value button takes the width left after two arrows and two 4 px gaps; for example, a
        // `contentWidth` of 324 gives 324 - 48 - 8 = 268.
        int xpValueWidth = contentWidth - arrowWidth * 2 - 8;
        xpMinusButton = addRenderableWidget(new CobblemonStyledButton(
                contentX, rowY, arrowWidth, rowHeight, Component.literal("◀"),
                button -> {
                    // The multiplier is stepped in whole tenths, so each arrow moves it by 0.1;
                    // `setXpTenths` clamps the result and saves.
                    setXpTenths(getXpTenths() - 1);
                    updateButtonLabels();
                }));
        xpValueButton = addRenderableWidget(new CobblemonStyledButton(
                contentX + arrowWidth + 4, rowY, xpValueWidth, rowHeight, Component.empty(),
                button -> {
                    // Clicking the value itself resets the multiplier to 10 tenths, which is 1.0
                    // and shows as 100%.
                    setXpTenths(10);
                    updateButtonLabels();
                }));
        xpPlusButton = addRenderableWidget(new CobblemonStyledButton(
                contentX + arrowWidth + 4 + xpValueWidth + 4, rowY, arrowWidth, rowHeight, Component.literal("▶"),
                button -> {
                    setXpTenths(getXpTenths() + 1);
                    updateButtonLabels();
                }));

        rowY += rowHeight + 18;
        int rowGap = 8;
        // Splits the row into a toggle half and an arrow group. With a `contentWidth` of 324, the
        // left half is (324 - 8) / 2 = 158, the right part is also 158, and the timeout value
        // button is 158 - 48 - 8 = 102 wide.
        int leftHalfWidth = (contentWidth - rowGap) / 2;
        int rightX = contentX + leftHalfWidth + rowGap;
        int rightWidth = contentWidth - leftHalfWidth - rowGap;
        int timeoutValueWidth = rightWidth - arrowWidth * 2 - 8;

        timeoutToggleButton = addRenderableWidget(new CobblemonStyledButton(
                contentX, rowY, leftHalfWidth, rowHeight, Component.empty(),
                button -> {
                    // The toggle flips the stored flag and saves it; the relabel then also enables
                    // or disables the timeout arrows and value.
                    boolean enabled = !ServerConfig.get().isStuckBattleTimeoutEnabled();
                    ServerConfig.get().setStuckBattleTimeoutEnabled(enabled);
                    saveConfig();
                    updateButtonLabels();
                }));
        timeoutMinusButton = addRenderableWidget(new CobblemonStyledButton(
                rightX, rowY, arrowWidth, rowHeight, Component.literal("◀"),
                button -> {
                    // Steps the timeout by 5 seconds; `setTimeoutSeconds` clamps the result to
                    // 10–3600.
                    setTimeoutSeconds(getTimeoutSeconds() - 5);
                    updateButtonLabels();
                }));
        timeoutValueButton = addRenderableWidget(new CobblemonStyledButton(
                rightX + arrowWidth + 4, rowY, timeoutValueWidth, rowHeight, Component.empty(),
                button -> {
                    // Clicking the value resets the timeout to 90 seconds.
                    setTimeoutSeconds(90);
                    updateButtonLabels();
                }));
        timeoutPlusButton = addRenderableWidget(new CobblemonStyledButton(
                rightX + arrowWidth + 4 + timeoutValueWidth + 4, rowY, arrowWidth, rowHeight, Component.literal("▶"),
                button -> {
                    setTimeoutSeconds(getTimeoutSeconds() + 5);
                    updateButtonLabels();
                }));

        rowY += rowHeight + 34;
        adminEditToggleButton = addRenderableWidget(new CobblemonStyledButton(
                contentX, rowY, contentWidth, rowHeight, Component.empty(),
                button -> {
                    boolean enabled = !ServerConfig.get().canAdminsEditOtherClones();
                    ServerConfig.get().setAdminsCanEditOtherClones(enabled);
                    saveConfig();
                    updateButtonLabels();
                }));

        // The Done button is 100 px wide, centred, and sits 30 px above the panel bottom inside
        // the footer band.
        addRenderableWidget(new CobblemonStyledButton(
                panelX + (panelWidth - 100) / 2, panelY + panelHeight - 30, 100, 18,
                CommonComponents.GUI_DONE, button -> {
                    if (minecraft != null) {
                        minecraft.setScreen(parent);
                    }
                }));

        // The value and toggle buttons are created with empty text, so they need this first
        // labelling.
        updateButtonLabels();
    }

    private int getXpTenths() {
        // Converts the stored double into whole tenths by rounding, for example 0.7 → 7. A stored
        // value outside 0–1 is returned as is until the next set clamps it.
        return (int) Math.round(ServerConfig.get().getCloneBattleXpMultiplier() * 10.0);
    }

    private void setXpTenths(int value) {
        // Keeps the multiplier between 0.0 and 1.0. Pressing ◀ at 0 still calls `set` with 0 and
        // saves again.
        int clamped = Math.max(0, Math.min(10, value));
        ServerConfig.get().setCloneBattleXpMultiplier(clamped / 10.0);
        saveConfig();
    }

    private int getTimeoutSeconds() {
        return ServerConfig.get().getStuckBattleTimeoutSeconds();
    }

    private void setTimeoutSeconds(int value) {
        // Bounds are 10 to 3600 seconds; for example, ◀ at 10 gives 5, which clamps back to 10.
        int clamped = Math.max(10, Math.min(3600, value));
        ServerConfig.get().setStuckBattleTimeoutSeconds(clamped);
        saveConfig();
    }

    private void updateButtonLabels() {
        // Tenths times ten gives the percentage shown, for example 7 → "70%".
        int xp = getXpTenths() * 10;
        xpValueButton.setMessage(Component.translatable("gui.cobblemon-secret-base-trainer.server_config.clone_battle_xp_multiplier")
                .append(" ")
                .append(Component.literal(xp + "%").withColor(TEXT_VALUE)));

        boolean timeoutEnabled = ServerConfig.get().isStuckBattleTimeoutEnabled();
        timeoutToggleButton.setMessage(Component.translatable("gui.cobblemon-secret-base-trainer.server_config.forfeit_timeout")
                .append(" ")
                .append(Component.translatable(timeoutEnabled
                                ? "gui.cobblemon-secret-base-trainer.dialogue_editor.on"
                                : "gui.cobblemon-secret-base-trainer.dialogue_editor.off")
                        .withColor(timeoutEnabled ? TEXT_ON : TEXT_OFF)));
        timeoutValueButton.setMessage(Component.literal(getTimeoutSeconds() + "s").withColor(TEXT_VALUE));
        // While the timeout is off, its arrows and value are inactive: they ignore clicks and
        // `CobblemonStyledButton` draws them in its disabled colours.
        timeoutMinusButton.active = timeoutEnabled;
        timeoutValueButton.active = timeoutEnabled;
        timeoutPlusButton.active = timeoutEnabled;

        // The on/off words reuse the `dialogue_editor` translation keys.
        adminEditToggleButton.setMessage(Component.translatable("gui.cobblemon-secret-base-trainer.server_config.admins_edit_other_clones")
                .append(" ")
                .append(Component.translatable(ServerConfig.get().canAdminsEditOtherClones()
                                ? "gui.cobblemon-secret-base-trainer.dialogue_editor.on"
                                : "gui.cobblemon-secret-base-trainer.dialogue_editor.off")
                        .withColor(ServerConfig.get().canAdminsEditOtherClones() ? TEXT_ON : TEXT_OFF)));
    }

    /**
     * Every setter and toggle calls this, so each click both saves to disk and sends a full
     * snapshot of all four values. The disk write is skipped when there is no config dir, and the
     * packet is skipped when there is no server connection.
     */
    private void saveConfig() {
        Path configDir = CobblemonSecretBaseTrainer.getConfigDir();
        if (configDir != null) {
            ServerConfig.save(configDir);
        }
        if (minecraft != null && minecraft.getConnection() != null) {
            NetworkHelper.sendToServer(new UpdateServerConfigPacket(
                    ServerConfig.get().getCloneBattleXpMultiplier(),
                    ServerConfig.get().isStuckBattleTimeoutEnabled(),
                    ServerConfig.get().getStuckBattleTimeoutSeconds(),
                    ServerConfig.get().canAdminsEditOtherClones()));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window with semi-opaque black. `renderBackground` is overridden to do
        // nothing, so this fill is the only backdrop. Widgets come last via `super.render`, so
        // they draw over the panels.
        graphics.fill(0, 0, width, height, color(0, 0, 0, 180));
        drawPanel(graphics);
        drawHeader(graphics);
        drawContentFrame(graphics);
        drawFooter(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawPanel(GuiGraphics graphics) {
        int x = panelX;
        int y = panelY;
        int width = panelWidth;
        int height = panelHeight;

        // Draws a 1 px dark outline, then a bevel: border colour on the top and left, shadow on
        // the bottom and right, and a 1 px highlight just inside the top and left.
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, color(0, 0, 0, 100));
        graphics.fill(x, y, x + width, y + height, PANEL_BG);
        graphics.fill(x, y, x + width, y + 2, BORDER_COLOR);
        graphics.fill(x, y + height - 2, x + width, y + height, BORDER_SHADOW);
        graphics.fill(x, y, x + 2, y + height, BORDER_COLOR);
        graphics.fill(x + width - 2, y, x + width, y + height, BORDER_SHADOW);
        graphics.fill(x + 2, y + 2, x + width - 2, y + 3, BORDER_HIGHLIGHT);
        graphics.fill(x + 2, y + 2, x + 3, y + height - 2, BORDER_HIGHLIGHT);
    }

    private void drawHeader(GuiGraphics graphics) {
        int x = panelX;
        int y = panelY;
        int width = panelWidth;

        // The header band ends at y + 34, its bottom 4 px are darker, and a border line sits just
        // below it.
        graphics.fill(x + 2, y + 2, x + width - 2, y + 34, HEADER_BG);
        graphics.fill(x + 2, y + 30, x + width - 2, y + 34, color(48, 35, 23, 255));
        graphics.fill(x + 10, y + 34, x + width - 10, y + 35, BORDER_COLOR);

        graphics.drawString(font, title, x + 16, y + 9, TEXT_PRIMARY, true);
        Component subtitle = Component.translatable("gui.cobblemon-secret-base-trainer.server_config.subtitle");
        Component serverSide = Component.translatable("gui.cobblemon-secret-base-trainer.server_config.server_side");
        graphics.drawString(font, subtitle, x + 16, y + 21, TEXT_SECONDARY, false);
        // Right-aligns the server-side label by subtracting its measured font width from the right
        // edge.
        graphics.drawString(font, serverSide, x + width - 16 - font.width(serverSide), y + 13, ACCENT_GOLD, false);
    }

    private void drawContentFrame(GuiGraphics graphics) {
        // The frame is inset 10 px and ends 46 px above the panel bottom, clear of the 40 px
        // footer band.
        int x = panelX + 10;
        int y = panelY + 44;
        int width = panelWidth - 20;
        int height = panelHeight - 90;

        graphics.fill(x, y, x + width, y + height, CONTENT_BG);
        graphics.fill(x, y, x + width, y + 1, BORDER_COLOR);
        graphics.fill(x, y + height - 1, x + width, y + height, BORDER_SHADOW);
        graphics.fill(x, y, x + 1, y + height, BORDER_COLOR);
        graphics.fill(x + width - 1, y, x + width, y + height, BORDER_SHADOW);

        drawSectionTitle(graphics, Component.translatable("gui.cobblemon-secret-base-trainer.server_config.section.battle_rewards"), x + 8, y + 8);
        graphics.fill(x + 8, y + 18, x + width - 8, y + 19, color(152, 118, 78, 90));

        drawSectionTitle(graphics, Component.translatable("gui.cobblemon-secret-base-trainer.server_config.section.admin_access"), x + 8, y + 94);
        graphics.fill(x + 8, y + 104, x + width - 8, y + 105, color(152, 118, 78, 90));

        // Section backgrounds (y + 26 to 82 and y + 112 to 138) do not overlap the titles at y + 8
        // and y + 94, and the widget rows drawn later sit on top of them.
        graphics.fill(x + 8, y + 26, x + width - 8, y + 82, SECTION_BG);
        graphics.fill(x + 8, y + 112, x + width - 8, y + 138, SECTION_BG);
    }

    private void drawSectionTitle(GuiGraphics graphics, Component label, int x, int y) {
        graphics.drawString(font, label, x, y, ACCENT_GREEN, false);
    }

    private void drawFooter(GuiGraphics graphics) {
        int x = panelX;
        int y = panelY;
        int width = panelWidth;
        int height = panelHeight;
        // The footer band covers the bottom 40 px. Its centred green accent is 100 px wide,
        // matching the Done button.
        int top = y + height - 40;
        graphics.fill(x + 2, top, x + width - 2, y + height - 2, color(34, 24, 17, 220));
        graphics.fill(x + 10, top, x + width - 10, top + 1, color(152, 118, 78, 120));
        graphics.fill(x + width / 2 - 50, top, x + width / 2 + 50, top + 1, color(130, 176, 102, 105));
    }

    /**
     * Left empty so the default background is not drawn; `render` supplies its own dimming fill.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Escape returns to the parent screen instead of closing all screens.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * A button drawn entirely with flat fills in the panel's palette instead of the default button
     * texture.
     */
    private static class CobblemonStyledButton extends Button {
        private static final int BTN_BG = color(132, 98, 64, 255);
        private static final int BTN_HOVER = color(150, 112, 74, 255);
        private static final int BTN_DISABLED = color(78, 59, 40, 255);
        private static final int BTN_BORDER = color(186, 144, 96, 255);
        private static final int BTN_BORDER_HOVER = color(224, 178, 124, 255);
        private static final int BTN_SHADOW = color(0, 0, 0, 80);
        private static final int TEXT_ENABLED = color(245, 232, 206, 255);
        private static final int TEXT_DISABLED = color(166, 146, 124, 255);

        protected CobblemonStyledButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hover only counts on an active button. Background precedence is disabled first, then
            // hovered, then normal.
            boolean hovered = active && isHoveredOrFocused();
            int bg = !active ? BTN_DISABLED : hovered ? BTN_HOVER : BTN_BG;
            int border = hovered ? BTN_BORDER_HOVER : BTN_BORDER;

            graphics.fill(getX() + 1, getY() + 1, getX() + width + 1, getY() + height + 1, BTN_SHADOW);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, bg);
            // The top sheen is at least 2 px tall, otherwise a third of the height (22 → 7, 18 →
            // 6), and is brighter on hover.
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + Math.max(2, height / 3), color(255, 255, 255, hovered ? 24 : 16));
            graphics.fill(getX(), getY(), getX() + width, getY() + 1, border);
            graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, color(72, 52, 34, 255));
            graphics.fill(getX(), getY(), getX() + 1, getY() + height, border);
            graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, color(72, 52, 34, 255));
            // Vertical centring assumes 8 px text: a 22 px button puts the text at y + 7.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? TEXT_ENABLED : TEXT_DISABLED);
        }
    }
}
