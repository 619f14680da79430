package com.ralvivel.secretbasetrainer.entity;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueUtils;
import com.ralvivel.secretbasetrainer.progression.CloneLinkUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Placed trainer copy of a player. Most settings are kept twice, in a plain field and in synced
 * entity data, and a load writes the same value to both so they stay equal.
 */
public class BattleCloneEntity extends Entity {
    /**
     * defineId hands out IDs in declaration order, so inserting an accessor above others shifts
     * the IDs of every one after it.
     */
    private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> BATTLE_FORMAT = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> CONFIGURED = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> DISPLAY_NAME = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER_TEXTURE_VALUE = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER_TEXTURE_SIGNATURE = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> CLONE_YAW = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> LEVEL_50_FORCED = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_BAG_ITEMS = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_HELD_ITEMS = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> MONOTYPE = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_LEGENDARY = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> BATTLE_FORMAT_CUSTOM = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> LEVEL_LIMIT = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> AI_DIFFICULTY = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> WINS = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LOSSES = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BATTLE_COOLDOWN_MINUTES = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LINE_OF_SIGHT_BATTLE_ENABLED = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LINE_OF_SIGHT_BATTLE_RANGE = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> RANDOM_WALKING_ENABLED = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RANDOM_WALKING_RADIUS = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COOP_BATTLE_ENABLED = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> TEAM_SIZE_ENABLED = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> TEAM_SIZE_LIMIT = SynchedEntityData
        .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    /**
     * Filled only from the ClonedTeam tag on load. A Pokemon that fails to parse is skipped, so
     * positions here need not match the stored list.
     */
    private List<Pokemon> clonedTeam = new ArrayList<>();
    
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        UUID ownerUUID = null;
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
            // OWNER_UUID is only touched when the key exists, so a tag without it leaves the
            // previous owner in place.
            this.entityData.set(OWNER_UUID, Optional.of(ownerUUID));
        }
        if (tag.contains("OwnerName")) {
            String ownerName = tag.getString("OwnerName");
            this.entityData.set(OWNER_NAME, ownerName);
        }
        if (tag.contains("BattleFormat")) {
            this.entityData.set(BATTLE_FORMAT, tag.getString("BattleFormat"));
        }
        if (tag.contains("Configured")) {
            this.entityData.set(CONFIGURED, tag.getBoolean("Configured"));
        }
        if (tag.contains("Level50Forced")) {
            level50Forced = tag.getBoolean("Level50Forced");
            this.entityData.set(LEVEL_50_FORCED, level50Forced);
        }
        if (tag.contains("NoBagItems")) {
            noBagItems = tag.getBoolean("NoBagItems");
            this.entityData.set(NO_BAG_ITEMS, noBagItems);
        }
        if (tag.contains("NoHeldItems")) {
            noHeldItems = tag.getBoolean("NoHeldItems");
            this.entityData.set(NO_HELD_ITEMS, noHeldItems);
        }
        if (tag.contains("Monotype")) {
            monotype = tag.getBoolean("Monotype");
            this.entityData.set(MONOTYPE, monotype);
        }
        if (tag.contains("NoLegendary")) {
            noLegendary = tag.getBoolean("NoLegendary");
            this.entityData.set(NO_LEGENDARY, noLegendary);
        }
        if (tag.contains("BattleFormatCustom")) {
            battleFormatCustom = tag.getString("BattleFormatCustom");
            this.entityData.set(BATTLE_FORMAT_CUSTOM, battleFormatCustom);
        }
        if (tag.contains("LevelLimit")) {
            levelLimit = tag.getInt("LevelLimit");
            this.entityData.set(LEVEL_LIMIT, levelLimit);
        }
        if (tag.contains("AIDifficulty")) {
            aiDifficulty = tag.getString("AIDifficulty");
            this.entityData.set(AI_DIFFICULTY, aiDifficulty);
        }
        if (tag.contains("Wins")) {
            wins = tag.getInt("Wins");
            this.entityData.set(WINS, wins);
        }
        if (tag.contains("Losses")) {
            losses = tag.getInt("Losses");
            this.entityData.set(LOSSES, losses);
        }
        if (tag.contains("BattleCooldownMinutes")) {
            battleCooldownMinutes = tag.getInt("BattleCooldownMinutes");
            this.entityData.set(BATTLE_COOLDOWN_MINUTES, battleCooldownMinutes);
        }
        if (tag.contains("LineOfSightBattleEnabled")) {
            lineOfSightBattleEnabled = tag.getBoolean("LineOfSightBattleEnabled");
            this.entityData.set(LINE_OF_SIGHT_BATTLE_ENABLED, lineOfSightBattleEnabled);
        }
        if (tag.contains("LineOfSightBattleRange")) {
            // Clamped to 1..32 on load, so a stored 0 becomes 1 and a stored 100 becomes 32.
            lineOfSightBattleRange = Math.max(1, Math.min(32, tag.getInt("LineOfSightBattleRange")));
            this.entityData.set(LINE_OF_SIGHT_BATTLE_RANGE, lineOfSightBattleRange);
        }
        if (tag.contains("RandomWalkingEnabled")) {
            randomWalkingEnabled = tag.getBoolean("RandomWalkingEnabled");
            this.entityData.set(RANDOM_WALKING_ENABLED, randomWalkingEnabled);
        }
        if (tag.contains("RandomWalkingRadius")) {
            // Same 1..32 clamp as the line-of-sight range.
            randomWalkingRadius = Math.max(1, Math.min(32, tag.getInt("RandomWalkingRadius")));
            this.entityData.set(RANDOM_WALKING_RADIUS, randomWalkingRadius);
        }
        // The anchor is taken only when all three coordinates are present. A partial set is
        // ignored as a whole.
        if (tag.contains("RandomWalkingAnchorX")
            && tag.contains("RandomWalkingAnchorY")
            && tag.contains("RandomWalkingAnchorZ")) {
            randomWalkingAnchorX = tag.getDouble("RandomWalkingAnchorX");
            randomWalkingAnchorY = tag.getDouble("RandomWalkingAnchorY");
            randomWalkingAnchorZ = tag.getDouble("RandomWalkingAnchorZ");
        }
        // This must stay after LineOfSightBattleEnabled is read, or the exclusion below would test
        // a value from before this load.
        if (tag.contains("CoopBattleEnabled")) {
            coopBattleEnabled = tag.getBoolean("CoopBattleEnabled");
            this.entityData.set(COOP_BATTLE_ENABLED, coopBattleEnabled);
            // Co-op battles and line-of-sight battles are mutually exclusive
            if (coopBattleEnabled && lineOfSightBattleEnabled) {
                lineOfSightBattleEnabled = false;
                this.entityData.set(LINE_OF_SIGHT_BATTLE_ENABLED, false);
            }
        }
        if (tag.contains("TeamSizeEnabled")) {
            teamSizeEnabled = tag.getBoolean("TeamSizeEnabled");
            this.entityData.set(TEAM_SIZE_ENABLED, teamSizeEnabled);
        }
        if (tag.contains("TeamSizeLimit")) {
            // Unlike the ranges above, this limit is stored as read, without clamping.
            teamSizeLimit = tag.getInt("TeamSizeLimit");
            this.entityData.set(TEAM_SIZE_LIMIT, teamSizeLimit);
        }
        if (tag.contains("RequireRewards")) {
            requireRewards = tag.getBoolean("RequireRewards");
            this.entityData.set(REQUIRE_REWARDS, requireRewards);
        }
        if (tag.contains("ForcedBattleLevel")) {
            int forcedLvl = tag.getInt("ForcedBattleLevel");
            // Kept only in synced data, with no matching field.
            this.entityData.set(FORCED_BATTLE_LEVEL, forcedLvl);
        }
        if (tag.contains("NoTera")) {
            noTera = tag.getBoolean("NoTera");
            this.entityData.set(NO_TERA, noTera);
        }
        if (tag.contains("NoDynamax")) {
            noDynamax = tag.getBoolean("NoDynamax");
            this.entityData.set(NO_DYNAMAX, noDynamax);
        }
        if (tag.contains("TeraSlotRestrictionEnabled")) {
            teraSlotRestrictionEnabled = tag.getBoolean("TeraSlotRestrictionEnabled");
            this.entityData.set(TERA_SLOT_RESTRICTION_ENABLED, teraSlotRestrictionEnabled);
        } else {
            teraSlotRestrictionEnabled = false;
            this.entityData.set(TERA_SLOT_RESTRICTION_ENABLED, false);
        }
        if (tag.contains("DynamaxSlotRestrictionEnabled")) {
            dynamaxSlotRestrictionEnabled = tag.getBoolean("DynamaxSlotRestrictionEnabled");
            this.entityData.set(DYNAMAX_SLOT_RESTRICTION_ENABLED, dynamaxSlotRestrictionEnabled);
        } else {
            dynamaxSlotRestrictionEnabled = false;
            this.entityData.set(DYNAMAX_SLOT_RESTRICTION_ENABLED, false);
        }
        if (tag.contains("AllowedTeraSlots")) {
            allowedTeraSlots.clear();
            allowedTeraSlots.addAll(decodeSlotSet(tag.getString("AllowedTeraSlots")));
            // Written back re-encoded from the decoded set, so the synced string matches the
            // parsed slots rather than the raw stored text.
            this.entityData.set(ALLOWED_TERA_SLOTS, encodeSlotSet(allowedTeraSlots));
        } else {
            allowedTeraSlots.clear();
            this.entityData.set(ALLOWED_TERA_SLOTS, "");
        }
        if (tag.contains("AllowedDynamaxSlots")) {
            allowedDynamaxSlots.clear();
            allowedDynamaxSlots.addAll(decodeSlotSet(tag.getString("AllowedDynamaxSlots")));
            this.entityData.set(ALLOWED_DYNAMAX_SLOTS, encodeSlotSet(allowedDynamaxSlots));
        } else {
            allowedDynamaxSlots.clear();
            this.entityData.set(ALLOWED_DYNAMAX_SLOTS, "");
        }
        if (tag.contains("InfiniteRewards")) {
            infiniteRewards = tag.getBoolean("InfiniteRewards");
            this.entityData.set(INFINITE_REWARDS, infiniteRewards);
        }
        if (tag.contains("RandomSavedTeamsOnChallenge")) {
            randomSavedTeamsOnChallenge = tag.getBoolean("RandomSavedTeamsOnChallenge");
            this.entityData.set(RANDOM_SAVED_TEAMS_ON_CHALLENGE, randomSavedTeamsOnChallenge);
        }
        if (tag.contains("BattleMusic")) {
            battleMusic = tag.getString("BattleMusic");
            this.entityData.set(BATTLE_MUSIC, battleMusic);
        }
        // Runs after the anchor and walking flags are read. CLONE_YAW still holds its pre-load
        // value here. A stored CloneYaw is applied again further down.
        ensureRandomWalkingAnchorInitialized();
        if (!randomWalkingEnabled) {
            resetRandomWalkingTarget();
            applyCloneYaw(this.entityData.get(CLONE_YAW));
        }
        // Read unconditionally, so an absent key still goes through normalizeLinkId and replaces
        // the current link ID.
        linkId = CloneLinkUtils.normalizeLinkId(tag.getString("LinkId"));
        this.entityData.set(LINK_ID, linkId);
        // Cleared before the key check, so a tag without the list ends with no requirements.
        // linkId must already be loaded because the normalizer receives it.
        requiredDefeatLinkIds.clear();
        if (tag.contains("RequiredDefeatLinkIds")) {
            ListTag requiredIdsTag = tag.getList("RequiredDefeatLinkIds", Tag.TAG_STRING);
            List<String> rawRequiredIds = new ArrayList<>();
            for (int i = 0; i < requiredIdsTag.size(); i++) {
                rawRequiredIds.add(requiredIdsTag.getString(i));
            }
            requiredDefeatLinkIds.addAll(CloneLinkUtils.normalizeRequiredDefeatIds(rawRequiredIds, linkId));
        }
        // Joined with the unit separator control character so IDs can hold ordinary punctuation.
        // Readers of the synced value must split on the same character.
        this.entityData.set(REQUIRED_DEFEAT_LINK_IDS, String.join("\u001f", requiredDefeatLinkIds));
        // An absent message is still passed through sanitizeLockMessage, so the stored value is
        // always its output.
        requiredDefeatsLockedMessage = CloneLinkUtils.sanitizeLockMessage(
            tag.contains("RequiredDefeatsLockedMessage") ? tag.getString("RequiredDefeatsLockedMessage") : "");
        this.entityData.set(REQUIRED_DEFEATS_LOCKED_MESSAGE, requiredDefeatsLockedMessage);
        if (tag.contains("RewardWinCommand")) {
            // Commands are sanitized on load as well, not only when set.
            rewardWinCommand = sanitizeRewardCommand(tag.getString("RewardWinCommand"));
            this.entityData.set(REWARD_WIN_COMMAND, rewardWinCommand);
        } else {
            rewardWinCommand = "";
            this.entityData.set(REWARD_WIN_COMMAND, "");
        }
        if (tag.contains("RewardLossCommand")) {
            rewardLossCommand = sanitizeRewardCommand(tag.getString("RewardLossCommand"));
            this.entityData.set(REWARD_LOSS_COMMAND, rewardLossCommand);
        } else {
            rewardLossCommand = "";
            this.entityData.set(REWARD_LOSS_COMMAND, "");
        }
        if (tag.contains("RewardWinCommandOnePerPlayer")) {
            rewardWinCommandOnePerPlayer = tag.getBoolean("RewardWinCommandOnePerPlayer");
        } else {
            rewardWinCommandOnePerPlayer = false;
        }
        // Synced whether or not the key was present, so a missing key also syncs false.
        this.entityData.set(REWARD_WIN_COMMAND_ONE_PER_PLAYER, rewardWinCommandOnePerPlayer);
        // The set is cleared only when the key exists. Blank entries and strings that do not parse
        // as a UUID are dropped without logging.
        if (tag.contains("RewardWinCommandAwardedPlayerUUIDs")) {
            rewardWinCommandAwardedPlayers.clear();
            ListTag awardedTag = tag.getList("RewardWinCommandAwardedPlayerUUIDs", Tag.TAG_STRING);
            for (int i = 0; i < awardedTag.size(); i++) {
                String raw = awardedTag.getString(i);
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                try {
                    rewardWinCommandAwardedPlayers.add(UUID.fromString(raw));
                } catch (Exception ignored) {
                }
            }
        }
        if (tag.contains("StartBattleAfterDialogue")) {
            startBattleAfterDialogue = tag.getBoolean("StartBattleAfterDialogue");
            this.entityData.set(START_BATTLE_AFTER_DIALOGUE, startBattleAfterDialogue);
        } else {
            startBattleAfterDialogue = false;
            this.entityData.set(START_BATTLE_AFTER_DIALOGUE, false);
        }
        if (tag.contains("VictoryDialogueOnWin")) {
            victoryDialogueOnWin = tag.getBoolean("VictoryDialogueOnWin");
        } else {
            victoryDialogueOnWin = false;
        }
        this.entityData.set(VICTORY_DIALOGUE_ON_WIN, victoryDialogueOnWin);
        if (tag.contains("VictoryDialogueStartLine")) {
            // Forced to at least 1 here, then clamped again below once the dialogue entry count is
            // known. For example, a stored 0 becomes 1.
            victoryDialogueStartLine = Math.max(1, tag.getInt("VictoryDialogueStartLine"));
        } else {
            victoryDialogueStartLine = 1;
        }
        if (tag.contains("LineOfSightVictoryDialogueOnWin")) {
            lineOfSightVictoryDialogueOnWin = tag.getBoolean("LineOfSightVictoryDialogueOnWin");
        } else {
            lineOfSightVictoryDialogueOnWin = false;
        }
        this.entityData.set(LINE_OF_SIGHT_VICTORY_DIALOGUE_ON_WIN, lineOfSightVictoryDialogueOnWin);
        if (tag.contains("LineOfSightVictoryDialogueStartLine")) {
            lineOfSightVictoryDialogueStartLine = Math.max(1, tag.getInt("LineOfSightVictoryDialogueStartLine"));
        } else {
            lineOfSightVictoryDialogueStartLine = 1;
        }
        if (tag.contains("DialogueConfigJson")) {
            String dialogueJson = tag.getString("DialogueConfigJson");
            dialogueEntries.clear();
            dialogueEntries.addAll(CloneDialogueUtils.fromJson(dialogueJson));
            // Synced from the parsed entries re-serialized, so the client never receives stored
            // JSON that fromJson rejected or altered.
            this.entityData.set(DIALOGUE_CONFIG_JSON, CloneDialogueUtils.toJson(dialogueEntries));
        } else {
            dialogueEntries.clear();
            // An empty JSON array, matching what toJson yields for no entries.
            this.entityData.set(DIALOGUE_CONFIG_JSON, "[]");
        }
        if (tag.contains("LineOfSightDialogueConfigJson")) {
            String dialogueJson = tag.getString("LineOfSightDialogueConfigJson");
            lineOfSightDialogueEntries.clear();
            lineOfSightDialogueEntries.addAll(CloneDialogueUtils.fromJson(dialogueJson));
            this.entityData.set(LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON, CloneDialogueUtils.toJson(lineOfSightDialogueEntries));
        } else {
            lineOfSightDialogueEntries.clear();
            this.entityData.set(LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON, "[]");
        }
        // Must follow the dialogue loads above, since the clamp uses the entry counts.
        victoryDialogueStartLine = clampVictoryDialogueStartLine(victoryDialogueStartLine, dialogueEntries.size());
        this.entityData.set(VICTORY_DIALOGUE_START_LINE, victoryDialogueStartLine);
        lineOfSightVictoryDialogueStartLine =
            clampVictoryDialogueStartLine(lineOfSightVictoryDialogueStartLine, lineOfSightDialogueEntries.size());
        this.entityData.set(LINE_OF_SIGHT_VICTORY_DIALOGUE_START_LINE, lineOfSightVictoryDialogueStartLine);
        // Keys that are not UUIDs are skipped. A player whose list holds only blank strings gets
        // no entry at all.
        if (tag.contains("DialogueOncePerPlayerSeen")) {
            oncePerPlayerDialogueSeenKeys.clear();
            CompoundTag seenByPlayerTag = tag.getCompound("DialogueOncePerPlayerSeen");
            for (String playerKey : seenByPlayerTag.getAllKeys()) {
                UUID playerId;
                try {
                    playerId = UUID.fromString(playerKey);
                } catch (Exception ignored) {
                    continue;
                }
                ListTag seenKeysTag = seenByPlayerTag.getList(playerKey, Tag.TAG_STRING);
                Set<String> seenKeys = new HashSet<>();
                for (int i = 0; i < seenKeysTag.size(); i++) {
                    String seenKey = seenKeysTag.getString(i);
                    if (seenKey != null && !seenKey.isBlank()) {
                        seenKeys.add(seenKey);
                    }
                }
                if (!seenKeys.isEmpty()) {
                    oncePerPlayerDialogueSeenKeys.put(playerId, seenKeys);
                }
            }
        }
        // Runs even when the seen-keys tag is absent, so existing entries are pruned on every
        // load.
        pruneOncePerPlayerDialogueSeenKeys();
        if (tag.contains("CloneCustomName")) {
            this.entityData.set(CUSTOM_NAME, tag.getString("CloneCustomName"));
        }
        // The legacy CustomNameStr key is used only when CloneCustomName is missing. The newer key
        // wins when both exist.
        if (!tag.contains("CloneCustomName") && tag.contains("CustomNameStr")) {
            this.entityData.set(CUSTOM_NAME, tag.getString("CustomNameStr"));
        }
        if (tag.contains("SelectedSkin")) {
            this.entityData.set(SELECTED_SKIN, tag.getString("SelectedSkin"));
        }
        if (tag.contains("RewardItem")) {
            rewardItem = ItemStack.parseOptional(this.level().registryAccess(), tag.getCompound("RewardItem"));
        }
        if (tag.contains("RewardInventory")) {
            ListTag rewardList = tag.getList("RewardInventory", Tag.TAG_COMPOUND);
            // At most the first 10 list entries are read, and only slots 0..9 are filled. getByte
            // is signed, so a slot byte above 127 reads as negative and is rejected. Entries
            // without a Slot key are skipped.
            for (int i = 0; i < rewardList.size() && i < 10; i++) {
                CompoundTag itemTag = rewardList.getCompound(i);
                if (itemTag.contains("Slot")) {
                    int slot = itemTag.getByte("Slot");
                    if (slot >= 0 && slot < 10) {
                        // Slots not named in the list keep whatever item they held before the
                        // load.
                        rewardInventory.setItem(slot, ItemStack.parseOptional(this.level().registryAccess(), itemTag));
                    }
                }
            }
        }
        if (tag.contains("BattleCooldowns")) {
            CompoundTag cooldownsTag = tag.getCompound("BattleCooldowns");
            battleCooldowns.clear();
            for (String key : cooldownsTag.getAllKeys()) {
                // Only IllegalArgumentException is caught, which is what UUID.fromString throws
                // for a malformed key.
                try {
                    UUID uuid = UUID.fromString(key);
                    long timestamp = cooldownsTag.getLong(key);
                    battleCooldowns.put(uuid, timestamp);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (tag.contains("DefeatedPlayers")) {
            ListTag playersTag = tag.getList("DefeatedPlayers", Tag.TAG_STRING);
            defeatedPlayers.clear();
            for (int i = 0; i < playersTag.size(); i++) {
                // Kept as raw strings with no parsing, unlike DefeatedPlayerUUIDs below.
                defeatedPlayers.add(playersTag.getString(i));
            }
        }
        if (tag.contains("DefeatedPlayerUUIDs")) {
            ListTag uuidsTag = tag.getList("DefeatedPlayerUUIDs", Tag.TAG_STRING);
            defeatedPlayerUuids.clear();
            for (int i = 0; i < uuidsTag.size(); i++) {
                String raw = uuidsTag.getString(i);
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                try {
                    defeatedPlayerUuids.add(UUID.fromString(raw));
                } catch (Exception ignored) {
                }
            }
        }
        if (tag.contains("SavedTeamPool")) {
            ListTag teamPoolTag = tag.getList("SavedTeamPool", Tag.TAG_COMPOUND);
            savedTeamPoolJson.clear();
            savedTeamPoolNames.clear();
            
            for (int i = 0; i < teamPoolTag.size(); i++) {
                CompoundTag teamTag = teamPoolTag.getCompound(i);
                ListTag jsonListTag = teamTag.getList("PokemonJson", Tag.TAG_STRING);
                
                List<String> teamJson = new ArrayList<>();
                for (int j = 0; j < jsonListTag.size(); j++) {
                    teamJson.add(jsonListTag.getString(j));
                }
                
                // Teams with no Pokemon JSON are dropped.
                if (!teamJson.isEmpty()) {
                    savedTeamPoolJson.add(teamJson);
                    // The default name uses the stored index, not the kept count. If the second
                    // stored team is empty, the kept teams are named "Team 1" and "Team 3".
                    String teamName = teamTag.contains("Name") ? teamTag.getString("Name") : ("Team " + (i + 1));
                    savedTeamPoolNames.add(teamName);
                }
            }
            // Synced only when the pool key exists. Without it, the previous synced names stay.
            this.entityData.set(RANDOM_SAVED_TEAM_POOL_NAMES, String.join("\u001f", savedTeamPoolNames));
            
        }
        if (tag.contains("TeamSize")) {
            teamSize = tag.getInt("TeamSize");
            // Slot selections are pruned against the new team size here and again after the cloned
            // team loads.
            pruneGimmickSlotSelections();
        }
        if (tag.contains("DisplayName")) {
            this.entityData.set(DISPLAY_NAME, tag.getString("DisplayName"));
        }
        if (tag.contains("OwnerTextureValue")) {
            this.entityData.set(OWNER_TEXTURE_VALUE, tag.getString("OwnerTextureValue"));
            
        }
        if (tag.contains("OwnerTextureSignature")) {
            this.entityData.set(OWNER_TEXTURE_SIGNATURE, tag.getString("OwnerTextureSignature"));
            
        }
        if (tag.contains("CloneYaw")) {
            float yaw = tag.getFloat("CloneYaw");
            this.entityData.set(CLONE_YAW, yaw);
            // Applied to the entity's rotation as well as synced, so it takes effect even when
            // random walking is enabled.
            applyCloneYaw(yaw);
        }
        if (tag.contains("ClonedTeam")) {
            ListTag pokemonListTag = tag.getList("ClonedTeam", Tag.TAG_COMPOUND);
            clonedTeam.clear();
            for (int i = 0; i < pokemonListTag.size(); i++) {
                CompoundTag pokemonTag = pokemonListTag.getCompound(i);
                if (pokemonTag.contains("PokemonJSON")) {
                    String jsonString = pokemonTag.getString("PokemonJSON");
                    try {
                        JsonObject jsonObj = JsonParser.parseString(jsonString).getAsJsonObject();
                        // Parsing needs the level's registry access, so the entity must already
                        // belong to a level when this runs.
                        Pokemon pokemon = Pokemon.Companion.loadFromJSON(level().registryAccess(), jsonObj);
                        if (pokemon != null) {
                            clonedTeam.add(pokemon);
                        } else {
                            // The logged index is the stored position. With earlier failures it
                            // differs from the Pokemon's place in clonedTeam.
                            CobblemonSecretBaseTrainer.LOGGER
                                .error("loadFromJSON returned null for Pokemon at index {}", i);
                        }
                    } catch (Exception e) {
                        CobblemonSecretBaseTrainer.LOGGER
                            .error("Failed to load Pokemon from JSON at index {}: {}", i, e.getMessage());
                    }
                } else {
                    CobblemonSecretBaseTrainer.LOGGER.warn("Pokemon at index {} has no PokemonJSON data", i);
                }
            }
            // createTrainer runs only when at least one Pokemon loaded. An empty or fully failed
            // list leaves it uncalled.
            if (!clonedTeam.isEmpty()) {
                pruneGimmickSlotSelections();
                createTrainer();
            }
        }
    }
}
