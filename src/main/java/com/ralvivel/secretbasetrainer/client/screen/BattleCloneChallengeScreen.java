/*
 * Client-only modal panel that shows a clone's name, battle format and co-op queue status, with
 * four buttons: start a battle, toggle the co-op queue, request the team, or close. The first
 * three send the server a packet carrying the stored entity id. State comes from an
 * OpenCloneBattleScreenPacket. The constructor copies it in, and updateState copies a newer one
 * and re-runs init, so the panel position and the buttons, whose labels and enabled flags depend
 * on queuedForCoop, are rebuilt. render draws the backdrop, frame and text itself, then lets the
 * superclass draw the buttons on top.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.network.OpenCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.RequestTeamPacket;
import com.ralvivel.secretbasetrainer.network.StartCloneBattlePacket;
import com.ralvivel.secretbasetrainer.network.ToggleCloneCoopQueuePacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public class BattleCloneChallengeScreen extends Screen {
    private static final int PANEL_BG = color(22, 28, 40, 245);
    private static final int PANEL_BORDER = color(80, 115, 170, 255);
    private static final int PANEL_GLOW = color(110, 155, 220, 120);
    private static final int HEADER_BG = color(35, 48, 70, 255);
    private static final int SUBTEXT = color(185, 205, 230, 255);
    private static final int TEXT_PRIMARY = color(255, 255, 255, 255);
    private static final int STATUS_READY = color(150, 220, 255, 255);
    private static final int STATUS_WAITING = color(255, 220, 140, 255);
    private static final int PANEL_SHADOW = color(8, 12, 20, 180);

    /**
     * Identifies which clone this screen belongs to; every button packet carries it, and the
     * handler matches incoming packets against it.
     */
    private int entityId;
    private String cloneName;
    private String battleFormatName;
    private boolean queuedForCoop;
    private int panelX;
    private int panelY;
    /**
     * Fixed panel size in GUI pixels; init centres it, e.g. a 400x300 screen gives panelX =
     * (400-250)/2 = 75 and panelY = (300-128)/2 = 86.
     */
    private final int panelWidth = 250;
    private final int panelHeight = 128;

    public BattleCloneChallengeScreen(OpenCloneBattleScreenPacket packet) {
        super(Component.translatable("gui.cobblemon-secret-base-trainer.challenge.title"));
        applyPacket(packet);
    }

    public boolean isForEntity(int entityId) {
        return this.entityId == entityId;
    }

    /**
     * Replaces all four state fields, then re-runs init at the current size so button labels and
     * the view-team flag reflect the new queue state; while minecraft is still null only the
     * fields change.
     */
    public void updateState(OpenCloneBattleScreenPacket packet) {
        applyPacket(packet);
        if (minecraft != null) {
            init(minecraft, width, height);
        }
    }

    private void applyPacket(OpenCloneBattleScreenPacket packet) {
        this.entityId = packet.entityId();
        this.cloneName = packet.cloneName();
        this.battleFormatName = packet.battleFormatName();
        this.queuedForCoop = packet.queuedForCoop();
    }

    @Override
    protected void init() {
        super.init();
        // When the screen is narrower than 250 this goes negative and the panel overflows both
        // sides.
        this.panelX = (this.width - panelWidth) / 2;
        this.panelY = (this.height - panelHeight) / 2;
        // Must follow the panel position update, because every button position is derived from
        // panelX and panelY.
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // Clearing first keeps repeated init calls, from updateState or resizes, from stacking
        // duplicate buttons.
        clearWidgets();
        int buttonWidth = 102;
        int buttonHeight = 16;
        int spacing = 8;
        // Two 102-wide columns with an 8 gap span 16+102+8+102 = 228 of the 250 width, leaving 16
        // px on the left and 6 on the right.
        int leftX = this.panelX + 16;
        int rightX = leftX + buttonWidth + spacing;
        // Rows sit at panelY+76 and panelY+100, below the text lines that render draws at +34, +48
        // and +60.
        int topRowY = this.panelY + 76;
        int bottomRowY = topRowY + buttonHeight + 8;
        this.addRenderableWidget(new CobblemonStyledButton(
            leftX,
            topRowY,
            buttonWidth,
            buttonHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.battle"),
            button -> NetworkHelper.sendToServer(new StartCloneBattlePacket(this.entityId))
        ));
        // The toggle packet only asks the server; queuedForCoop, and so this label, changes only
        // when a new state packet arrives through updateState.
        this.addRenderableWidget(new CobblemonStyledButton(
            rightX,
            topRowY,
            buttonWidth,
            buttonHeight,
            Component.translatable(this.queuedForCoop
                ? "gui.cobblemon-secret-base-trainer.challenge.leave_queue"
                : "gui.cobblemon-secret-base-trainer.challenge.coop"),
            button -> NetworkHelper.sendToServer(new ToggleCloneCoopQueuePacket(this.entityId)),
            this.queuedForCoop
        ));
        CobblemonStyledButton viewTeamButton;
        this.addRenderableWidget(viewTeamButton = new CobblemonStyledButton(
            leftX,
            bottomRowY,
            buttonWidth,
            buttonHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.view_team"),
            button -> NetworkHelper.sendToServer(new RequestTeamPacket(this.entityId))
        ));
        // Team viewing is disabled while queued for a co-op battle
        viewTeamButton.active = !this.queuedForCoop;
        // Closes locally without sending anything to the server.
        this.addRenderableWidget(new CobblemonStyledButton(
            rightX,
            bottomRowY,
            buttonWidth,
            buttonHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.close"),
            button -> this.onClose()
        ));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fills are painted in order, so later ones cover earlier ones: dim, shadow, glow strips,
        // body, header strip, then the 1-pixel border.
        graphics.fill(0, 0, this.width, this.height, color(0, 0, 0, 180));
        graphics.fill(this.panelX - 2, this.panelY - 2, this.panelX + panelWidth + 2, this.panelY + panelHeight + 2, PANEL_SHADOW);
        // Four 1-pixel glow strips hug the panel just outside its edges, inside the 2-pixel shadow
        // margin.
        graphics.fill(this.panelX - 1, this.panelY - 1, this.panelX + panelWidth + 1, this.panelY, PANEL_GLOW);
        graphics.fill(this.panelX - 1, this.panelY + panelHeight, this.panelX + panelWidth + 1, this.panelY + panelHeight + 1, PANEL_GLOW);
        graphics.fill(this.panelX - 1, this.panelY, this.panelX, this.panelY + panelHeight, PANEL_GLOW);
        graphics.fill(this.panelX + panelWidth, this.panelY, this.panelX + panelWidth + 1, this.panelY + panelHeight, PANEL_GLOW);
        graphics.fill(this.panelX, this.panelY, this.panelX + panelWidth, this.panelY + panelHeight, PANEL_BG);
        graphics.fill(this.panelX, this.panelY, this.panelX + panelWidth, this.panelY + 24, HEADER_BG);
        graphics.fill(this.panelX, this.panelY, this.panelX + panelWidth, this.panelY + 1, PANEL_BORDER);
        graphics.fill(this.panelX, this.panelY + panelHeight - 1, this.panelX + panelWidth, this.panelY + panelHeight, PANEL_BORDER);
        graphics.fill(this.panelX, this.panelY, this.panelX + 1, this.panelY + panelHeight, PANEL_BORDER);
        graphics.fill(this.panelX + panelWidth - 1, this.panelY, this.panelX + panelWidth, this.panelY + panelHeight, PANEL_BORDER);
        // Falls back to the translated generic entity name when the packet gave a null or blank
        // clone name.
        String title = this.cloneName != null && !this.cloneName.isBlank()
            ? this.cloneName
            : Component.translatable("entity.cobblemon_secret_base_trainer.battle_clone").getString();
        // Centred by hand from the font width so the title can be drawn with a drop shadow through
        // drawString.
        int titleX = this.panelX + (this.panelWidth - this.font.width(title)) / 2;
        graphics.drawString(this.font, title, titleX, this.panelY + 8, TEXT_PRIMARY, true);
        graphics.drawCenteredString(
            this.font,
            Component.translatable("gui.cobblemon-secret-base-trainer.challenge.format", getBattleFormatLabel()),
            this.panelX + panelWidth / 2,
            this.panelY + 34,
            SUBTEXT
        );
        graphics.drawCenteredString(
            this.font,
            Component.translatable("gui.cobblemon-secret-base-trainer.challenge.coop_mode"),
            this.panelX + panelWidth / 2,
            this.panelY + 48,
            STATUS_READY
        );
        Component statusText = Component.translatable(this.queuedForCoop
            ? "gui.cobblemon-secret-base-trainer.challenge.status_waiting"
            : "gui.cobblemon-secret-base-trainer.challenge.status_ready");
        graphics.drawCenteredString(
            this.font,
            statusText,
            this.panelX + panelWidth / 2,
            this.panelY + 60,
            this.queuedForCoop ? STATUS_WAITING : SUBTEXT
        );
        // Called last so the buttons draw over the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    // The dimmed backdrop is drawn in render instead
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Matching ignores case through Locale.ROOT upper-casing; any other non-blank name, e.g.
     * "gen_9_singles" or a misspelt value, is labelled as a single battle, and only a null or
     * blank name gives the unknown label.
     */
    private Component getBattleFormatLabel() {
        if (battleFormatName == null || battleFormatName.isBlank()) {
            return Component.translatable("gui.cobblemon-secret-base-trainer.challenge.unknown_format");
        }
        return switch (battleFormatName.toUpperCase(Locale.ROOT)) {
            case "GEN_9_DOUBLES" -> Component.translatable("gui.cobblemon-secret-base-trainer.config.double_battle");
            case "GEN_9_TRIPLES" -> Component.translatable("gui.cobblemon-secret-base-trainer.config.triple_battle");
            default -> Component.translatable("gui.cobblemon-secret-base-trainer.config.single_battle");
        };
    }

    // Packs the channels into an ARGB int
    private static int color(int r, int g, int b, int a) {
        // Example: color(80, 115, 170, 255) packs to 0xFF5073AA; alpha 255 sets the sign bit,
        // which is expected for ARGB, while a channel above 255 would spill into its neighbour.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
