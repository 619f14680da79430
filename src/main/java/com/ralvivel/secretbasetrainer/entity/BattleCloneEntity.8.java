package com.ralvivel.secretbasetrainer.entity;
import com.ralvivel.secretbasetrainer.config.BattleCloneConfigFileManager;
import com.ralvivel.secretbasetrainer.progression.CloneLinkProgressSavedData;
import com.ralvivel.secretbasetrainer.progression.CloneLinkUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * Stationary battle clone that other players can challenge. Setters update both the plain field
 * and the synced entity data, then mark the entity for saving.
 */
public class BattleCloneEntity extends Entity {
    
    /**
     * Synced copies of the settings, readable on the client. The getters below read these copies,
     * not the private fields.
     */
    private static final EntityDataAccessor<Integer> BATTLE_COOLDOWN_MINUTES =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LINE_OF_SIGHT_BATTLE_ENABLED =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LINE_OF_SIGHT_BATTLE_RANGE =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> RANDOM_WALKING_ENABLED =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RANDOM_WALKING_RADIUS =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COOP_BATTLE_ENABLED =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> TEAM_SIZE_ENABLED =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> TEAM_SIZE_LIMIT =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> REQUIRE_REWARDS =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> REWARD_WIN_COMMAND =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> REWARD_LOSS_COMMAND =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> REWARD_WIN_COMMAND_ONE_PER_PLAYER =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    
    /**
     * Slot 0 is the guaranteed reward and slots 1 to 9 are the bonus pool.
     */
    private SimpleContainer rewardInventory = new SimpleContainer(10);
    private ItemStack rewardItem = ItemStack.EMPTY; // Custom reward item
    /**
     * Maps player UUID to the wall-clock millis when their cooldown ends. The map is kept only in
     * memory.
     */
    private Map<UUID, Long> battleCooldowns = new HashMap<>();
    private int battleCooldownMinutes = 0;
    private boolean lineOfSightBattleEnabled = false;
    private int lineOfSightBattleRange = 6;
    private boolean coopBattleEnabled = false;
    private int teamSize = 0;
    private boolean infiniteRewards = false;
    private String rewardWinCommand = "";
    private String rewardLossCommand = "";
    private boolean rewardWinCommandOnePerPlayer = false;
    private final Set<UUID> rewardWinCommandAwardedPlayers = new HashSet<>();
    private String linkId = "";
    
    private UUID currentBattleId = null;
    private final Map<UUID, Boolean> battleLineOfSightContextByBattleId = new HashMap<>();

    public boolean hasGuaranteedReward() {
        return !rewardInventory.getItem(0).isEmpty();
    }

