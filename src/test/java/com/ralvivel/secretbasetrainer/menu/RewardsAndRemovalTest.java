/*
 * Tests for a clone's reward inventory, removal, owner battles and permission checks, all driven
 * by packets from players at different operator levels. Rewards live in the clone's inventory, are
 * edited through BattleCloneRewardsMenu, and drop as item entities when the owner removes the
 * clone, which also deletes its saved SNBT file. Strangers cannot open, remove or battle, and only
 * operators may set reward commands.
 */
package com.ralvivel.secretbasetrainer.menu;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.ralvivel.secretbasetrainer.config.BattleCloneConfigFileManager;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.OpenRewardsPacket;
import com.ralvivel.secretbasetrainer.network.OwnerBattlePacket;
import com.ralvivel.secretbasetrainer.network.RemoveClonePacket;
import com.ralvivel.secretbasetrainer.network.UpdateRewardCommandPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RewardsAndRemovalTest {
    private static void configure(ServerPlayer owner, BattleCloneEntity clone) {
        send(owner, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, false,
                false, false, false, false, "", 100, "medium", 0, false, 6, false, "", "", 0, false, false, false,
                List.of(), false, List.of(), false, false, false, List.of(), List.of(), "", "", List.of(), "", false,
                8, false, 4));
    }

    private static Path file(BattleCloneEntity clone) {
        // Each clone's saved file is named by its UUID inside the clones directory.
        return BattleCloneConfigFileManager.getClonesDirectory().resolve(clone.getUUID() + ".snbt");
    }

    @Test
    void ownerFillsTheRewardsMenuThenRemovingTheCloneDropsThem() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        send(owner, new OpenRewardsPacket(clone.getId()));
        BattleCloneRewardsMenu menu = assertInstanceOf(BattleCloneRewardsMenu.class, owner.containerMenu);
        assertSame(clone, menu.getClone());
        owner.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        // Index 37 is 10 menu slots plus the 27 main-inventory slots, which makes it hotbar slot
        // 0.
        menu.quickMoveStack(owner, 10 + 27); // hotbar slot 0 into the rewards
        assertEquals(5, clone.getRewardInventory().getItem(0).getCount());
        owner.closeContainer();
        // Once the menu is closed, the clone's file exists on disk.
        assertTrue(Files.exists(file(clone)));

        send(owner, new RemoveClonePacket(clone.getId()));
        assertTrue(clone.isRemoved());
        assertTrue(messages(owner).contains("Battle Clone removed! Reward items dropped."));
        // Item entities within 2 blocks of the clone's box are the rewards it dropped.
        List<ItemStack> drops = owner.serverLevel().getEntitiesOfClass(ItemEntity.class,
                clone.getBoundingBox().inflate(2)).stream().map(ItemEntity::getItem).toList();
        assertEquals(List.of("5 " + Items.DIAMOND), drops.stream().map(d -> d.getCount() + " " + d.getItem()).toList());
        // Removal also deletes the saved file.
        assertFalse(Files.exists(file(clone)));
    }

    @Test
    void ownerBattleStartsOnlyForAConfiguredCloneAndItsOwner() {
        ServerPlayer owner = join("Owner", 0, 30, "pikachu");
        ServerPlayer stranger = join("Stranger", 0, 30, "bulbasaur");
        BattleCloneEntity clone = placeClone(owner);
        // Before any battle type is configured, the owner battle is refused with a prompt.
        send(owner, new OwnerBattlePacket(clone.getId()));
        assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(owner));
        assertTrue(messages(owner).contains("§eFirst select Single Battle, Double Battle, or Triple Battle!"));

        configure(owner, clone);
        send(stranger, new OwnerBattlePacket(clone.getId()));
        assertNull(BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(stranger));
        // After configuration a stranger is still refused.
        assertTrue(messages(stranger).contains("You don't have permission to start battle on this Battle Clone!"));

        send(owner, new OwnerBattlePacket(clone.getId()));
        PokemonBattle battle = BattleRegistry.INSTANCE.getBattleByParticipatingPlayer(owner);
        assertNotNull(battle);
        // The clone records the id of the battle it is in.
        assertEquals(battle.getBattleId(), clone.getCurrentBattleId());
    }

    @Test
    void strangersCannotOpenEditOrRemoveAndRewardCommandsNeedOp() {
        ServerPlayer owner = join("Owner", 0, 30, "squirtle");
        ServerPlayer stranger = join("Stranger", 0, 30, "bulbasaur");
        BattleCloneEntity clone = placeClone(owner);
        clone.getRewardInventory().setItem(3, new ItemStack(Items.EMERALD, 2));
        AbstractContainerMenu before = stranger.containerMenu;
        send(stranger, new OpenRewardsPacket(clone.getId()));
        // The stranger's menu stays the same, so no rewards screen opened.
        assertSame(before, stranger.containerMenu);
        send(stranger, new RemoveClonePacket(clone.getId()));
        assertFalse(clone.isRemoved());
        // A refused removal leaves the rewards in place.
        assertEquals(2, clone.getRewardInventory().getItem(3).getCount());

        send(owner, new UpdateRewardCommandPacket(clone.getId(), "give {player} diamond", true, "say lost"));
        // Owning the clone is not enough; setting reward commands requires operator level 2.
        assertTrue(messages(owner).contains("§cYou need operator level 2 to set reward commands."));
        assertEquals("", clone.getRewardWinCommand());

        ServerPlayer op = join("Op", 2, 30);
        // The operator's win command is trimmed, and the 600-character loss command is cut to 512.
        send(op, new UpdateRewardCommandPacket(clone.getId(), "  give {player} diamond  ", true, "x".repeat(600)));
        assertEquals("give {player} diamond", clone.getRewardWinCommand());
        assertTrue(clone.isRewardWinCommandOnePerPlayer());
        assertEquals(512, clone.getRewardLossCommand().length());
    }

    @Test
    void rewardsMenuMovesStacksBothWaysAndClosesWhenOutOfReach() {
        ServerPlayer owner = join("Owner", 0, 30, "snorlax");
        BattleCloneEntity clone = placeClone(owner);
        clone.getRewardInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        send(owner, new OpenRewardsPacket(clone.getId()));
        BattleCloneRewardsMenu menu = (BattleCloneRewardsMenu) owner.containerMenu;
        // Shift-moving reward slot 0 returns the 3 emeralds it moved, which leaves that slot
        // empty.
        assertEquals(3, menu.quickMoveStack(owner, 0).getCount());
        assertTrue(clone.getRewardInventory().getItem(0).isEmpty());
        // The stack lands in the last hotbar slot, index 8, so player slots fill from the end.
        assertEquals(3, owner.getInventory().getItem(8).getCount()); // last hotbar slot first
        // An empty reward slot moves nothing and returns an empty stack.
        assertTrue(menu.quickMoveStack(owner, 5).isEmpty());

        assertTrue(menu.stillValid(owner));
        owner.setPos(clone.getX() + 9, clone.getY(), clone.getZ());
        // Nine blocks away is out of reach, so the menu is no longer valid.
        assertFalse(menu.stillValid(owner));
        owner.setPos(clone.getX() + 1, clone.getY(), clone.getZ());
        clone.discard(); // e.g. removed by another admin while the menu is open
        // A removed clone also invalidates the menu, even within reach.
        assertFalse(menu.stillValid(owner));
    }
}
