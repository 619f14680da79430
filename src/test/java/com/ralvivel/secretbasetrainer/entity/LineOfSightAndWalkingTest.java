/*
 * Tests for line-of-sight challenges and random walking. A walking clone swaps between the static
 * BattleCloneEntity and a WalkingBattleCloneEntity that keep the same UUID, so formOf looks the
 * live form up by UUID after each swap. Positions are set relative to the clone and then advanced
 * by server ticks, and a challenge is detected through the "Battle started" chat message. Dialogue
 * and battles are started with the same packets the client would send.
 */
package com.ralvivel.secretbasetrainer.entity;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.DialogueChoicePacket;
import com.ralvivel.secretbasetrainer.network.DialogueConfigPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.OpenDialoguePacket;
import com.ralvivel.secretbasetrainer.network.StartCloneBattlePacket;
import com.ralvivel.secretbasetrainer.registry.ModContent;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LineOfSightAndWalkingTest {
    /**
     * Only line of sight, walking and required defeats vary. The 6 and 3 beside them match the
     * checks below: 5.5 blocks ahead is challenged but 7 is not, and a walker with radius 3 stays
     * within 4 blocks of its anchor.
     */
    private static void configure(ServerPlayer owner, Entity clone, boolean lineOfSight, boolean walk,
            List<String> requiredDefeats) {
        send(owner, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, false, false,
                false, false, false, "", 100, "medium", 0, false, 6, false, "", "", 0, false, false, false, List.of(),
                false, List.of(), false, false, false, List.of(), List.of(), "", "", requiredDefeats, "", lineOfSight,
                6, walk, 3));
    }

    /** The clone form (static or walking) that holds this UUID in the level, or null. */
    private static Entity formOf(ServerPlayer anyone, Entity clone) {
        // Looking up by UUID finds whichever form currently holds it, so a swapped-out entity is
        // never returned.
        return anyone.serverLevel().getEntity(clone.getUUID());
    }

    /** Moves the player to an offset from the clone (the placed clone faces +x) and runs a tick. */
    private static void stepTo(ServerPlayer player, Entity clone, double dx, double dz) {
        // The placed clone faces +x, so a positive dx is in front of it and dz is a sideways
        // offset.
        player.setPos(clone.getX() + dx, clone.getY(), clone.getZ() + dz);
        // A single tick lets the sight check run at the new spot.
        launcher().tick(1);
    }

    private static boolean challenged(ServerPlayer player) {
        return messages(player).stream().anyMatch(m -> m.contains("Battle started"));
    }

    @Test
    void playerWalkingIntoSightIsChallenged() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        configure(owner, clone, true, false, List.of());
        ServerPlayer player = join("Walker", 0, 30, "squirtle");
        // A tick at the join position starts no battle, so the later challenge is caused by the
        // step.
        launcher().tick(1);
        assertNull(clone.getCurrentBattleId());

        stepTo(player, clone, 4, 0);
        assertTrue(challenged(player));
        assertNotNull(Cobblemon.INSTANCE.getBattleRegistry().getBattle(clone.getCurrentBattleId()));
        // The owner is in range too, yet only other players are challenged.
        assertFalse(challenged(owner), "the owner stands in sight too but is never challenged");
    }

    @Test
    void onlyTheCorridorInFrontWithinRangeCountsAndLockedPlayersAreTold() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        configure(owner, clone, true, false, List.of());
        ServerPlayer player = join("Walker", 0, 30, "squirtle");
        // These spots are behind the clone, 1 block to the side, and 7 blocks ahead, which is
        // beyond range; none of them triggers a challenge.
        for (double[] spot : new double[][] {{-4, 0}, {3, 1}, {7, 0}}) {
            stepTo(player, clone, spot[0], spot[1]);
        }
        assertFalse(challenged(player), "behind, aside or beyond range");
        // 5.5 ahead and 0.7 aside is inside the corridor, while the earlier 1-block offset was
        // not.
        stepTo(player, clone, 5.5, 0.7);
        assertTrue(challenged(player));

        BattleCloneEntity locked = placeClone(owner);
        // This clone requires a prior defeat of "gym_one", which the new player lacks.
        configure(owner, locked, true, false, List.of("gym_one"));
        ServerPlayer rookie = join("Rookie", 0, 30, "squirtle");
        stepTo(rookie, locked, 3, 0);
        assertFalse(challenged(rookie));
        // The refusal names the missing requirement.
        assertTrue(messages(rookie).get(0).contains("gym_one"));
        launcher().tick(60);
        // Sixty more ticks in sight add no further message, so the notice is sent only once.
        assertEquals(1, messages(rookie).size(), "a locked player is not pestered every tick");
    }

    @Test
    void lineOfSightDialogueComesBeforeTheBattleAndStartsItWhenDone() {
        // The second join argument is the operator level, needed here to send the dialogue
        // configuration.
        ServerPlayer op = join("Op", 2, 30, "charmander");
        BattleCloneEntity clone = placeClone(op);
        configure(op, clone, true, false, List.of());
        send(op, new DialogueConfigPacket(clone.getId(), true, List.of(new DialogueConfigPacket.DialogueEntryData(
                "Halt!", List.of(), false)), false, false, 0, false, 0));
        ServerPlayer player = join("Walker", 0, 30, "squirtle");
        stepTo(player, clone, 3, 0);
        // Sixty ticks send the dialogue only once, and the battle waits for it to finish.
        launcher().tick(60);
        assertEquals(List.of("Halt!"), received(player, OpenDialoguePacket.class).stream().map(OpenDialoguePacket::text).toList());
        assertFalse(challenged(player));
        // Answering the last line with choice -1 ends the dialogue and starts the battle.
        send(player, new DialogueChoicePacket(clone.getId(), 0, -1));
        assertTrue(challenged(player));
    }

    @Test
    void lineOfSightVictoryStartLineIsClampedAgainstTheNewLines() {
        ServerPlayer op = join("Op", 2, 30, "charmander");
        BattleCloneEntity clone = placeClone(op);
        configure(op, clone, true, false, List.of());
        send(op, new DialogueConfigPacket(clone.getId(), true, List.of(new DialogueConfigPacket.DialogueEntryData("Halt!", List.of(), false),
                new DialogueConfigPacket.DialogueEntryData("Back again?", List.of(), false)), false, false, 0, true, 2));
        // The value 2 is kept for two lines.
        assertEquals(2, clone.getLineOfSightVictoryDialogueStartLine());
        ServerPlayer player = join("Walker", 0, 30, "squirtle");
        stepTo(player, clone, 3, 0);
        launcher().tick(60);
        // A player who has not beaten the clone still gets the first line.
        assertEquals("Halt!", received(player, OpenDialoguePacket.class).get(0).text());
    }

    @Test
    void randomWalkingCloneWandersAroundItsAnchorAndTurnsBackWhenClicked() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        Vec3 anchor = clone.position();
        configure(owner, clone, false, true, List.of());
        // One tick after walking is enabled, the static clone is replaced by a walker with the
        // same UUID.
        launcher().tick(1);
        assertTrue(clone.isRemoved());
        WalkingBattleCloneEntity walker = (WalkingBattleCloneEntity) formOf(owner, clone);
        double farthest = 0;
        // Forty rounds of 5 ticks, 200 ticks in all, record the largest distance from the
        // placement spot.
        for (int i = 0; i < 40; i++) {
            launcher().tick(5);
            farthest = Math.max(farthest, walker.position().distanceTo(anchor));
        }
        assertTrue(farthest > 1.0 && farthest <= 4.0, "walked " + farthest + " from the anchor, radius 3");

        ServerPlayer visitor = join("Visitor", 0, 30, "squirtle");
        visitor.setPos(walker.getX() + 2, walker.getY(), walker.getZ());
        // Clicking a walker swaps it back to a configured static clone at the walker's position,
        // and the same click opens the battle screen for that restored clone.
        visitor.interactOn(walker, InteractionHand.MAIN_HAND);
        BattleCloneEntity back = (BattleCloneEntity) formOf(owner, clone);
        assertTrue(walker.isRemoved());
        assertEquals(walker.position(), back.position());
        assertTrue(back.isConfigured());
        assertEquals(List.of(back.getId()), received(visitor, OpenCloneBattleScreenPacket.class).stream()
                .map(OpenCloneBattleScreenPacket::entityId).toList(), "the click goes on to the restored clone");
        send(visitor, new StartCloneBattlePacket(back.getId()));
        assertTrue(challenged(visitor));
        // While the battle runs, sixty ticks do not turn it back into a walker.
        launcher().tick(60);
        assertSame(back, formOf(owner, back), "no walking during a battle");

        PokemonBattle battle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(back.getCurrentBattleId());
        // Ending the battle lets the next tick resume walking.
        battle.declareWinner(battle.getSide2());
        launcher().tick(1);
        assertInstanceOf(WalkingBattleCloneEntity.class, formOf(owner, back));
    }

    @Test
    void configTargetingAWalkerRestoresItOnlyForTheOwnerAndUnconfiguredWalkersTurnBack() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        configure(owner, clone, false, true, List.of());
        launcher().tick(1);
        Entity walker = formOf(owner, clone);
        ServerPlayer stranger = join("Stranger", 0, 30, "squirtle");
        // A configuration from someone other than the owner leaves the walker in place.
        configure(stranger, walker, false, false, List.of());
        assertSame(walker, formOf(owner, clone));
        assertFalse(walker.isRemoved());

        // The owner's configuration with walking off restores the static form, and it stays
        // static.
        configure(owner, walker, false, false, List.of());
        BattleCloneEntity back = (BattleCloneEntity) formOf(owner, clone);
        assertFalse(back.isRandomWalkingEnabled());
        launcher().tick(60);
        assertSame(back, formOf(owner, clone));

        BattleCloneEntity bare = placeClone(owner);
        WalkingBattleCloneEntity unconfigured = new WalkingBattleCloneEntity(
                ModContent.WALKING_BATTLE_CLONE_ENTITY.get(), bare.level());
        // The walker takes over the unconfigured clone's UUID; the static one is discarded before
        // the add so the level holds one entity per UUID.
        unconfigured.copyFromStaticClone(bare);
        bare.discard();
        bare.level().addFreshEntity(unconfigured);
        launcher().tick(1);
        // An unconfigured walker turns back into a static clone on the next tick, and that clone
        // is still unconfigured.
        assertTrue(unconfigured.isRemoved());
        assertFalse(((BattleCloneEntity) formOf(owner, bare)).isConfigured());
    }
}