    public boolean hasBonusRewards() {
        for (int i = 1; i < 10; i++) {
            if (!rewardInventory.getItem(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    // Custom reward item getters/setters
    public ItemStack getRewardItem() {
        // Returns a copy so callers cannot change the stored stack.
        return rewardItem.copy();
    }
    
    public void setRewardItem(ItemStack item) {
        this.rewardItem = item != null ? item.copy() : ItemStack.EMPTY;
        markPersistentDataDirty();
    }
    
    public boolean hasRewardItem() {
        return !rewardItem.isEmpty();
    }

    public int getBattleCooldownMinutes() {
        return this.entityData.get(BATTLE_COOLDOWN_MINUTES);
    }
    
    public boolean isLineOfSightBattleEnabled() {
        return this.entityData.get(LINE_OF_SIGHT_BATTLE_ENABLED);
    }
    
    public int getLineOfSightBattleRange() {
        return this.entityData.get(LINE_OF_SIGHT_BATTLE_RANGE);
    }

    public boolean isRandomWalkingEnabled() {
        return this.entityData.get(RANDOM_WALKING_ENABLED);
    }

    public int getRandomWalkingRadius() {
        return this.entityData.get(RANDOM_WALKING_RADIUS);
    }

    public boolean isTeamSizeEnabled() {
        return this.entityData.get(TEAM_SIZE_ENABLED);
    }

    public int getTeamSizeLimit() {
        return this.entityData.get(TEAM_SIZE_LIMIT);
    }

    public int getCloneTeamSize() {
        return this.teamSize;
    }
    
    public boolean isRequireRewards() {
        return this.entityData.get(REQUIRE_REWARDS);
    }
    
    public boolean hasAnyRewards() {
        for (int i = 0; i < 10; i++) {
            if (!rewardInventory.getItem(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Negative values are stored as 0, which turns cooldowns off.
     */
    public void setBattleCooldownMinutes(int minutes) {
        this.battleCooldownMinutes = Math.max(0, minutes);
        this.entityData.set(BATTLE_COOLDOWN_MINUTES, this.battleCooldownMinutes);
        markPersistentDataDirty();
    }
    
    /**
     * Co-op and line-of-sight battles are mutually exclusive, so enabling one turns the other off.
     */
    public void setCoopBattleEnabled(boolean enabled) {
        this.coopBattleEnabled = enabled;
        this.entityData.set(COOP_BATTLE_ENABLED, enabled);
        if (enabled && this.lineOfSightBattleEnabled) {
            this.lineOfSightBattleEnabled = false;
            this.entityData.set(LINE_OF_SIGHT_BATTLE_ENABLED, false);
        }
        markPersistentDataDirty();
    }
    
    public void setLineOfSightBattleEnabled(boolean enabled) {
        if (enabled && this.coopBattleEnabled) {
            this.coopBattleEnabled = false;
            this.entityData.set(COOP_BATTLE_ENABLED, false);
        }
        this.lineOfSightBattleEnabled = enabled;
        this.entityData.set(LINE_OF_SIGHT_BATTLE_ENABLED, enabled);
        markPersistentDataDirty();
    }
    
    public void setLineOfSightBattleRange(int range) {
        // Keeps the range within 1 to 32, e.g. 50 becomes 32 and 0 becomes 1.
        int clamped = Math.max(1, Math.min(32, range));
        this.lineOfSightBattleRange = clamped;
        this.entityData.set(LINE_OF_SIGHT_BATTLE_RANGE, this.lineOfSightBattleRange);
        markPersistentDataDirty();
    }
    
    public void setRewardWinCommand(String command) {
        String sanitized = sanitizeRewardCommand(command);
        // Compared after sanitising, so a change only in surrounding whitespace does not reset who
        // has been awarded.
        boolean changed = !sanitized.equals(this.rewardWinCommand);
        this.rewardWinCommand = sanitized;
        this.entityData.set(REWARD_WIN_COMMAND, sanitized);
        // A new win command clears the awarded set, so every player can receive the new command
        // once.
        if (changed) {
            this.rewardWinCommandAwardedPlayers.clear();
        }
        markPersistentDataDirty();
    }
    
    public void setRewardLossCommand(String command) {
        String sanitized = sanitizeRewardCommand(command);
        this.rewardLossCommand = sanitized;
        this.entityData.set(REWARD_LOSS_COMMAND, sanitized);
        markPersistentDataDirty();
    }
    
    public void setRewardWinCommandOnePerPlayer(boolean onePerPlayer) {
        // The awarded set is cleared only when switching from off to on, so one-per-player
        // tracking restarts from empty.
        if (onePerPlayer && !this.rewardWinCommandOnePerPlayer) {
            this.rewardWinCommandAwardedPlayers.clear();
        }
        this.rewardWinCommandOnePerPlayer = onePerPlayer;
        this.entityData.set(REWARD_WIN_COMMAND_ONE_PER_PLAYER, onePerPlayer);
        markPersistentDataDirty();
    }
    
    /**
     * Does nothing on the client. On the server it marks the chunk unsaved so the changed entity
     * is written out, then notifies the config file manager.
     */
    private void markPersistentDataDirty() {
        if (level() == null || level().isClientSide()) {
            return;
        }
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.getChunkAt(blockPosition()).setUnsaved(true);
        }
        BattleCloneConfigFileManager.onCloneUpdated(this);
    }

    /**
     * Null becomes "". Otherwise the text is trimmed and cut to at most 512 characters.
     */
    private String sanitizeRewardCommand(String command) {
        if (command == null) {
            return "";
        }
        String sanitized = command.trim();
        if (sanitized.length() > 512) {
            sanitized = sanitized.substring(0, 512);
        }
        return sanitized;
    }

    public void startCooldownForPlayer(UUID playerUUID) {
        if (battleCooldownMinutes <= 0) {
            return; // No cooldown
        }
        // The long literal keeps the multiplication out of int range, e.g. 60 minutes is 3,600,000
        // ms.
        long cooldownEnd = System.currentTimeMillis() + (battleCooldownMinutes * 60_000L);
        battleCooldowns.put(playerUUID, cooldownEnd);
    }

    public boolean isOnCooldown(UUID playerUUID) {
        // With cooldown off, stored end times are ignored rather than cleared.
        if (battleCooldownMinutes <= 0) {
            return false;
        }
        Long cooldownEnd = battleCooldowns.get(playerUUID);
        return cooldownEnd != null && System.currentTimeMillis() < cooldownEnd;
    }

    private void recordLinkedDefeat(ServerPlayer winner) {
        if (winner == null || winner.server == null) {
            return;
        }
        String normalizedLinkId = CloneLinkUtils.normalizeLinkId(linkId);
        // A blank normalised link id means the clone is unlinked and grants no progress.
        if (normalizedLinkId.isBlank()) {
            return;
        }
        CloneLinkProgressSavedData.get(winner.server).grant(winner.getUUID(), normalizedLinkId);
    }

    /**
     * If there are any winners, the losers list is ignored. A winning challenger counts as a loss
     * for the clone, and the reverse.
     */
    public void resolveBattleOutcome(List<ServerPlayer> winningPlayers, List<ServerPlayer> losingPlayers) {
        List<ServerPlayer> winners = sanitizeBattleOutcomePlayers(winningPlayers);
        List<ServerPlayer> losers = sanitizeBattleOutcomePlayers(losingPlayers);
        // Read before clearCurrentBattle, which may remove the entry for this battle.
        boolean useLineOfSightDialogue = currentBattleId != null
                && battleLineOfSightContextByBattleId.getOrDefault(currentBattleId, false);

        clearCurrentBattle();

        if (!winners.isEmpty()) {
            incrementLosses();
            for (ServerPlayer winner : winners) {
                grantBattleRewards(winner);
                executeRewardWinCommand(winner);
                startCooldownForPlayer(winner.getUUID());
                addDefeatedPlayer(winner.getUUID(), winner.getName().getString());
                recordLinkedDefeat(winner);
                scheduleVictoryDialogueForPlayer(winner, useLineOfSightDialogue);
            }
            return;
        }

        if (!losers.isEmpty()) {
            incrementWins();
            for (ServerPlayer loser : losers) {
                executeRewardLossCommand(loser);
                startCooldownForPlayer(loser.getUUID());
            }
        }
    }

    public void onChallengerWin(ServerPlayer winner) {
        resolveBattleOutcome(List.of(winner), List.of());
    }

    public void onChallengerLose(ServerPlayer loser) {
        resolveBattleOutcome(List.of(), List.of(loser));
    }

    /**
     * Drops nulls and duplicate UUIDs. Players keep their first-seen order, but a later instance
     * with the same UUID replaces the stored player.
     */
    private List<ServerPlayer> sanitizeBattleOutcomePlayers(List<ServerPlayer> players) {
        if (players == null || players.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<UUID, ServerPlayer> uniquePlayers = new LinkedHashMap<>();
        for (ServerPlayer player : players) {
            if (player != null) {
                uniquePlayers.put(player.getUUID(), player);
            }
        }
        return List.copyOf(uniquePlayers.values());
    }

    /**
     * Each winner gets one guaranteed item, one random bonus item and the custom reward item, each
     * only if present.
     */
    private void grantBattleRewards(ServerPlayer winner) {
        if (hasGuaranteedReward()) {
            ItemStack guaranteedStack = rewardInventory.getItem(0);
            ItemStack guaranteed = guaranteedStack.copy();
            // Hands out a single unit whatever the stack size.
            guaranteed.setCount(1);
            String itemName = guaranteed.getItem().getDescription().getString();

            // When the inventory is full, the item is dropped at the player's position instead.
            if (!winner.getInventory().add(guaranteed)) {
                winner.drop(guaranteed, false);
            }
            winner.sendSystemMessage(Component.literal("§aYou received: " + itemName + "!"));

            // Unless rewards are infinite, the slot loses one unit and is emptied when it reaches
            // zero.
            if (!infiniteRewards) {
                guaranteedStack.shrink(1);
                if (guaranteedStack.isEmpty()) {
                    rewardInventory.setItem(0, ItemStack.EMPTY);
                }
            }
        }

        if (hasBonusRewards()) {
            List<Integer> availableSlots = new ArrayList<>();
            for (int i = 1; i < 10; i++) {
                ItemStack stack = rewardInventory.getItem(i);
                if (!stack.isEmpty()) {
                    availableSlots.add(i);
                }
            }

            if (!availableSlots.isEmpty()) {
                // Each non-empty bonus slot has equal odds, whatever its stack size.
                int randomIndex = new Random().nextInt(availableSlots.size());
                int slotIndex = availableSlots.get(randomIndex);
                ItemStack bonusStack = rewardInventory.getItem(slotIndex);
                ItemStack bonus = bonusStack.copy();
                bonus.setCount(1);
                String itemName = bonus.getItem().getDescription().getString();

                if (!winner.getInventory().add(bonus)) {
                    winner.drop(bonus, false);
                }
                winner.sendSystemMessage(Component.literal("§6Bonus reward: " + itemName + "!"));

                if (!infiniteRewards) {
                    bonusStack.shrink(1);
                    if (bonusStack.isEmpty()) {
                        rewardInventory.setItem(slotIndex, ItemStack.EMPTY);
                    }
                }
            }
        }

        // The custom reward item is given as a full copy of its stack and is never used up.
        if (hasRewardItem() && !rewardItem.isEmpty() && !rewardItem.is(Blocks.AIR.asItem())) {
            ItemStack reward = getRewardItem();
            if (!winner.getInventory().add(reward)) {
                winner.drop(reward, false);
            }
            winner.sendSystemMessage(Component.literal("§aYou received: " + reward.getHoverName().getString() + "!"));
        }
    }

}
