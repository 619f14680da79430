/*
 * Keeps two editable copies of a clone's dialogue, one per set, built once from the entity in the
 * constructor, and shows one Line and one Option of the selected set at a time. Every widget
 * writes its value straight into these copies through a responder or toggle callback, so switching
 * sets or lines loses nothing while the screen is open. Navigation and add/remove buttons change
 * lineIndex, optionIndex or the lists and then rebuild all widgets, and buildWidgets clamps both
 * indices first so a removal never leaves them out of range. Save sends only the set being edited,
 * while the victory settings of both sets go out with every save.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueEntry;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueOption;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.DialogueConfigPacket;
import com.ralvivel.secretbasetrainer.network.TestDialoguePacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Edits a clone's two dialogue sets: the one shown on interaction and the one shown when a player
 * walks into its line of sight. One line and one of its answers are edited at a time. A line has
 * its text and a once-per-player switch; an answer has its text, a command run for the player, a
 * start-battle switch and the line it jumps to (1-based; 0 ends the dialogue, -1 goes to the next
 * line). Save sends the set being edited together with both victory-dialogue settings; Test
 * plays the clone's stored dialogue of that set.
 */
public class BattleCloneDialogueEditorScreen extends ClonePanelScreen {
    private static final String KEY = "gui.cobblemon-secret-base-trainer.dialogue_editor.";
    /**
     * These caps are kept only by disabling the add buttons; lists loaded from the entity are not
     * cut down to them.
     */
    private static final int MAX_LINES = 20;
    private static final int MAX_OPTIONS = 4;

    /**
     * Mutable working copy of one dialogue entry; edits land here and become packet data only in
     * buildEntries.
     */
    private static final class Line {
        String text = "";
        boolean oncePerPlayer;
        final List<Option> options = new ArrayList<>();
    }

    private static final class Option {
        String text = "";
        String command = "";
        boolean startBattle;
        /**
         * A new answer starts at -1, so by default it continues to the next line.
         */
        int jumpToLine = -1;
    }

    private final BattleCloneEntity entity;
    private final List<Line> interactLines;
    private final List<Line> lineOfSightLines;
    /**
     * Chooses which of the two lists lines(), save() and test() work on.
     */
    private boolean editingLineOfSight;
    /**
     * Shown only while the interact set is edited, but sent with every save.
     */
    private boolean startBattleAfterDialogue;
    private boolean victoryOnWin;
    /**
     * 1-based; the constructor and the number field responder both keep it at 1 or more.
     */
    private int victoryStartLine;
    private boolean lineOfSightVictoryOnWin;
    private int lineOfSightVictoryStartLine;
    /**
     * Index into lines(); after a removal it can point past the end until the rebuild clamps it.
     */
    private int lineIndex;
    private int optionIndex;

    public BattleCloneDialogueEditorScreen(Screen parent, BattleCloneEntity entity) {
        super(Component.translatable(KEY + "title"), parent, 400, 232);
        this.entity = entity;
        this.interactLines = toLines(entity.getDialogueEntries());
        this.lineOfSightLines = toLines(entity.getLineOfSightDialogueEntries());
        this.startBattleAfterDialogue = entity.isStartBattleAfterDialogue();
        this.victoryOnWin = entity.isVictoryDialogueOnWin();
        // Stored values below 1 are raised to 1, so the field never opens showing 0 or a negative
        // line.
        this.victoryStartLine = Math.max(1, entity.getVictoryDialogueStartLine());
        this.lineOfSightVictoryOnWin = entity.isLineOfSightVictoryDialogueOnWin();
        this.lineOfSightVictoryStartLine = Math.max(1, entity.getLineOfSightVictoryDialogueStartLine());
    }

    /**
     * Builds new Line and Option objects from the entity's entries, so edits on this screen change
     * only these copies.
     */
    private static List<Line> toLines(List<CloneDialogueEntry> entries) {
        List<Line> lines = new ArrayList<>();
        for (CloneDialogueEntry entry : entries) {
            Line line = new Line();
            line.text = entry.text();
            line.oncePerPlayer = entry.oncePerPlayer();
            for (CloneDialogueOption source : entry.options()) {
                Option option = new Option();
                option.text = source.text();
                option.command = source.command();
                option.startBattle = source.startBattleOnSelect();
                option.jumpToLine = source.jumpToLine();
                line.options.add(option);
            }
            lines.add(line);
        }
        return lines;
    }

