/*
 * Works the clone's challenge screen as a local player pressing its buttons. It covers joining and
 * leaving the co-op queue, the team view, a solo start, matching a partner who is already queued,
 * and refusals that keep or close the screen. Owners configure their clones for doubles with a
 * BattleConfigPacket, and buttons are found by their translated labels. Each test clears the
 * client's screen afterwards so the next one starts with none open.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.ralvivel.secretbasetrainer.battle.CloneCoopMatchmaking;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.CloseCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.ToggleCloneCoopQueuePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChallengeScreenJobsTest {
    private static final String GUI = "gui.cobblemon-secret-base-trainer.";

    /**
     * Resolves a gui key to the text the client shows, with any arguments filled in.
     */
    private static String text(String key, Object... args) {
        return Component.translatable(GUI + key, args).getString();
    }

    /**
     * Matches the whole translated label exactly, so tests name keys instead of English text; the
     * error names the screen that was open.
     */
    private static Button button(String key) {
        return Minecraft.getInstance().screen.renderables().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getString().equals(text(key))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + key + " on " + Minecraft.getInstance().screen));
    }

    private static BattleCloneEntity configuredClone(String name, boolean coop) {
        ServerPlayer owner = join(name, 0, 30, "charmander", "bulbasaur");
        BattleCloneEntity clone = placeClone(owner);
        // The owner saves a doubles config with the co-op flag as given; openChallenge needs the
        // clone to be configured, which the assert checks.
        send(owner, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_DOUBLES, false, false, false, false,
                false, "Custom Rules", 50, "Medium", 0, false, 6, false, "", "", 0, false, false, false, List.of(), false,
                List.of(), false, false, coop, List.of(), List.of(), "", "", List.of(), "", false, 6, false, 4));
        assertTrue(clone.isConfigured());
        return clone;
    }

    /** A challenger's click on a configured clone without dialogue opens the screen. */
    private static BattleCloneChallengeScreen openChallenge(ServerPlayer challenger, BattleCloneEntity clone) {
        click(challenger, clone);
        return assertInstanceOf(BattleCloneChallengeScreen.class, Minecraft.getInstance().screen);
    }

    @AfterEach
    void closeScreen() {
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void challengeScreenQueuesForCoopShowsTheTeamAndStartsTheBattle() {
        BattleCloneEntity clone = configuredClone("ChOwner", true);
        ServerPlayer challenger = joinLocal("Challenger", 0, 30, "pikachu", "squirtle");
        BattleCloneChallengeScreen screen = openChallenge(challenger, clone);
        // Renders once so the strings drawn can be checked for the clone's name, the doubles
        // format line and the ready status.
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        assertTrue(graphics.drawnStrings().containsAll(List.of(clone.getBattleName(),
                text("challenge.format", text("config.double_battle")), text("challenge.status_ready"))), graphics.drawnStrings().toString());

        // Queueing keeps the same screen open and disables the team view until the player leaves
        // the queue again.
        button("challenge.coop").onPress();
        assertTrue(CloneCoopMatchmaking.isQueuedForClone(challenger, clone));
        assertSame(screen, Minecraft.getInstance().screen);
        assertFalse(button("config.view_team").active);
        button("challenge.leave_queue").onPress();
        assertFalse(CloneCoopMatchmaking.isQueuedForClone(challenger, clone));

        // The team view lists the clone's species in party order, and closing it returns to the
        // same challenge screen.
        button("config.view_team").onPress();
        TeamViewScreen team = assertInstanceOf(TeamViewScreen.class, Minecraft.getInstance().screen);
        assertEquals(List.of("Charmander", "Bulbasaur"), team.getTeam().stream().map(p -> p.species()).toList());
        team.onClose();
        assertSame(screen, Minecraft.getInstance().screen);

        // A solo start closes the screen and announces the battle in chat.
        button("config.battle").onPress();
        assertNull(Minecraft.getInstance().screen);
        assertTrue(messages(challenger).contains("§aBattle started against " + clone.getBattleName() + "!"), messages(challenger).toString());
    }

    @Test
    void coopPressMatchesAQueuedPartnerAndClosesBothScreens() {
        BattleCloneEntity clone = configuredClone("ChCoopOwner", true);
        ServerPlayer partner = join("Partner", 0, 30, "pikachu", "squirtle");
        // The partner queues by packet first, so the local player's Co-op press completes the
        // pair: both screens close and the clone enters battle.
        send(partner, new ToggleCloneCoopQueuePacket(clone.getId()));
        ServerPlayer challenger = joinLocal("CoopMate", 0, 30, "snorlax", "charmander");
        openChallenge(challenger, clone);

        button("challenge.coop").onPress();
        assertNull(Minecraft.getInstance().screen);
        assertEquals(1, received(partner, CloseCloneBattleScreenPacket.class).size());
        assertTrue(clone.isInBattle());
        assertFalse(CloneCoopMatchmaking.isQueuedForClone(partner, clone));
    }

    @Test
    void refusedChallengesKeepOrCloseTheScreenAsTheServerSays() {
        BattleCloneEntity solo = configuredClone("ChSoloOwner", false);
        ServerPlayer challenger = joinLocal("Refused", 0, 30, "pikachu");
        BattleCloneChallengeScreen screen = openChallenge(challenger, solo);
        // With co-op turned off, the press keeps the screen open and puts the disabled message in
        // chat.
        button("challenge.coop").onPress();
        assertSame(screen, Minecraft.getInstance().screen);
        assertTrue(messages(challenger).contains(Component.translatable("message.cobblemon-secret-base-trainer.coop.disabled").getString()));
        // One Pokemon for a double battle: the start fails and the screen is sent again.
        button("config.battle").onPress();
        assertSame(screen, Minecraft.getInstance().screen);
        assertFalse(solo.isInBattle());

        // A clone that is placed but never configured: its screen is opened directly, and pressing
        // Battle closes it with the not-configured message.
        ServerPlayer owner = join("ChBareOwner", 0, 30, "squirtle");
        BattleCloneEntity bare = placeClone(owner);
        bare.openBattleChallengeScreen(challenger);
        button("config.battle").onPress();
        assertNull(Minecraft.getInstance().screen);
        assertTrue(messages(challenger).contains("This Battle Clone hasn't been configured yet!"));
    }
}
