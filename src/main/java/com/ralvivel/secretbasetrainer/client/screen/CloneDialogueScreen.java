/*
 * Shows one dialogue step received from the server and sends the player's answer back with the
 * entity id and the index of the step it was given for. When the next step for the same clone
 * arrives, update swaps in that packet and re-runs init, which clears the old buttons and lays out
 * new ones; isForEntity lets the caller check that a packet belongs to this screen before updating
 * it.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.network.DialogueChoicePacket;
import com.ralvivel.secretbasetrainer.network.OpenDialoguePacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * One step of a clone's dialogue: the clone's name, the line, and a button per answer. A line
 * without answers gets a Continue button, which sends option -1 (the server then moves on). The
 * buttons turn inactive once a choice is sent, until the server's next step arrives.
 */
public class CloneDialogueScreen extends ClonePanelScreen {
    private static final String KEY = "gui.cobblemon-secret-base-trainer.dialogue.";

    private OpenDialoguePacket packet;
    private final List<CobblemonStyledButton> choiceButtons = new ArrayList<>();

    public CloneDialogueScreen(OpenDialoguePacket packet) {
        // With a null parent, Escape closes the dialogue rather than returning to another screen.
        super(Component.literal(titleOf(packet)), null, 300, 220);
        this.packet = packet;
    }

    public boolean isForEntity(int entityId) {
        return packet.entityId() == entityId;
    }

    public void update(OpenDialoguePacket next) {
        this.packet = next;
        if (minecraft != null) {
            init(minecraft, width, height);
        }
    }

    /** Sends the answer; -1 is "continue". */
    public void choose(int optionIndex) {
        // Disabling the buttons stops a second answer for the same step; the buttons come back
        // only when update rebuilds them.
        for (CobblemonStyledButton button : choiceButtons) {
            button.active = false;
        }
        // The step index from the current packet ties the answer to the step the player saw.
        NetworkHelper.sendToServer(new DialogueChoicePacket(packet.entityId(), packet.stepIndex(), optionIndex));
    }

    @Override
    protected void buildWidgets() {
        choiceButtons.clear();
        List<String> options = packet.options();
        int buttonWidth = panelWidth - 16;
        // Buttons are stacked upward from the panel bottom, 18 pixels each: with 3 answers and a
        // 220-pixel panel the first one starts at panelY + 158.
        int y = panelY + panelHeight - 8 - 18 * Math.max(1, options.size());
        if (options.isEmpty()) {
            choiceButtons.add(addButton(panelX + 8, y, buttonWidth, 16, Component.translatable(KEY + "continue"), button -> choose(-1)));
            return;
        }
        for (int i = 0; i < options.size(); i++) {
            int index = i;
            choiceButtons.add(addButton(panelX + 8, y, buttonWidth, 16, Component.literal(optionLabel(i)), button -> choose(index)));
            y += 18;
        }
    }

    // The option text, followed by the previewed Pokémon's species when the option has one.
    private String optionLabel(int index) {
        String label = packet.options().get(index);
        List<String> species = packet.optionPokemonSpeciesIds();
        // The species list may be shorter than the answers or hold empty strings, both meaning no
        // preview; the part before ':' is dropped, and an id without ':' is shown whole.
        if (index < species.size() && !species.get(index).isEmpty()) {
            String id = species.get(index);
            label += " [" + id.substring(id.indexOf(':') + 1) + "]";
        }
        return label;
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        // stepIndex is 0-based and shown 1-based.
        graphics.drawString(font, Component.translatable(KEY + "step", packet.stepIndex() + 1, packet.totalSteps()),
                panelX + 8, panelY + 24, TEXT_DIM, false);
        int y = panelY + 36;
        for (String line : wrap(font, packet.text(), panelWidth - 16)) {
            graphics.drawString(font, line, panelX + 8, y, TEXT_PRIMARY, false);
            y += 10;
        }
    }

    private static String titleOf(OpenDialoguePacket packet) {
        String name = packet.cloneName();
        // A null or blank name falls back to the translated clone entity name.
        return name == null || name.isBlank()
                ? Component.translatable("entity.cobblemon_secret_base_trainer.battle_clone").getString()
                : name;
    }
}
