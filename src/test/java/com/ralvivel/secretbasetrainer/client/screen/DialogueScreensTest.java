/*
 * Covers the dialogue editor and the dialogue player screen, both through button presses and
 * through packets sent straight from a player. `widget` matches a label exactly and throws an
 * `AssertionError` when nothing matches, `press` presses the first such button, and `drawn`
 * renders the current screen once and returns the strings that render recorded. The first test
 * builds dialogue in the editor and plays it back; the second sends a hand-built config packet to
 * check the op-level gate, blank answers and stale choices.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.CloseDialoguePacket;
import com.ralvivel.secretbasetrainer.network.DialogueChoicePacket;
import com.ralvivel.secretbasetrainer.network.DialogueConfigPacket;
import com.ralvivel.secretbasetrainer.network.DialogueConfigPacket.DialogueEntryData;
import com.ralvivel.secretbasetrainer.network.DialogueConfigPacket.DialogueOptionData;
import com.ralvivel.secretbasetrainer.network.OpenDialoguePacket;
import com.ralvivel.secretbasetrainer.network.TestDialoguePacket;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class DialogueScreensTest {
    private static <T extends AbstractWidget> T widget(Class<T> type, String label) {
        return Minecraft.getInstance().screen.renderables().stream()
                .filter(r -> type.isInstance(r) && ((AbstractWidget) r).getMessage().getString().equals(label))
                .map(type::cast).findFirst().orElseThrow(() -> new AssertionError("no " + label));
    }

    private static void press(String label) {
        widget(Button.class, label).onPress();
    }

    private static List<String> drawn() {
        GuiGraphics graphics = new GuiGraphics();
        // Rendering at mouse position 0, 0 with zero partial tick is only done to collect the
        // strings the screen draws.
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        return graphics.drawnStrings();
    }

    @Test
    void opWritesTwoLinesInTheEditorTestPlaysThemAndAnAnswerJumpsToTheSecond() {
        // The second `joinLocal` argument is 2, which the next test shows is the operator level
        // needed to save dialogues.
        ServerPlayer owner = joinLocal("Writer", 2, 20, "pikachu");
        BattleCloneEntity clone = placeClone(owner);
        click(owner, clone);
        press("Dialogues");
        assertInstanceOf(BattleCloneDialogueEditorScreen.class, Minecraft.getInstance().screen);
        press("+ Line");
        widget(EditBox.class, "What the clone says").setValue("Hello there");
        press("+ Answer");
        widget(EditBox.class, "Answer text").setValue("Fight me");
        // The jump target is 1-based: "2" points at the second line and is stored as 2.
        widget(EditBox.class, "Jump to line").setValue("2");
        press("+ Line");
        widget(EditBox.class, "What the clone says").setValue("Second line");
        press("Save");
        assertEquals(List.of("Hello there", "Second line"), clone.getDialogueEntries().stream().map(e -> e.text()).toList());
        assertEquals(2, clone.getDialogueEntries().get(0).options().get(0).jumpToLine());

        press("Test");
        assertInstanceOf(CloneDialogueScreen.class, Minecraft.getInstance().screen);
        // "1 / 2" is the position counter: line one of two.
        assertTrue(drawn().containsAll(List.of("Hello there", "1 / 2", "Fight me")));
        press("Fight me");
        List<String> second = drawn();
        assertTrue(second.containsAll(List.of("Second line", "2 / 2", "Continue")), second.toString());
        // Continue on the last line ends the dialogue, sending one close packet and leaving no
        // screen.
        press("Continue");
        assertEquals(1, received(owner, CloseDialoguePacket.class).size());
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void nonOpOwnerCannotSaveStaleChoicesAreDroppedAndABlankAnswerDoesNotShiftTheOthers() {
        ServerPlayer owner = joinLocal("Plain", 0, 20, "pikachu");
        BattleCloneEntity clone = placeClone(owner);
        // The first answer's text is only a space, so it is not shown; "Bye" must still answer the
        // first entry and not slide into the blank one's place.
        DialogueEntryData first = new DialogueEntryData("Pick one", List.of(new DialogueOptionData(" ", "", false, -1),
                new DialogueOptionData("Bye", "", false, 0)), false);
        DialogueConfigPacket config = new DialogueConfigPacket(clone.getId(), false,
                List.of(first, new DialogueEntryData("Never shown", List.of(), false)), false, false, 1, false, 1);
        // Sent at level 0 the config is refused with the operator-level message and the clone
        // keeps no entries.
        send(owner, config);
        assertTrue(clone.getDialogueEntries().isEmpty());
        assertTrue(messages(owner).contains("\u00a7cYou need operator level 2 to configure dialogues."));

        owner.setPermissionLevel(2);
        send(owner, config);
        send(owner, new TestDialoguePacket(clone.getId(), false));
        List<String> shown = drawn();
        // With an answer present the screen offers "Bye" in place of Continue.
        assertTrue(shown.contains("Bye") && !shown.contains("Continue"), shown.toString());
        // A choice that does not fit the dialogue being shown is ignored: no second open packet
        // follows.
        send(owner, new DialogueChoicePacket(clone.getId(), 1, 0));
        assertEquals(1, received(owner, OpenDialoguePacket.class).size());
        // Pressing "Bye" ends the conversation: the open count stays at 1, one close packet
        // arrives and the screen is gone.
        press("Bye");
        assertEquals(1, received(owner, OpenDialoguePacket.class).size());
        assertEquals(1, received(owner, CloseDialoguePacket.class).size());
        assertNull(Minecraft.getInstance().screen);
    }
}
