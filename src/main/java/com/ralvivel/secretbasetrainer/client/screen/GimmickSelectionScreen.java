/*
 * Lets the player mark, per team slot, whether Terastallization and Dynamax are allowed, starting
 * from the restrictions the config screen already holds. Two sets of 1-based slot numbers hold the
 * working choice. Each row's two toggle buttons flip membership in one set. Done passes copies of
 * both sets plus the team size to the config screen, and Cancel closes without touching the
 * parent.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.network.TeamInfoPacket;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Picks which of the clone's team slots (1-based) may Terastallize and which may Dynamax. With no
 * restriction yet every slot starts allowed. Done hands the choice to the config screen.
 */
public class GimmickSelectionScreen extends ClonePanelScreen {
    private static final String KEY = "gui.cobblemon-secret-base-trainer.gimmick.";

    private final BattleCloneConfigScreen configScreen;
    private final List<TeamInfoPacket.PokemonSummary> team;
    /**
     * Slots go in ascending order at construction. A slot toggled back on later is appended at the
     * end.
     */
    private final Set<Integer> teraSlots = new LinkedHashSet<>();
    private final Set<Integer> dynamaxSlots = new LinkedHashSet<>();

    public GimmickSelectionScreen(BattleCloneConfigScreen parent, List<TeamInfoPacket.PokemonSummary> team) {
        super(Component.translatable(KEY + "title"), parent, 300, 200);
        this.configScreen = parent;
        this.team = List.copyOf(team);
        // For example, with the Tera restriction on, allowed slots {2} and a three-member team,
        // teraSlots starts as {2}. With the restriction off it starts as {1, 2, 3}. Allowed slots
        // beyond the team size are never carried over.
        for (int slot = 1; slot <= this.team.size(); slot++) {
            if (!parent.isTeraSlotRestrictionEnabled() || parent.getAllowedTeraSlots().contains(slot)) {
                teraSlots.add(slot);
            }
            if (!parent.isDynamaxSlotRestrictionEnabled() || parent.getAllowedDynamaxSlots().contains(slot)) {
                dynamaxSlots.add(slot);
            }
        }
    }

    @Override
    protected void buildWidgets() {
        // Rows start 26 pixels below the panel top and sit 20 apart. renderContent draws each name
        // at +30, so the text lines up with the middle of the 16-high toggles.
        int y = panelY + 26;
        int toggleWidth = 78;
        for (int i = 0; i < team.size(); i++) {
            int slot = i + 1;
            // With the panel 300 wide and toggles 78 wide, the Tera toggle sits at panelX + 132
            // and the Dynamax toggle at panelX + 214. That leaves a 4-pixel gap between them and 8
            // pixels at the right edge.
            addToggle(panelX + panelWidth - 2 * toggleWidth - 12, y, toggleWidth, "tera", teraSlots, slot);
            addToggle(panelX + panelWidth - toggleWidth - 8, y, toggleWidth, "dynamax", dynamaxSlots, slot);
            y += 20;
        }
        int buttonY = panelY + panelHeight - 22;
        // For a width of 300, half is 138. Done spans +8 to +146 and Cancel spans +154 to +292,
        // leaving equal 8-pixel margins and gap.
        int half = (panelWidth - 24) / 2;
        addButton(panelX + 8, buttonY, half, 16, Component.translatable(KEY + "done"), button -> {
            // Copies are passed so the parent never shares the sets this screen keeps changing.
            // The team size lets the parent interpret the slot numbers.
            configScreen.applyGimmickSlotSelections(new LinkedHashSet<>(teraSlots), new LinkedHashSet<>(dynamaxSlots), team.size());
            onClose();
        });
        addButton(panelX + 16 + half, buttonY, half, 16, Component.translatable(KEY + "cancel"), button -> onClose());
    }

    /**
     * The listener captures the set and slot number. remove returns false when the slot is absent,
     * so the same click adds it instead, making each press a toggle.
     */
    private void addToggle(int x, int y, int w, String gimmick, Set<Integer> slots, int slot) {
        addButton(x, y, w, 16, toggleLabel(KEY + gimmick, slots.contains(slot)), button -> {
            if (!slots.remove(slot)) {
                slots.add(slot);
            }
            // The widgets are not rebuilt on a toggle, so the label is refreshed from the set
            // directly.
            button.setMessage(toggleLabel(KEY + gimmick, slots.contains(slot)));
        });
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        // An empty team draws no rows and no toggles. Done then still sends two empty sets and a
        // size of zero.
        if (team.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable(KEY + "empty"), panelX + panelWidth / 2, panelY + 30, TEXT_DIM);
        }
        for (int i = 0; i < team.size(); i++) {
            TeamInfoPacket.PokemonSummary pokemon = team.get(i);
            graphics.drawString(font, (i + 1) + ". " + TeamViewScreen.displayName(pokemon), panelX + 8, panelY + 30 + i * 20, TEXT_SECONDARY, false);
        }
    }
}
