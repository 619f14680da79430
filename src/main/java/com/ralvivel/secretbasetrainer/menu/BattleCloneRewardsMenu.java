/*
 * Builds the menu used to edit a clone's reward items. The server constructor binds the slots to
 * the clone's live container. The client constructor reads the clone's entity id from the open
 * buffer, looks the entity up in the client level and uses an empty local container. All
 * constructors lead to one private constructor that adds the reward slots before the player slots,
 * and quickMoveStack depends on that slot order. Closing the menu on the server flags the clone's
 * chunk for saving and rewrites the clone's config file.
 */
package com.ralvivel.secretbasetrainer.menu;

import com.ralvivel.secretbasetrainer.config.BattleCloneConfigFileManager;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.registry.ModContent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The clone's reward inventory: slot 0 holds the guaranteed reward, slots 1–9 the bonus pool.
 * Below them are the player's 27 inventory slots and 9 hotbar slots (menu slots 10–45).
 */
public class BattleCloneRewardsMenu extends AbstractContainerMenu {

    public static final int REWARD_SLOT_COUNT = 10;
    private static final int PLAYER_SLOTS_START = REWARD_SLOT_COUNT;
    /**
     * The end is exclusive: 10 + 36 = 46, one past the last hotbar slot at index 45.
     */
    private static final int PLAYER_SLOTS_END = PLAYER_SLOTS_START + 36;
    /**
     * The limit is compared with distanceToSqr, so 8 blocks means a squared distance of 64.
     */
    private static final double MAX_DISTANCE = 8.0;

    private final SimpleContainer rewardInventory;
    private final BattleCloneEntity clone;
    private final int cloneEntityId;

    /** Server side: the live reward inventory of the clone. */
    public BattleCloneRewardsMenu(int containerId, Inventory playerInventory, SimpleContainer rewardInventory,
                                  BattleCloneEntity clone) {
        // A null clone is stored with id -1, and stillValid is then always false.
        this(containerId, playerInventory, rewardInventory, clone, clone != null ? clone.getId() : -1);
    }

    /** Client side: the slots start empty and are filled by menu sync; the buffer holds the entity id. */
    public BattleCloneRewardsMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData) {
        // Exactly one int is read, so the opening side must write the entity id as a single int.
        this(containerId, playerInventory, new SimpleContainer(REWARD_SLOT_COUNT), extraData.readInt());
    }

    private BattleCloneRewardsMenu(int containerId, Inventory playerInventory, SimpleContainer rewardInventory,
                                   int cloneEntityId) {
        // findClone returns null when the entity is not loaded in the client level, so getClone
        // may return null on the client.
        this(containerId, playerInventory, rewardInventory, findClone(playerInventory, cloneEntityId), cloneEntityId);
    }

    private BattleCloneRewardsMenu(int containerId, Inventory playerInventory, SimpleContainer rewardInventory,
                                   BattleCloneEntity clone, int cloneEntityId) {
        super(ModContent.BATTLE_CLONE_REWARDS_MENU.get(), containerId);
        this.rewardInventory = rewardInventory;
        this.clone = clone;
        this.cloneEntityId = cloneEntityId;

        // Guaranteed reward centred above a row of nine bonus slots.
        addSlot(new Slot(rewardInventory, 0, 80, 18));
        for (int i = 1; i < REWARD_SLOT_COUNT; i++) {
            addSlot(new Slot(rewardInventory, i, 8 + (i - 1) * 18, 44));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9–35 are the main grid, so menu slots 10–36 map to inventory
                // 9–35 and the hotbar added next fills menu slots 37–45.
                addSlot(new Slot(playerInventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
    }

    private static BattleCloneEntity findClone(Inventory playerInventory, int entityId) {
        Entity entity = playerInventory.player.level().getEntity(entityId);
        return entity instanceof BattleCloneEntity battleClone ? battleClone : null;
    }

    public BattleCloneEntity getClone() {
        return clone;
    }

    public int getCloneEntityId() {
        return cloneEntityId;
    }

    /** Shift-click: reward slots go to the player's inventory, player slots into the rewards. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // An out-of-range index from the client returns nothing instead of throwing.
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < REWARD_SLOT_COUNT) {
            // Reward items fill the player slots from the end, starting with the last hotbar slot.
            if (!moveItemStackTo(stack, PLAYER_SLOTS_START, PLAYER_SLOTS_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, REWARD_SLOT_COUNT, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved ends the shift-click, while returning the copy tells
        // the caller that some items moved.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        return original;
    }

    /** Open only while the clone exists and the player stays within 8 blocks of it. */
    @Override
    public boolean stillValid(Player player) {
        return clone != null && clone.isAlive() && !clone.isRemoved()
                && player.distanceToSqr(clone) <= MAX_DISTANCE * MAX_DISTANCE;
    }

    /** The clone's rewards are part of its saved state and config file, so both are refreshed. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only the server copy of a live clone is saved; on the client the clone's level is not a
        // ServerLevel.
        if (clone != null && clone.level() instanceof ServerLevel serverLevel && !clone.isRemoved()) {
            // Flagging the chunk makes the level save the clone, with its new items, at its next
            // save.
            serverLevel.getChunkAt(clone.blockPosition()).setUnsaved(true);
            // This runs on every close, even with no changes; the manager then skips the write if
            // the text is unchanged and the file still exists.
            BattleCloneConfigFileManager.onCloneUpdated(clone);
        }
    }
}
