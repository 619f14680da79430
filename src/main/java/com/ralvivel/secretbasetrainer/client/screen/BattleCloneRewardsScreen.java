/*
 * Builds a container screen over the rewards menu whose height grows by COMMAND_AREA_HEIGHT when
 * the viewer may edit commands, which init decides from permission level 2 and the menu having a
 * clone. The command strings are read from the clone only on the first init; later inits reuse the
 * strings that the field responders keep up to date, so typed text survives a rebuild. Save sends
 * the trimmed commands and the switch for the menu's clone entity id and shows a confirmation on
 * the action bar, while items move through the menu's slots as in any container.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.menu.BattleCloneRewardsMenu;
import com.ralvivel.secretbasetrainer.network.UpdateRewardCommandPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The clone's reward inventory: the guaranteed reward on top, the nine bonus slots below it, then
 * the player's inventory. An operator also gets the win and loss reward commands, the
 * once-per-player switch for the win command and a Save button under the inventory.
 */
public class BattleCloneRewardsScreen extends AbstractContainerScreen<BattleCloneRewardsMenu> {
    private static final String KEY = "gui.cobblemon-secret-base-trainer.rewards.";
    private static final int INVENTORY_HEIGHT = 166;
    private static final int COMMAND_AREA_HEIGHT = 58;
    private static final int BG = CobblemonStyledButton.color(198, 198, 198, 255);
    private static final int BORDER = CobblemonStyledButton.color(85, 85, 85, 255);
    private static final int SLOT_BG = CobblemonStyledButton.color(139, 139, 139, 255);
    private static final int LABEL = CobblemonStyledButton.color(64, 64, 64, 255);

    private EditBox winCommandField;
    private EditBox lossCommandField;
    private boolean onePerPlayer;
    private String winCommand = "";
    private String lossCommand = "";
    private boolean loaded;

    public BattleCloneRewardsScreen(BattleCloneRewardsMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The label is placed from the slot area height rather than imageHeight, so the extra
        // command area does not move it.
        this.inventoryLabelY = INVENTORY_HEIGHT - 94;
    }

    /** True when this player sees the reward command editor. */
    public boolean canEditCommands() {
        // Checks minecraft and its player for null before reading permissions, so it returns false
        // instead of failing when either is missing.
        return minecraft != null && minecraft.player != null && minecraft.player.hasPermissions(2) && menu.getClone() != null;
    }

    @Override
    protected void init() {
        boolean editor = canEditCommands();
        // imageHeight must be set before super.init(), which centres the screen from it and
        // computes topPos.
        this.imageHeight = INVENTORY_HEIGHT + (editor ? COMMAND_AREA_HEIGHT : 0);
        super.init();
        if (!editor) {
            return;
        }
        BattleCloneEntity clone = menu.getClone();
        // Without this flag every init would reload the clone's stored commands and discard
        // unsaved edits.
        if (!loaded) {
            winCommand = nullToEmpty(clone.getRewardWinCommand());
            lossCommand = nullToEmpty(clone.getRewardLossCommand());
            onePerPlayer = clone.isRewardWinCommandOnePerPlayer();
            loaded = true;
        }
        int x = leftPos + 44;
        // Command rows start at the bottom of the slot area: win at +0, loss at +18, the switch
        // and Save at +36.
        int y = topPos + INVENTORY_HEIGHT;
        winCommandField = commandField(x, y, winCommand, "win_command");
        winCommandField.setResponder(value -> winCommand = value);
        lossCommandField = commandField(x, y + 18, lossCommand, "loss_command");
        lossCommandField.setResponder(value -> lossCommand = value);
        addRenderableWidget(new CobblemonStyledButton(leftPos + 8, y + 36, 104, 16, onePerPlayerLabel(), button -> {
            // The switch changes only local state; nothing reaches the server until Save.
            onePerPlayer = !onePerPlayer;
            button.setMessage(onePerPlayerLabel());
        }));
        addRenderableWidget(new CobblemonStyledButton(leftPos + 116, y + 36, 52, 16, Component.translatable(KEY + "save"),
                button -> saveCommands()));
    }

    private EditBox commandField(int x, int y, String value, String key) {
        // Fields start 44 pixels in, after the Win and Loss labels, and with a width of imageWidth
        // - 52 they end 8 pixels before the right edge.
        EditBox field = new EditBox(font, x, y, imageWidth - 52, 14, Component.translatable(KEY + key));
        field.setMaxLength(512);
        field.setValue(value);
        field.setHint(Component.translatable(KEY + "command_hint"));
        return addRenderableWidget(field);
    }

    private Component onePerPlayerLabel() {
        return ClonePanelScreen.toggleLabel(KEY + "one_per_player", onePerPlayer);
    }

    public void saveCommands() {
        // Trimming means a field holding only spaces is sent as an empty string.
        NetworkHelper.sendToServer(new UpdateRewardCommandPacket(menu.getCloneEntityId(), winCommand.trim(), onePerPlayer, lossCommand.trim()));
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable(KEY + "saved"), true);
        }
    }

    /**
     * The border and background span imageHeight, so the command area is drawn only when init
     * enlarged it; each slot gets an 18 by 18 square one pixel outside its 16-pixel item area.
     */
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos - 1, topPos - 1, leftPos + imageWidth + 1, topPos + imageHeight + 1, BORDER);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BG);
        for (Slot slot : menu.slots) {
            graphics.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, SLOT_BG);
        }
        graphics.drawString(font, Component.translatable(KEY + "guaranteed"), leftPos + 8, topPos + 22, LABEL, false);
        graphics.drawString(font, Component.translatable(KEY + "bonus"), leftPos + 8, topPos + 34, LABEL, false);
        // winCommandField is set only by an editor init, so the Win and Loss labels appear only
        // next to existing fields.
        if (winCommandField != null && canEditCommands()) {
            int y = topPos + INVENTORY_HEIGHT + 3;
            graphics.drawString(font, Component.translatable(KEY + "win"), leftPos + 8, y, LABEL, false);
            graphics.drawString(font, Component.translatable(KEY + "loss"), leftPos + 8, y + 18, LABEL, false);
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
