/*
 * Drives clone battles end to end and checks what the server does around them. An "Admin" player
 * first sends the server-wide XP multiplier and stuck-battle timeout. Each test then builds a
 * battle between a challenger and a configured clone. It checks four things: XP events for the
 * battle's Pokémon are scaled, loot from entities tagged with the battle id is cancelled, leftover
 * entities are removed when the battle ends, flees or its player logs out, and a battle whose turn
 * counter stops moving is ended. The helpers emit events directly and return what the handlers
 * left in them.
 */
package com.ralvivel.secretbasetrainer.neoforge;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent;
import com.cobblemon.mod.common.api.events.pokemon.ExperienceGainedPreEvent;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.UpdateServerConfigPacket;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BattleWatchdogAndEventsTest {
    /**
     * Sends the config as an "Admin" player: the first argument is the XP multiplier and the third
     * the stuck timeout in seconds. The two true flags go through unchanged.
     */
    private static void serverConfig(double xpMultiplier, int stuckSeconds) {
        ServerPlayer admin = join("Admin", 2, 5, "pikachu");
        send(admin, new UpdateServerConfigPacket(xpMultiplier, true, stuckSeconds, true));
    }

    @AfterEach
    void restoreServerConfig() {
        // Puts the multiplier back to 1.0 and the timeout back to 90 s after every test, because
        // each test changes these server-wide values.
        serverConfig(1.0, 90);
    }

    /** The owner's configured clone, and a challenger who clicked it into a battle. */
    private static PokemonBattle cloneBattle(ServerPlayer owner, ServerPlayer challenger) {
        BattleCloneEntity clone = placeClone(owner);
        // Sets the clone to singles. The other positional values match MusicPacketsTest.configure,
        // except that the battle-music string is empty here.
        send(owner, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, false, false,
                false, false, false, "", 100, "medium", 0, false, 6, false, "", "", 0, false, false, false, List.of(),
                false, List.of(), false, false, false, List.of(), List.of(), "", "", List.of(), "", false, 8, false, 8));
        challenge(challenger, clone);
        // The battle is looked up through the challenger. If it is missing, the challenger's chat
        // messages become the failure text, so a refused challenge shows its reason.
        PokemonBattle battle = Cobblemon.INSTANCE.getBattleRegistry().getBattleByParticipatingPlayer(challenger);
        assertNotNull(battle, messages(challenger).toString());
        return battle;
    }

    private static PokemonEntity leftover(ServerPlayer near, UUID battleId, Pokemon pokemon) {
        // Puts the Pokémon into the world at the player's position as if it had been sent out. A
        // null battle id leaves the entity untagged.
        PokemonEntity entity = new PokemonEntity(near.serverLevel(), pokemon);
        entity.setPos(near.getX(), near.getY(), near.getZ());
        entity.setBattleId(battleId);
        near.serverLevel().addFreshEntity(entity);
        return entity;
    }

    private static int xp(Pokemon pokemon, int experience) {
        // Returns the experience after every handler has run. At multiplier 0.5, an input of 37
        // comes back as 19 (18.5 rounded up), and it comes back unchanged when no clone battle
        // applies.
        ExperienceGainedPreEvent event = new ExperienceGainedPreEvent(pokemon, experience);
        CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.emit(event);
        return event.getExperience();
    }

    private static boolean lootCancelled(PokemonEntity entity) {
        // True when some handler cancelled the drop for this entity.
        LootDroppedEvent event = new LootDroppedEvent(entity);
        CobblemonEvents.LOOT_DROPPED.emit(event);
        return event.isCanceled();
    }

    @Test
    void watchdogEndsTheStuckBattleAndLeavesTheProgressingOne() throws InterruptedException {
        serverConfig(0.5, 3);
        ServerPlayer stuckOwner = join("StuckOwner", 0, 30, "charmander");
        ServerPlayer stuckChallenger = join("Stuck", 0, 30, "squirtle");
        PokemonBattle stuck = cloneBattle(stuckOwner, stuckChallenger);
        // A second clone battle whose turn is advanced every 2 s. It checks that the watchdog ends
        // only the battle that stopped moving.
        PokemonBattle moving = cloneBattle(join("MovingOwner", 0, 30, "charmander"), join("Moving", 0, 30, "bulbasaur"));
        BattleCloneEntity stuckClone = CobblemonSecretBaseTrainer.getBattleCloneForBattle(stuck.getBattleId());
        PokemonEntity sentOut = leftover(stuckChallenger, stuck.getBattleId(),
                Cobblemon.INSTANCE.getStorage().getParty(stuckChallenger).get(0));

        long start = System.currentTimeMillis();
        long lastTurn = start;
        // Runs in real time for up to 25 s. Each pass ticks the server once and sleeps 50 ms. The
        // moving battle gets a turn every 2 s, well inside the timeout, while the stuck battle
        // never does.
        while (!stuck.isEnded() && System.currentTimeMillis() - start < 25_000) {
            if (System.currentTimeMillis() - lastTurn >= 2_000) {
                moving.advanceTurn();
                lastTurn = System.currentTimeMillis();
            }
            launcher().tick(1);
            Thread.sleep(50);
        }
        long elapsed = System.currentTimeMillis() - start;
        assertTrue(stuck.isEnded(), "stuck battle still running after " + elapsed + " ms");
        assertTrue(elapsed > 10_000, "ended after only " + elapsed + " ms; the timeout is at least 10 s");
        assertNull(Cobblemon.INSTANCE.getBattleRegistry().getBattle(stuck.getBattleId()));
        assertFalse(moving.isEnded());
        assertSame(moving, Cobblemon.INSTANCE.getBattleRegistry().getBattle(moving.getBattleId()));
        // The exact chat text, colour code included, must reach the stuck battle's challenger.
        assertTrue(messages(stuckChallenger).contains("§c⚠ Battle ended - the battle got stuck (likely an AI error). No penalty."),
                messages(stuckChallenger).toString());
        // The ended battle no longer counts as a clone battle, its Pokémon are gone and the clone is free.
        assertTrue(sentOut.isRemoved());
        assertNull(stuckClone.getCurrentBattleId());
        // After the end, 37 XP stays 37, so scaling stops once the battle is over.
        assertEquals(37, xp(Cobblemon.INSTANCE.getStorage().getParty(stuckChallenger).get(0), 37));
        // Ends the healthy battle so it does not stay registered for later tests.
        moving.end();
    }

    @Test
    void cloneBattleScalesXpCancelsLootAndRemovesLeftoversOnEndAndLogout() {
        serverConfig(0.5, 90);
        ServerPlayer challenger = join("XpChallenger", 0, 30, "squirtle");
        PokemonBattle battle = cloneBattle(join("XpOwner", 0, 30, "charmander"), challenger);
        Pokemon mine = Cobblemon.INSTANCE.getStorage().getParty(challenger).get(0);
        // At multiplier 0.5, 37 becomes 19 for the challenger's own Pokémon while the clone battle
        // runs.
        assertEquals(19, xp(mine, 37));
        PokemonEntity sentOut = leftover(challenger, battle.getBattleId(), mine);
        assertTrue(lootCancelled(sentOut));

        // Finds the challenger's side so the challenger can be declared the winner. That ends the
        // battle through the victory path.
        boolean side1 = Arrays.stream(battle.getSide1().getActors()).anyMatch(a -> a.getUuid().equals(challenger.getUUID()));
        battle.declareWinner(side1 ? battle.getSide1() : battle.getSide2());
        assertTrue(sentOut.isRemoved());
        assertEquals(37, xp(mine, 37));

        // A second battle against a new clone, used to test cleanup on logout instead of on a
        // result.
        PokemonBattle again = cloneBattle(join("XpOwner", 0, 30, "charmander"), challenger);
        PokemonEntity left = leftover(challenger, again.getBattleId(), new Pokemon());
        // Taking the challenger off the player list acts as a logout. A single tick is enough to
        // remove the leftover and unregister the battle.
        launcher().getServer().getPlayerList().remove(challenger);
        launcher().tick(1);
        assertTrue(left.isRemoved());
        assertNull(Cobblemon.INSTANCE.getBattleRegistry().getBattle(again.getBattleId()));
    }

    @Test
    void onlyTheCloneBattlesOwnPokemonAreScaledCancelledAndRemoved() {
        serverConfig(0.5, 90);
        ServerPlayer challenger = join("FleeChallenger", 0, 30, "squirtle");
        PokemonBattle battle = cloneBattle(join("FleeOwner", 0, 30, "charmander"), challenger);
        // The clone's Pokémon is the first battle Pokémon of the actor that is not the challenger.
        Pokemon cloneMon = battle.getActors().stream().filter(a -> !a.getUuid().equals(challenger.getUUID()))
                .findFirst().orElseThrow().getPokemonList().get(0).getEffectedPokemon();
        assertEquals(19, xp(cloneMon, 37));
        // A Pokémon outside the battle keeps its full 37 XP.
        assertEquals(37, xp(new Pokemon(), 37));

        PokemonEntity untagged = leftover(challenger, null, cloneMon);
        PokemonEntity otherBattle = leftover(challenger, UUID.randomUUID(), new Pokemon());
        PokemonEntity wild = leftover(challenger, null, new Pokemon());
        assertFalse(lootCancelled(untagged));
        assertFalse(lootCancelled(otherBattle));
        assertFalse(lootCancelled(wild));

        // Fleeing ends the battle through the flee path. Only the battle's own Pokémon entity is
        // removed; the one tagged with another battle and the wild one stay.
        battle.flee();
        assertTrue(untagged.isRemoved());
        assertFalse(otherBattle.isRemoved());
        assertFalse(wild.isRemoved());
        assertEquals(37, xp(cloneMon, 37));
        // These two survive the battle's end, so the test removes them itself.
        otherBattle.discard();
        wild.discard();
    }
}
