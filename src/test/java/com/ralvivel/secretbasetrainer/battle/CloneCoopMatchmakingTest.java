/*
 * Drives co-op matchmaking for a clone through the packets players send. Two queued players start
 * one doubles battle against the clone split into two trainers and share its reward on a win. A
 * lone player is dropped from the queue after it times out. Clones with co-op off or with too few
 * Pokemon are refused, and a partner who is already busy cancels the match. Results are read from
 * Cobblemon's battle registry, from the chat lines and from the packets each player received.
 */
package com.ralvivel.secretbasetrainer.battle;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleSide;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.CloseCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.OpenRewardsPacket;
import com.ralvivel.secretbasetrainer.network.ToggleCloneCoopQueuePacket;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CloneCoopMatchmakingTest {
    /**
     * Joins an owner with the species and saves a config that changes only the co-op flag; the
     * config says singles, yet the first test expects the clone to report doubles afterwards.
     */
    private static BattleCloneEntity clone(boolean coop, String... species) {
        ServerPlayer owner = join("Owner", 0, 30, species);
        BattleCloneEntity clone = placeClone(owner);
        send(owner, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, false, false,
                false, false, false, "", 0, "medium", 0, false, 0, false, "", "", 0, false, false, false, List.of(),
                false, List.of(), false, false, coop, List.of(), List.of(), "", "", List.of(), "", false, 8, false, 4));
        return clone;
    }

    private static PokemonBattle battleOf(ServerPlayer player) {
        return Cobblemon.INSTANCE.getBattleRegistry().getBattleByParticipatingPlayer(player);
    }

    private static List<String> names(BattleSide side) {
        return Arrays.stream(side.getActors()).map(a -> a.getName().getString()).toList();
    }

    private static void assertTold(ServerPlayer player, String text) {
        assertTrue(messages(player).stream().anyMatch(m -> m.contains(text)), () -> text + " not in " + messages(player));
    }

    @Test
    void twoQueuedPlayersBattleTheSplitCloneTogetherAndBothWin() {
        BattleCloneEntity clone = clone(true, "charmander", "squirtle");
        assertEquals("GEN_9_DOUBLES", clone.getBattleFormat());
        // Looks the owner up by UUID, because the clone helper returns only the clone.
        ServerPlayer owner = clone.level().getServer().getPlayerList().getPlayer(clone.getOwnerUUID());
        // Opens the rewards menu and puts two diamonds in its first slot as the guaranteed reward;
        // after the win each player has one diamond in slot 0 and the reward is empty, so the
        // stack was split.
        send(owner, new OpenRewardsPacket(clone.getId()));
        owner.containerMenu.getSlot(0).set(new ItemStack(Items.DIAMOND, 2));
        ServerPlayer first = join("First", 0, 30, "pikachu");
        ServerPlayer second = join("Second", 0, 30, "bulbasaur");

        send(first, new ToggleCloneCoopQueuePacket(clone.getId()));
        // The first toggle only queues the player: the screen packet reports queuedForCoop, and no
        // battle exists until the second player toggles.
        assertTrue(received(first, OpenCloneBattleScreenPacket.class).get(0).queuedForCoop());
        assertNull(battleOf(first));
        send(second, new ToggleCloneCoopQueuePacket(clone.getId()));

        PokemonBattle battle = battleOf(first);
        assertNotNull(battle);
        assertSame(battle, battleOf(second));
        assertEquals(battle.getBattleId(), clone.getCurrentBattleId());
        // The order of the sides is not fixed, so the players' side is the one whose actor names
        // include the first player.
        BattleSide players = names(battle.getSide1()).contains(first.getName().getString()) ? battle.getSide1() : battle.getSide2();
        BattleSide trainers = players == battle.getSide1() ? battle.getSide2() : battle.getSide1();
        assertEquals(2, players.getActors().length);
        // The clone's two Pokemon are split one each between the clone and a "(Partner)" trainer.
        assertEquals(List.of(clone.getBattleName(), clone.getBattleName() + " (Partner)"), names(trainers));
        assertEquals(List.of(1, 1), Arrays.stream(trainers.getActors()).map(a -> a.getPokemonList().size()).toList());
        for (ServerPlayer p : List.of(first, second)) {
            assertTold(p, "Co-op battle started against " + clone.getBattleName());
            assertEquals(1, received(p, CloseCloneBattleScreenPacket.class).size());
            assertFalse(CloneCoopMatchmaking.isQueuedForClone(p, clone));
        }

        // A win for the players counts one loss on the clone and records both player names as
        // defeated.
        battle.declareWinner(players);
        assertEquals(1, clone.getLosses());
        assertEquals(Set.of(first.getName().getString(), second.getName().getString()), Set.copyOf(clone.getDefeatedPlayers()));
        assertEquals(1, first.getInventory().getItem(0).getCount());
        assertEquals(1, second.getInventory().getItem(0).getCount());
        assertTrue(clone.getGuaranteedReward().isEmpty());
    }

    @Test
    void aLonePlayerLeavesTheQueueWithTheTimeoutMessage() throws InterruptedException {
        BattleCloneEntity clone = clone(true, "charmander", "squirtle");
        ServerPlayer lone = join("Lone", 0, 30, "pikachu");
        challenge(lone, clone);
        assertTrue(CloneCoopMatchmaking.isQueuedForClone(lone, clone));

        // The queue expires after 15 s of wall-clock time; the mod's 5-second watchdog notices it
        // on a server tick.
        Thread.sleep(15_000);
        // After the 15 s sleep, ticks the server every 100 ms for up to 7 s more, which leaves
        // room for the 5-second watchdog, and stops as soon as the player is out of the queue.
        long deadline = System.currentTimeMillis() + 7_000;
        while (CloneCoopMatchmaking.isQueuedForClone(lone, clone) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            launcher().tick(1);
        }
        assertFalse(CloneCoopMatchmaking.isQueuedForClone(lone, clone));
        assertTold(lone, "No co-op partner joined within 15 seconds.");
        assertNull(battleOf(lone));
    }

    @Test
    void queueRefusesUnfitClonesAndPartnersAndTogglesOff() {
        ServerPlayer player = join("Player", 0, 30, "pikachu");
        ServerPlayer partner = join("Partner", 0, 30, "bulbasaur");
        BattleCloneEntity solo = clone(false, "charmander");
        // The solo clone has co-op turned off, so the toggle is refused with a chat message.
        send(player, new ToggleCloneCoopQueuePacket(solo.getId()));
        assertTold(player, "Co-op battles are disabled for this clone.");
        BattleCloneEntity small = clone(true, "charmander");
        // A co-op clone with a single Pokemon cannot be split into two trainers, so the challenge
        // is refused and nothing is queued.
        challenge(player, small);
        assertTold(player, "This Battle Clone needs at least 2 Pokémon for co-op battles!");
        assertFalse(CloneCoopMatchmaking.isQueuedForClone(player, small));

        BattleCloneEntity coop = clone(true, "charmander", "squirtle");
        challenge(player, coop);
        // A second challenge sends the toggle again, which takes the player back out of the queue.
        challenge(player, coop);
        assertFalse(CloneCoopMatchmaking.isQueuedForClone(player, coop));

        // The partner is queued for the co-op clone here and is then put into a separate battle
        // with the solo clone.
        challenge(partner, coop);
        // /battleclone battle starts it without taking the partner out of the co-op queue.
        assertTrue(solo.startBattle(partner, solo.getBattleFormat()));
        assertNotNull(battleOf(partner));
        // The player's toggle now finds the queued partner busy, reports it in chat and starts
        // nothing, which leaves the co-op clone with no current battle.
        send(player, new ToggleCloneCoopQueuePacket(coop.getId()));
        assertTold(player, "The other player can no longer join this co-op battle.");
        assertNull(battleOf(player));
        assertNull(coop.getCurrentBattleId());
    }
}