    private List<Line> lines() {
        return editingLineOfSight ? lineOfSightLines : interactLines;
    }

    /** The edited set as packet data. */
    public List<DialogueConfigPacket.DialogueEntryData> buildEntries(boolean lineOfSight) {
        // Answer text and command are trimmed, but line text is sent as typed; the order of lines
        // and answers is kept, so jump targets still point at the same positions.
        List<DialogueConfigPacket.DialogueEntryData> entries = new ArrayList<>();
        for (Line line : lineOfSight ? lineOfSightLines : interactLines) {
            List<DialogueConfigPacket.DialogueOptionData> options = new ArrayList<>();
            for (Option option : line.options) {
                options.add(new DialogueConfigPacket.DialogueOptionData(option.text.trim(), option.command.trim(),
                        option.startBattle, option.jumpToLine));
            }
            entries.add(new DialogueConfigPacket.DialogueEntryData(line.text, options, line.oncePerPlayer));
        }
        return entries;
    }

    /**
     * Only the edited set's entries are sent, flagged by editingLineOfSight, together with the
     * interact start-battle switch and the victory settings of both sets; unsaved edits to the
     * other set stay on this screen only.
     */
    public void save() {
        NetworkHelper.sendToServer(new DialogueConfigPacket(entity.getId(), editingLineOfSight, buildEntries(editingLineOfSight),
                startBattleAfterDialogue, victoryOnWin, victoryStartLine, lineOfSightVictoryOnWin, lineOfSightVictoryStartLine));
    }

    public void test() {
        // The packet carries only the entity id and the set flag, no entries, so current edits
        // must be saved before they can be tested.
        NetworkHelper.sendToServer(new TestDialoguePacket(entity.getId(), editingLineOfSight));
    }

