/*
 * Drives the /battleclone chat commands on a running test server and checks both each command's
 * chat replies and the clone's resulting fields. Every command acts on whichever clone the player
 * is looking at within reach, so lookAt must place the player before a command. The run helper
 * then returns only that command's chat lines. The first test walks an op through format, name,
 * line-of-sight, reward, info and battle. The second covers each refusal: non-op, out of view or
 * reach, bad values, a missing format and an offline target.
 */
package com.ralvivel.secretbasetrainer.command;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BattleCloneCommandsTest {
    /** Stands the player `distance` blocks east of the clone, looking west at it (or away). */
    private static void lookAt(ServerPlayer player, BattleCloneEntity clone, double distance, boolean away) {
        player.setPos(clone.getX() + distance, clone.getY(), clone.getZ());
        // Minecraft yaw 90 faces negative X and -90 faces positive X. The player stands at a
        // higher X than the clone, so 90 points back at it and -90 turns away.
        player.setYRot(away ? -90F : 90F);
        // Pitch 0 keeps the gaze level, at the same height as the clone the player was placed
        // beside.
        player.setXRot(0F);
    }

    /** Runs the command and returns the chat lines it produced. */
    private static List<String> run(ServerPlayer player, String command) {
        // Counting lines before the command keeps earlier chat, such as join output or previous
        // commands, out of the result. For example, 5 lines before and 6 after gives a one-element
        // list.
        int before = messages(player).size();
        launcher().runCommand(player, command);
        List<String> all = messages(player);
        return all.subList(before, all.size());
    }

    @Test
    void opSetsUpTheLookedAtCloneAndStartsItsBattle() {
        // Two species are given here, and info later expects a team size of 2.
        ServerPlayer op = join("Op", 2, 30, "charmander", "squirtle");
        BattleCloneEntity clone = placeClone(op);
        // Three blocks is inside the 8-block reach that the second test shows as the limit.
        lookAt(op, clone, 3, false);
        assertEquals(List.of("Battle format set to GEN_9_DOUBLES."), run(op, "/battleclone format doubles"));
        run(op, "/battleclone name Rival Ace");
        run(op, "/battleclone los true");
        run(op, "/battleclone los range 20");
        // The reward command reads the main-hand stack, so the four diamonds go into the hand
        // before it runs.
        op.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 4));
        assertTrue(run(op, "/battleclone reward").get(0).startsWith("Reward item set to 4x "));
        assertEquals("Rival Ace", clone.getCloneCustomName());
        assertTrue(clone.isLineOfSightBattleEnabled());
        assertEquals(20, clone.getLineOfSightBattleRange());
        assertEquals(4, clone.getRewardItem().getCount());

        List<String> info = run(op, "/battleclone info");
        // The second argument to assertTrue is the failure message, so a mismatch prints the
        // actual info line.
        assertTrue(info.get(0).startsWith("Rival Ace (owner " + op.getGameProfile().getName() + ")"), info.get(0));
        assertEquals("Format: GEN_9_DOUBLES, team size: 2", info.get(1));

        ServerPlayer challenger = join("Challenger", 0, 30, "pikachu", "bulbasaur");
        // The op is positioned again before the battle command, because the target is resolved
        // from the player's current gaze.
        lookAt(op, clone, 3, false);
        assertEquals(List.of("Battle started against " + challenger.getGameProfile().getName() + "."),
                run(op, "/battleclone battle " + challenger.getGameProfile().getName()));
        // The battle id the clone holds as current must be the one the registry lists for the
        // challenger. This ties the command-started battle to this clone.
        assertEquals(clone.getCurrentBattleId(), BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(challenger).getBattleId());
    }

    @Test
    void commandsNeedOpALookedAtCloneInReachAndValidValues() {
        // The owner joins at level 0 and the op at level 2 with no Pokémon. Which player may act
        // depends only on that level, not on ownership.
        ServerPlayer owner = join("Owner", 0, 30, "pikachu", "snorlax");
        ServerPlayer op = join("Op", 2, 30);
        BattleCloneEntity clone = placeClone(owner);
        lookAt(owner, clone, 3, false);
        // info still answers a non-op owner. An unconfigured clone ends its first line with this
        // marker.
        assertTrue(run(owner, "/battleclone info").get(0).endsWith(", not configured yet"));
        String format = clone.getBattleFormat();
        // A refused command still gives exactly one reply line, and the clone's format stays as it
        // was.
        assertEquals(1, run(owner, "/battleclone format doubles").size()); // not an op: refused
        assertEquals(format, clone.getBattleFormat());

        String miss = "Look at a Battle Clone within 8 blocks.";
        // Facing away at 3 blocks and facing the clone at 9 blocks both fail with the same
        // message. A command needs both the gaze and a distance within 8.
        lookAt(op, clone, 3, true);
        assertEquals(List.of(miss), run(op, "/battleclone format doubles"));
        lookAt(op, clone, 9, false);
        assertEquals(List.of(miss), run(op, "/battleclone format doubles"));

        lookAt(op, clone, 3, false);
        assertEquals(List.of("Unknown format. Use singles, doubles or triples."), run(op, "/battleclone format quads"));
        assertEquals(List.of("Names are at most 32 characters."), run(op, "/battleclone name " + "x".repeat(33)));
        int range = clone.getLineOfSightBattleRange();
        // Range 20 was accepted in the first test and 40 is refused here with one reply. The
        // accepted maximum therefore lies from 20 to 39.
        assertEquals(1, run(op, "/battleclone los range 40").size());
        assertEquals(range, clone.getLineOfSightBattleRange());
        // Every earlier format command in this test was refused, so the clone still has no format.
        assertEquals(List.of("This clone has no battle format yet."), run(op, "/battleclone battle"));

        run(op, "/battleclone los true");
        // Turning co-op on switches line-of-sight off and forces doubles. Turning line-of-sight
        // back on switches co-op off, so the two flags never stay on together.
        run(op, "/battleclone coop true");
        assertTrue(clone.isCoopBattleEnabled());
        assertFalse(clone.isLineOfSightBattleEnabled());
        assertEquals("GEN_9_DOUBLES", clone.getBattleFormat());
        assertEquals(List.of("Co-op clones always battle doubles."), run(op, "/battleclone format singles"));
        run(op, "/battleclone los true");
        assertFalse(clone.isCoopBattleEnabled());
        assertEquals(List.of("No player named Nobody is online."), run(op, "/battleclone battle Nobody"));
    }
}
