/*
 * Runs clone dialogue through the server. An op saves lines with DialogueConfigPacket, a visitor
 * clicks the clone and answers with DialogueChoicePacket, and the tests watch the
 * OpenDialoguePacket and CloseDialoguePacket sent back, any battle the clone starts, and the
 * victory line after a battle. A choice names the 0-based index of the line being answered, while
 * option jumps and the victory line use 1-based line numbers. A jump of -1 moves to the next line,
 * and 0 or a jump past the end closes the dialogue. A custom /record command captures option
 * commands so placeholder expansion can be checked.
 */
package com.ralvivel.secretbasetrainer.dialogue;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.CloseDialoguePacket;
import com.ralvivel.secretbasetrainer.network.DialogueChoicePacket;
import com.ralvivel.secretbasetrainer.network.DialogueConfigPacket;
import com.ralvivel.secretbasetrainer.network.DialogueConfigPacket.DialogueEntryData;
import com.ralvivel.secretbasetrainer.network.DialogueConfigPacket.DialogueOptionData;
import com.ralvivel.secretbasetrainer.network.OpenDialoguePacket;
import com.ralvivel.secretbasetrainer.network.TestDialoguePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CloneDialogueJobsTest {
    /**
     * Static because the command registered on the shared server outlives a single test instance.
     * It collects every greedy argument /record receives.
     */
    private static final List<String> RECORDED = new ArrayList<>();
    /**
     * Guards the registration so /record is added to the dispatcher only once, however many tests
     * call for it.
     */
    private static boolean recordRegistered;

    /** A clone owned by a fresh op, configured for singles, with the given dialogue saved by the op. */
    private static BattleCloneEntity cloneWithDialogue(boolean battleAfter, int victoryLine, DialogueEntryData... lines) {
        // Each call joins a new level-2 player named Op, who owns the clone and is therefore
        // allowed to save its dialogue.
        ServerPlayer op = join("Op", 2, 30, "charmander");
        BattleCloneEntity clone = placeClone(op);
        send(op, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, false, false,
                false, false, false, "", 100, "medium", 0, false, 6, false, "", "", 0, false, false, false, List.of(),
                false, List.of(), false, false, false, List.of(), List.of(), "", "", List.of(), "", false, 6, false, 4));
        // The victory-line flag is derived from victoryLine being above 0, so passing 0 means no
        // victory line at all.
        send(op, new DialogueConfigPacket(clone.getId(), false, List.of(lines), battleAfter, victoryLine > 0,
                victoryLine, false, 0));
        return clone;
    }

    private static DialogueEntryData line(String text, boolean once, DialogueOptionData... options) {
        return new DialogueEntryData(text, List.of(options), once);
    }

    private static DialogueOptionData option(String command, boolean battle, int jump) {
        return new DialogueOptionData("answer", command, battle, jump);
    }

    /** Text of the last dialogue line shown to the player, or null. */
    private static String shown(ServerPlayer player) {
        List<OpenDialoguePacket> opened = received(player, OpenDialoguePacket.class);
        // Returns the text of the last packet, so it reports the most recent line even after
        // several opens.
        return opened.isEmpty() ? null : opened.get(opened.size() - 1).text();
    }

    private static void choose(ServerPlayer player, BattleCloneEntity clone, int step, int option) {
        send(player, new DialogueChoicePacket(clone.getId(), step, option));
    }

    private static synchronized void registerRecordCommand() {
        if (!recordRegistered) {
            recordRegistered = true;
            launcher().getServer().getCommands().getDispatcher().register(Commands.literal("record")
                    .then(Commands.argument("text", StringArgumentType.greedyString()).executes(ctx -> {
                        RECORDED.add(StringArgumentType.getString(ctx, "text"));
                        return 1;
                    })));
        }
    }

    @Test
    void dialogueRunsFromClickThroughChoicesToBattleAndVictory() {
        registerRecordCommand();
        BattleCloneEntity clone = cloneWithDialogue(false, 5,
                line("Welcome", true, option("", false, -1)),
                line("Choose", false, option("/record %player% met %clone%", false, 4), option("", false, 0),
                        option("", true, -1)),
                line("Skipped", false, option("", false, -1)),
                line("Jumped", false, option("", false, 0)),
                line("You won", false));
        ServerPlayer player = join("Visitor", 0, 30, "squirtle");

        click(player, clone);
        assertEquals("Welcome", shown(player));
        // The step is the 0-based index of the current line: 0 answers Welcome, 1 answers Choose.
        choose(player, clone, 0, 0);
        assertEquals("Choose", shown(player));
        choose(player, clone, 1, 0);
        // %player% becomes the player's name and %clone% becomes the clone's battle name in the
        // command that ran.
        assertEquals(player.getGameProfile().getName() + " met " + clone.getBattleName(),
                RECORDED.get(RECORDED.size() - 1));
        assertEquals("Jumped", shown(player));
        // Jumped's option jumps to 0, which closes the dialogue with a close packet and starts no
        // battle.
        choose(player, clone, 3, 0);
        assertEquals(List.of(new CloseDialoguePacket(clone.getId())), received(player, CloseDialoguePacket.class));
        assertNull(clone.getCurrentBattleId());

        click(player, clone);
        assertEquals("Choose", shown(player), "the once-per-player line is skipped the second time");
        // Option 2 is the battle option. It closes the dialogue, a second close packet, and starts
        // a battle the registry can find.
        choose(player, clone, 1, 2);
        assertEquals(2, received(player, CloseDialoguePacket.class).size());
        PokemonBattle battle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(clone.getCurrentBattleId());
        assertNotNull(battle);

        ServerPlayer op = launcher().getServer().getPlayerList().getPlayer(clone.getOwnerUUID());
        // The owner can test the dialogue while the clone is busy battling, and the
        // once-per-player Welcome line still shows to them.
        send(op, new TestDialoguePacket(clone.getId(), false));
        assertEquals("Welcome", shown(op));

        battle.declareWinner(battle.getSide1());
        // After 19 ticks the player still sees Choose. The victory line arrives on the 20th tick
        // after the win.
        launcher().tick(19);
        assertEquals("Choose", shown(player));
        launcher().tick(1);
        assertEquals("You won", shown(player));
    }

    @Test
    void editingAndTestingNeedOpLevelTwoAndTestsIgnoreOncePerPlayer() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        // The level-0 owner is refused for both saving and testing, and the clone keeps no
        // dialogue.
        send(owner, new DialogueConfigPacket(clone.getId(), false, List.of(line("Hi", true)), false, false, 0, false, 0));
        send(owner, new TestDialoguePacket(clone.getId(), false));
        assertFalse(clone.hasConfiguredDialogues());
        assertTrue(messages(owner).containsAll(List.of("§cYou need operator level 2 to configure dialogues.",
                "§cYou need operator level 2 to test dialogues.")));

        BattleCloneEntity scripted = cloneWithDialogue(false, 0, line("Once", true, option("", false, -1)));
        ServerPlayer op = launcher().getServer().getPlayerList().getPlayer(scripted.getOwnerUUID());
        // With the flag true this clone, which has no victory line, answers with the no-lines
        // message. The false runs below open the dialogue.
        send(op, new TestDialoguePacket(scripted.getId(), true));
        assertEquals("No dialogue lines configured for this clone.", messages(op).get(messages(op).size() - 1));
        send(op, new TestDialoguePacket(scripted.getId(), false));
        choose(op, scripted, 0, 0);
        send(op, new TestDialoguePacket(scripted.getId(), false));
        // Both test runs show the once-per-player line, so a test run ignores that flag.
        assertEquals(List.of("Once", "Once"), received(op, OpenDialoguePacket.class).stream().map(OpenDialoguePacket::text).toList());
        ServerPlayer visitor = join("Visitor", 0, 30, "squirtle");
        click(visitor, scripted);
        assertEquals("Once", shown(visitor), "a test run marks nothing as seen for others");
    }

    @Test
    void choicesOutOfTurnAreDroppedAndNormalTalkSkipsTheVictoryLine() {
        BattleCloneEntity clone = cloneWithDialogue(true, 2,
                line("First", false, option("", false, -1)),
                line("Victory", false),
                line("Last", false, option("", false, 9)));
        ServerPlayer player = join("Visitor", 0, 30, "squirtle");
        // A choice sent before any click opens nothing, because the player has no active dialogue.
        choose(player, clone, 0, 0);
        assertNull(shown(player), "no dialogue is active yet");

        click(player, clone);
        // Step 2 does not match the current step 0, so the choice is ignored and only the first
        // open packet exists.
        choose(player, clone, 2, 0);
        assertEquals(1, received(player, OpenDialoguePacket.class).size(), "a choice for another step is dropped");
        // Option 7 does not exist on First, yet the dialogue still advances. It skips the victory
        // line and lands on Last.
        choose(player, clone, 0, 7);
        assertEquals("Last", shown(player), "an unknown option moves on, past the victory line");
        assertNull(clone.getCurrentBattleId());
        choose(player, clone, 2, 0);
        assertEquals(1, received(player, CloseDialoguePacket.class).size(), "a jump past the end finishes");
        assertNotNull(clone.getCurrentBattleId(), "battle after dialogue starts it");
    }

    @Test
    void victoryDialogueFollowsOnlyTheChallengersWin() {
        BattleCloneEntity clone = cloneWithDialogue(false, 2, line("Battle?", false, option("", true, -1)),
                line("Well fought", false));
        ServerPlayer loser = join("Loser", 0, 30, "squirtle");
        click(loser, clone);
        choose(loser, clone, 0, 0);
        PokemonBattle battle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(clone.getCurrentBattleId());
        // The loser's side2, the side opposite the challenger, wins. The 30 ticks are more than
        // the 20 the victory line needs in the first test, yet only the "Battle?" line was ever
        // sent.
        battle.declareWinner(battle.getSide2());
        launcher().tick(30);
        assertEquals(1, received(loser, OpenDialoguePacket.class).size(), "the clone's win brings no victory line");

        ServerPlayer leaver = join("Leaver", 0, 30, "squirtle");
        click(leaver, clone);
        choose(leaver, clone, 0, 0);
        battle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(clone.getCurrentBattleId());
        battle.declareWinner(battle.getSide1());
        // The winner is removed from the player list before the delay ends, so no victory line is
        // sent to them.
        launcher().getServer().getPlayerList().remove(leaver);
        launcher().tick(30);
        assertEquals(1, received(leaver, OpenDialoguePacket.class).size(), "a winner who left gets nothing");
    }
}