    @Override
    protected void buildWidgets() {
        List<Line> lines = lines();
        // Clamps lineIndex into [0, size-1]: after removing the last of 3 lines at index 2, min(2,
        // 1) gives 1; on an empty list min gives -1 and max raises it to 0, which the isEmpty
        // check below keeps from being used.
        lineIndex = Math.max(0, Math.min(lineIndex, lines.size() - 1));
        int x = panelX + 8;
        int inner = panelWidth - 16;
        int y = panelY + 24;

        // Which set is edited, and the interact set's start-battle switch.
        int third = (inner - 8) / 3;
        // The row is split into three columns with 4-pixel gaps: with the full 400-pixel panel,
        // inner is 384 and third is 125, so the columns start at x, x+129 and x+258, the last one
        // taking the remaining 126. The final argument highlights the button of the set being
        // edited.
        addRenderableWidget(new CobblemonStyledButton(x, y, third, 16, Component.translatable(KEY + "interact"),
                button -> switchSet(false), !editingLineOfSight));
        addRenderableWidget(new CobblemonStyledButton(x + third + 4, y, third, 16, Component.translatable(KEY + "line_of_sight"),
                button -> switchSet(true), editingLineOfSight));
        // The start-battle switch belongs to the interact set only, so the third column stays
        // empty in line-of-sight mode.
        if (!editingLineOfSight) {
            toggle(x + 2 * (third + 4), y, inner - 2 * (third + 4), "start_battle_after", startBattleAfterDialogue,
                    value -> startBattleAfterDialogue = value);
        }

        // Victory dialogue of the edited set: on/off and the line it starts at.
        y += 20;
        // Both callbacks check editingLineOfSight when they fire, and switchSet rebuilds the
        // widgets with the other set's values, so each set's victory settings stay separate.
        toggle(x, y, 2 * third + 4, "victory_on_win", editingLineOfSight ? lineOfSightVictoryOnWin : victoryOnWin, value -> {
            if (editingLineOfSight) lineOfSightVictoryOnWin = value; else victoryOnWin = value;
        });
        // The field begins 70 pixels into the third column, leaving room for the victory_line
        // label that renderContent draws at the column's start; its 3-character limit comes from
        // numberField.
        EditBox victoryLine = numberField(x + 2 * (third + 4) + 70, y + 1, inner - 2 * (third + 4) - 70,
                editingLineOfSight ? lineOfSightVictoryStartLine : victoryStartLine, "victory_line");
        victoryLine.setResponder(value -> {
            // Text that does not parse falls back to 1, and anything below 1 is raised to 1, so
            // clearing the field or typing 0 stores 1 while the field still shows what was typed.
            int line = Math.max(1, parseInt(value, 1));
            if (editingLineOfSight) lineOfSightVictoryStartLine = line; else victoryStartLine = line;
        });

        // Line navigation.
        y += 20;
        int small = 20;
        // A gap of 84 pixels is left between the arrows for the line counter, which renderContent
        // centres at x+62, halfway between x+20 and x+104.
        addButton(x, y, small, 16, Component.literal("<"), button -> moveLine(-1)).active = lineIndex > 0;
        addButton(x + small + 84, y, small, 16, Component.literal(">"), button -> moveLine(1)).active = lineIndex < lines.size() - 1;
        // Add is disabled at MAX_LINES and Remove on an empty list, so addLine and removeLine need
        // no bounds checks of their own.
        addButton(x + 2 * small + 88, y, 60, 16, Component.translatable(KEY + "add_line"), button -> addLine()).active = lines.size() < MAX_LINES;
        addButton(x + 2 * small + 152, y, 60, 16, Component.translatable(KEY + "remove_line"), button -> removeLine()).active = !lines.isEmpty();
        // With no lines there is nothing to edit, so only the bottom row is added.
        if (lines.isEmpty()) {
            addBottomButtons();
            return;
        }
        // The callbacks below capture this Line object itself, so what they write always lands in
        // the line that was shown when the widgets were built.
        Line line = lines.get(lineIndex);
        int onceX = x + 2 * small + 216;
        toggle(onceX, y, x + inner - onceX, "once_per_player", line.oncePerPlayer, value -> line.oncePerPlayer = value);

        y += 20;
        // Line text may hold up to 256 characters; answer text holds 64 and the command 512.
        EditBox text = textField(x, y, inner, 256, line.text, KEY + "text_hint");
        text.setResponder(value -> line.text = value);

        // Answer navigation and the edited answer.
        y += 20;
        // Same clamp as for lines, applied to the answers of the shown line.
        optionIndex = Math.max(0, Math.min(optionIndex, line.options.size() - 1));
        addButton(x, y, small, 16, Component.literal("<"), button -> moveOption(-1)).active = optionIndex > 0;
        addButton(x + small + 84, y, small, 16, Component.literal(">"), button -> moveOption(1)).active = optionIndex < line.options.size() - 1;
        addButton(x + 2 * small + 88, y, 60, 16, Component.translatable(KEY + "add_option"), button -> addOption(line)).active = line.options.size() < MAX_OPTIONS;
        addButton(x + 2 * small + 152, y, 60, 16, Component.translatable(KEY + "remove_option"), button -> removeOption(line)).active = !line.options.isEmpty();
        if (!line.options.isEmpty()) {
            Option option = line.options.get(optionIndex);
            y += 20;
            textField(x, y, inner, 64, option.text, KEY + "option_text_hint").setResponder(value -> option.text = value);
            y += 20;
            textField(x, y, inner, 512, option.command, KEY + "option_command_hint").setResponder(value -> option.command = value);
            y += 20;
            toggle(x, y, 2 * third + 4, "start_battle", option.startBattle, value -> option.startBattle = value);
            // Text that is not a whole number stores -1, the next-line value; any integer,
            // including 0 and other negatives, is stored as typed.
            numberField(x + 2 * (third + 4) + 70, y + 1, inner - 2 * (third + 4) - 70, option.jumpToLine, "jump")
                    .setResponder(value -> option.jumpToLine = parseInt(value, -1));
        }
        addBottomButtons();
    }

    /**
     * Placed from the panel's bottom edge rather than from the running y, so both ends of
     * buildWidgets give the same Save, Test and Back row.
     */
    private void addBottomButtons() {
        int x = panelX + 8;
        int third = (panelWidth - 16 - 8) / 3;
        int y = panelY + panelHeight - 22;
        addButton(x, y, third, 16, Component.translatable(KEY + "save"), button -> save());
        addButton(x + third + 4, y, third, 16, Component.translatable(KEY + "test"), button -> test());
        addButton(x + 2 * (third + 4), y, panelWidth - 16 - 2 * (third + 4), 16, Component.translatable(KEY + "back"), button -> onClose());
    }

