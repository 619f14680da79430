/*
 * Walks reward commands and saved teams through their screens and checks the server side for each.
 * The op sets win and loss commands that must land on the clone; a team saved from one clone's
 * team view must appear in another clone's random pool and be loadable into a second owner's
 * clone. The last test sends the same requests as a non-op owner and a visitor and expects them
 * refused, with the UI hiding the command boxes and team buttons. `press` and `widget` here search
 * the current screen by label.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvivel.secretbasetrainer.client.SavedTeamsManager;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.LoadTeamPacket;
import com.ralvivel.secretbasetrainer.network.RequestTeamPacket;
import com.ralvivel.secretbasetrainer.network.UpdateRewardCommandPacket;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RewardsAndTeamsScreensTest {
    private static List<String> species(BattleCloneEntity clone) {
        // Species names in team order, used to compare a clone's team before and after a load.
        return clone.getClonedTeam().stream().map(p -> p.getSpecies().getName()).toList();
    }

    @Test
    void opsRewardCommandsGoFromTheRewardsScreenToTheClone() {
        ServerPlayer op = joinLocal("Giver", 2, 20, "pikachu");
        BattleCloneEntity clone = placeClone(op);
        click(op, clone);
        press("Rewards");
        // The rewards screen only appears after one tick.
        launcher().tick(1);
        BattleCloneRewardsScreen screen = assertInstanceOf(BattleCloneRewardsScreen.class, Minecraft.getInstance().screen);
        // The screen's menu is bound to the clicked clone.
        assertSame(clone, screen.getMenu().getClone());
        widget(EditBox.class, "Win command").setValue("give %player% diamond");
        widget(EditBox.class, "Loss command").setValue("say better luck");
        // This toggle is what sets the win command to run once per player.
        press("Once each");
        press("Save");
        assertEquals("give %player% diamond", clone.getRewardWinCommand());
        assertEquals("say better luck", clone.getRewardLossCommand());
        assertTrue(clone.isRewardWinCommandOnePerPlayer());
    }

    @Test
    void savedTeamIsOfferedInThePoolSentWithTheConfigAndLoadedIntoAnotherClone() {
        ServerPlayer owner = joinLocal("Keeper", 0, 20, "charmander", "squirtle");
        BattleCloneEntity source = placeClone(owner);
        click(owner, source);
        press("View Team");
        press("Save Team");
        String name = owner.getGameProfile().getName();
        // The team is saved under the owner's profile name and keeps both Pokémon as JSON entries.
        assertEquals(2, SavedTeamsManager.getSavedTeams().stream().filter(t -> t.name.equals(name)).findFirst().orElseThrow().pokemonJson.size());

        press("Close");
        click(owner, source);
        press("Battle");
        press("Random Saved Teams");
        press("Extras");
        press("Team Pool");
        // The pool list is paged; up to 20 presses of ">" bring the team's button into view, and
        // if it never appears `press(name)` below fails with "no" and the name.
        for (int i = 0; i < 20 && Minecraft.getInstance().screen.renderables().stream()
                .noneMatch(r -> r instanceof Button b && b.getMessage().getString().equals(name)); i++) {
            press(">");
        }
        press(name);
        press("Done");
        press("General");
        // A format is chosen because, as the config screen test shows, Save without one only
        // warns.
        press("Singles");
        press("Save");
        assertEquals(List.of(name), source.getRandomSavedTeamPoolNames());

        ServerPlayer other = joinLocal("Loader", 0, 20, "bulbasaur");
        BattleCloneEntity target = placeClone(other);
        click(other, target);
        press("View Team");
        TeamViewScreen view = assertInstanceOf(TeamViewScreen.class, Minecraft.getInstance().screen);
        List<String> names = SavedTeamsManager.getSavedTeams().stream().map(t -> t.name).toList();
        // The first button labelled with a saved team name acts as a selector; each press moves to
        // another name, so at most `names.size()` presses land on the wanted team.
        Button choice = (Button) view.renderables().stream()
                .filter(r -> r instanceof Button b && names.contains(b.getMessage().getString())).findFirst().orElseThrow();
        for (int i = 0; i < names.size() && !choice.getMessage().getString().equals(name); i++) {
            choice.onPress();
        }
        press("Load Team");
        assertEquals(List.of("Charmander", "Squirtle"), species(target));
        // The load updates both the target clone and the already open view.
        assertEquals(List.of("Charmander", "Squirtle"), view.getTeam().stream().map(p -> p.species()).toList());
    }

    @Test
    void nonOpsGetNoCommandEditorAndOthersCanNeitherSaveNorLoadTeams() {
        ServerPlayer owner = joinLocal("Plain", 0, 20, "pikachu");
        BattleCloneEntity clone = placeClone(owner);
        click(owner, clone);
        press("Singles");
        press("Save");
        press("Rewards");
        launcher().tick(1);
        BattleCloneRewardsScreen rewards = assertInstanceOf(BattleCloneRewardsScreen.class, Minecraft.getInstance().screen);
        // A non-op owner's rewards screen has no text boxes at all.
        assertTrue(rewards.renderables().stream().noneMatch(r -> r instanceof EditBox));
        // Sending the packet directly is refused too, and the win command stays null or empty.
        send(owner, new UpdateRewardCommandPacket(clone.getId(), "give %player% diamond", false, ""));
        assertTrue(messages(owner).contains("\u00a7cYou need operator level 2 to set reward commands."));
        assertTrue(clone.getRewardWinCommand() == null || clone.getRewardWinCommand().isEmpty());

        ServerPlayer visitor = joinLocal("Visitor", 0, 20, "snorlax");
        // A visitor may view someone else's team, but no button ending in " Team" (the save and
        // load actions) is shown.
        send(visitor, new RequestTeamPacket(clone.getId()));
        assertInstanceOf(TeamViewScreen.class, Minecraft.getInstance().screen);
        assertTrue(Minecraft.getInstance().screen.renderables().stream()
                .noneMatch(r -> r instanceof Button b && b.getMessage().getString().endsWith(" Team")));
        // A load sent anyway is refused and the team stays as it was.
        send(visitor, new LoadTeamPacket(clone.getId(), List.of("{}")));
        assertTrue(messages(visitor).contains("You don't have permission to configure this Battle Clone!"));
        assertEquals(List.of("Pikachu"), species(clone));
    }
}
