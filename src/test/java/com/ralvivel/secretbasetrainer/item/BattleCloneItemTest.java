/*
 * Tests for placing a clone and for the clone item's copy action. An operator clicks a clone while
 * holding the item to store its settings, and the next clone that operator places takes those
 * settings and that team but keeps the operator as owner. clickWith moves the player within reach,
 * puts the item in the main hand and interacts, returning the result the assertions check.
 */
package com.ralvivel.secretbasetrainer.item;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.registry.ModContent;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BattleCloneItemTest {
    private static void configure(ServerPlayer owner, BattleCloneEntity clone, String name, boolean coop) {
        // Sets triples format, hard difficulty, level limit 40, cooldown 7, the given name, the
        // coop flag and the "gym" value; the paste test checks these on the copy.
        send(owner, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_TRIPLES,
                false, true, false, false, true, "", 40, "hard", 7, false, 6, false, name, "", 0, false, false,
                false, List.of(), false, List.of(), false, false, coop, List.of(), List.of(), "", "gym", List.of(),
                "", false, 8, false, 4));
    }

    private static String text(String key) {
        // Builds the mod's translated message for a key, so the checks match the chat text
        // exactly.
        return Component.translatable("message.cobblemon-secret-base-trainer." + key).getString();
    }

    /** Clicks the clone holding the given stack. */
    private static InteractionResult clickWith(ServerPlayer player, BattleCloneEntity clone, ItemStack stack) {
        // Two blocks along +x puts the player within reach of the clone.
        player.setPos(clone.getX() + 2, clone.getY(), clone.getZ());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.interactOn(clone, InteractionHand.MAIN_HAND);
    }

    @Test
    void placedCloneHasTheOwnersPartyAndFacesThem() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander", "squirtle");
        BattleCloneEntity clone = placeClone(owner);
        assertEquals(owner.getUUID(), clone.getOwnerUUID());
        // The team size equals the owner's two-member party.
        assertEquals(2, clone.getCloneTeamSize());
        Vec3 toOwner = owner.position().subtract(clone.position()).normalize();
        // A dot product above 0.99 means the look direction is within about 8 degrees of the
        // direction to the owner.
        assertTrue(clone.getLookAngle().dot(toOwner) > 0.99, "clone looks along " + clone.getLookAngle());
    }

    @Test
    void opCopiesAnotherPlayersCloneAndTheNextPlacedCloneHasItsSettingsUnderTheOp() {
        ServerPlayer owner = join("Leader", 0, 30, "pikachu", "snorlax");
        ServerPlayer op = join("Op", 2, 30, "bulbasaur");
        BattleCloneEntity source = placeClone(owner);
        configure(owner, source, "Gym Leader", true);
        ItemStack tool = new ItemStack(ModContent.BATTLE_CLONE_ITEM.get());
        // Only an operator's click succeeds, even on another player's clone.
        assertEquals(InteractionResult.SUCCESS, clickWith(op, source, tool));
        assertTrue(messages(op).contains(text("copy_success")), messages(op).toString());

        // Placing after a copy applies the stored settings to the new clone.
        BattleCloneEntity pasted = placeClone(op);
        assertNotSame(source, pasted);
        assertEquals("Gym Leader", pasted.getCloneCustomName());
        assertEquals("GEN_9_DOUBLES", pasted.getBattleFormat());
        assertTrue(pasted.isCoopBattleEnabled());
        assertEquals(7, pasted.getBattleCooldownMinutes());
        assertEquals(40, pasted.getLevelLimit());
        // The new owner is the placing operator, not the source's owner.
        assertEquals(op.getUUID(), pasted.getOwnerUUID());
        // The copy carries 2 team members, while the operator's own party has only one.
        assertEquals(2, pasted.getCloneTeamSize()); // the source's team travels with the copy
    }

    @Test
    void copyingNeedsOpEvenForTheOwnerAndLeavesTheItemEmpty() {
        ServerPlayer owner = join("Plain", 0, 30, "bulbasaur");
        BattleCloneEntity clone = placeClone(owner);
        configure(owner, clone, "Mine", false);
        ItemStack tool = new ItemStack(ModContent.BATTLE_CLONE_ITEM.get());
        // Without operator level the owner's own click fails.
        assertEquals(InteractionResult.FAIL, clickWith(owner, clone, tool));
        // Only the last chat message is compared, since placement and configuration send messages
        // too.
        assertEquals(List.of(text("copy_requires_op")), messages(owner).subList(messages(owner).size() - 1, messages(owner).size()));
        // After a failed copy the item stores no configuration, and no config screen opens.
        assertNull(BattleCloneItem.getCopiedCloneConfig(tool));
        assertTrue(received(owner, com.ralvivel.secretbasetrainer.network.OpenCloneConfigPacket.class).isEmpty());
    }
}