    private void toggle(int x, int y, int w, String key, boolean value, Consumer<Boolean> onChange) {
        // The one-element array lets the lambda flip its own state and relabel the button without
        // reading back the field that onChange writes.
        boolean[] state = {value};
        addButton(x, y, w, 16, toggleLabel(KEY + key, value), button -> {
            state[0] = !state[0];
            onChange.accept(state[0]);
            button.setMessage(toggleLabel(KEY + key, state[0]));
        });
    }

    private EditBox textField(int x, int y, int w, int maxLength, String value, String hintKey) {
        EditBox field = new EditBox(font, x, y, w, 14, Component.translatable(hintKey));
        field.setMaxLength(maxLength);
        field.setValue(value);
        field.setHint(Component.translatable(hintKey));
        return addRenderableWidget(field);
    }

    private EditBox numberField(int x, int y, int w, int value, String key) {
        // The 3-character limit keeps typed numbers between -99 and 999; the translation key also
        // serves as the hint.
        return textField(x, y, w, 3, String.valueOf(value), KEY + key);
    }

    /**
     * Surrounding spaces are ignored; empty or non-numeric text returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void switchSet(boolean lineOfSight) {
        // Resetting both indices opens the other set at its first line and first answer.
        editingLineOfSight = lineOfSight;
        lineIndex = 0;
        optionIndex = 0;
        rebuildWidgets();
    }

    private void moveLine(int delta) {
        // The arrow buttons are disabled at the ends, so delta never moves lineIndex out of range;
        // optionIndex resets because the new line has its own answers.
        lineIndex += delta;
        optionIndex = 0;
        rebuildWidgets();
    }

    private void moveOption(int delta) {
        optionIndex += delta;
        rebuildWidgets();
    }

    private void addLine() {
        // Inserts right after the current line (at 0 when the list is empty) and selects it: from
        // index 2 of 5 the new line goes to index 3.
        lines().add(lines().isEmpty() ? 0 : lineIndex + 1, new Line());
        lineIndex = lines().size() == 1 ? 0 : lineIndex + 1;
        optionIndex = 0;
        rebuildWidgets();
    }

    private void removeLine() {
        // lineIndex stays where it is; when the last line was removed, the rebuild clamps it to
        // the new last line.
        lines().remove(lineIndex);
        optionIndex = 0;
        rebuildWidgets();
    }

    private void addOption(Line line) {
        line.options.add(new Option());
        // Appends the answer at the end and selects it.
        optionIndex = line.options.size() - 1;
        rebuildWidgets();
    }

    private void removeOption(Line line) {
        // If the removed answer was the last one, the rebuild clamps optionIndex down by one.
        line.options.remove(optionIndex);
        rebuildWidgets();
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = panelX + 8;
        int third = (panelWidth - 16 - 8) / 3;
        int labelX = x + 2 * (third + 4);
        // The y offsets here match the widget rows built above: 48 for the victory row, 68 and 108
        // for the line and answer counters, 92 and 132 for the empty messages, 168 for the jump
        // label.
        graphics.drawString(font, Component.translatable(KEY + "victory_line"), labelX, panelY + 48, TEXT_SECONDARY, false);
        List<Line> lines = lines();
        // Counters are shown 1-based, for example "3/5", or "-" for an empty list.
        String lineLabel = lines.isEmpty() ? "-" : (lineIndex + 1) + "/" + lines.size();
        graphics.drawCenteredString(font, Component.translatable(KEY + "line", lineLabel), x + 62, panelY + 68, TEXT_PRIMARY);
        if (lines.isEmpty()) {
            graphics.drawString(font, Component.translatable(KEY + "no_lines"), x, panelY + 92, TEXT_DIM, false);
            return;
        }
        Line line = lines.get(lineIndex);
        String optionLabel = line.options.isEmpty() ? "-" : (optionIndex + 1) + "/" + line.options.size();
        graphics.drawCenteredString(font, Component.translatable(KEY + "option", optionLabel), x + 62, panelY + 108, TEXT_PRIMARY);
        if (line.options.isEmpty()) {
            graphics.drawString(font, Component.translatable(KEY + "no_options"), x, panelY + 132, TEXT_DIM, false);
        } else {
            graphics.drawString(font, Component.translatable(KEY + "jump"), labelX, panelY + 168, TEXT_SECONDARY, false);
        }
    }
}
