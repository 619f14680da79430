package com.ralvivel.secretbasetrainer.entity;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.google.gson.JsonObject;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.config.BattleCloneConfigFileManager;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueEntry;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueUtils;
import com.ralvivel.secretbasetrainer.progression.CloneLinkUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stationary trainer entity that battles players with a stored cloned team. Its settings live in
 * entity data and fields, are persisted by addAdditionalSaveData, and are mirrored to a config
 * file through BattleCloneConfigFileManager.
 */
public class BattleCloneEntity extends Entity {
    
    // Entity data accessors
    private static final EntityDataAccessor<String> BATTLE_FORMAT = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    /**
     * Synced values that the client also needs: configured state, owner skin texture, facing yaw,
     * display name and skin choice.
     */
    private static final EntityDataAccessor<Boolean> CONFIGURED = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> OWNER_TEXTURE_VALUE = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER_TEXTURE_SIGNATURE = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> CLONE_YAW = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> CUSTOM_NAME = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SELECTED_SKIN = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);

    
    // Cloned team data
    private List<Pokemon> clonedTeam = new ArrayList<>();
    /**
     * Ten slots, matching the fixed 0..9 loop that saves the rewards.
     */
    private SimpleContainer rewardInventory = new SimpleContainer(10);
    private ItemStack rewardItem = ItemStack.EMPTY;
    private Map<UUID, Long> battleCooldowns = new HashMap<>();
    private int battleCooldownMinutes = 0;
    private boolean lineOfSightBattleEnabled = false;
    /**
     * Used as blocks; clamped to 1..32 when the line-of-sight scan runs.
     */
    private int lineOfSightBattleRange = 6;
    private boolean randomWalkingEnabled = false;
    private int randomWalkingRadius = 4;
    /**
     * NaN marks an anchor that has not been set yet.
     */
    private double randomWalkingAnchorX = Double.NaN;
    private double randomWalkingAnchorY = Double.NaN;
    private double randomWalkingAnchorZ = Double.NaN;
    private boolean coopBattleEnabled = false;
    /**
     * Player UUID to the game time before which that player is not re-checked by the line-of-sight
     * scan. Expired entries are pruned at the start of each scan.
     */
    private final Map<UUID, Long> lineOfSightRetryTicks = new HashMap<>();
    private TrainerNPC trainer;
    private boolean level50Forced = false; // Store if level 50 is forced
    private boolean noBagItems = false; // Store if bag items are restricted
    private boolean noHeldItems = false; // Store if held items are banned
    private boolean monotype = false; // Store if monotype is enforced
    private boolean noLegendary = false; // Store if legendaries are banned
    private int teamSize = 0;
    private boolean teamSizeEnabled = false;
    private int teamSizeLimit = 6;
    private boolean requireRewards = false;
    private boolean noTera = false; // Store if tera is restricted
    private boolean noDynamax = false; // Store if dynamax is restricted
    private boolean teraSlotRestrictionEnabled = false;
    private boolean dynamaxSlotRestrictionEnabled = false;
    private final Set<Integer> allowedTeraSlots = new HashSet<>();
    private final Set<Integer> allowedDynamaxSlots = new HashSet<>();
    private boolean infiniteRewards = false;
    private boolean randomSavedTeamsOnChallenge = false;
    private String battleMusic = "";
    private String rewardWinCommand = "";
    private String rewardLossCommand = "";
    private boolean rewardWinCommandOnePerPlayer = false;
    private final Set<UUID> rewardWinCommandAwardedPlayers = new HashSet<>();
    private boolean startBattleAfterDialogue = false;
    private boolean victoryDialogueOnWin = false;
    private int victoryDialogueStartLine = 1;
    private boolean lineOfSightVictoryDialogueOnWin = false;
    private int lineOfSightVictoryDialogueStartLine = 1;
    private String linkId = "";
    private final List<String> requiredDefeatLinkIds = new ArrayList<>();
    private String requiredDefeatsLockedMessage = "";
    private String battleFormatCustom = "Custom Rules"; // Store custom format name
    private int levelLimit = 50;
    private String aiDifficulty = "Medium";
    private int wins = 0;
    private int losses = 0;
    private UUID currentBattleId = null;
    private List<String> defeatedPlayers = new ArrayList<>();
    private final Set<UUID> defeatedPlayerUuids = new HashSet<>();
    /**
     * Parallel to savedTeamPoolNames by index; each team is a list of Pokémon JSON strings.
     */
    private final List<List<String>> savedTeamPoolJson = new ArrayList<>();
    private final List<String> savedTeamPoolNames = new ArrayList<>();
    private final List<CloneDialogueEntry> dialogueEntries = new ArrayList<>();
    private final List<CloneDialogueEntry> lineOfSightDialogueEntries = new ArrayList<>();
    /**
     * Players with an entry here are mid-dialogue and are ignored by the line-of-sight scan.
     */
    private final Map<UUID, Integer> activeDialogueSteps = new HashMap<>();
    private final Map<UUID, Set<String>> oncePerPlayerDialogueSeenKeys = new HashMap<>();
    private boolean cloneConfigFileRegistered = false;
    private int randomWalkingResumeCooldownTicks = 0;
    /**
     * Lets the entity be destroyed without also deleting its config file.
     */
    private boolean suppressConfigFileRemoval = false;

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        UUID ownerUUID = getOwnerUUID();
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        String ownerName = getOwnerName();
        if (ownerName != null && !ownerName.isEmpty()) {
            tag.putString("OwnerName", ownerName);
        }
        tag.putString("BattleFormat", entityData.get(BATTLE_FORMAT));
        tag.putBoolean("Configured", entityData.get(CONFIGURED));
        tag.putBoolean("Level50Forced", level50Forced);
        tag.putBoolean("NoBagItems", noBagItems);
        tag.putBoolean("NoHeldItems", noHeldItems);
        tag.putBoolean("Monotype", monotype);
        tag.putBoolean("NoLegendary", noLegendary);
        tag.putString("BattleFormatCustom", battleFormatCustom);
        tag.putInt("LevelLimit", levelLimit);
        tag.putString("AIDifficulty", aiDifficulty);
        tag.putInt("Wins", wins);
        tag.putInt("Losses", losses);
        tag.putInt("BattleCooldownMinutes", battleCooldownMinutes);
        tag.putBoolean("LineOfSightBattleEnabled", lineOfSightBattleEnabled);
        tag.putInt("LineOfSightBattleRange", lineOfSightBattleRange);
        // Must run before the three anchor writes below, because those fields start as NaN.
        ensureRandomWalkingAnchorInitialized();
        tag.putBoolean("RandomWalkingEnabled", randomWalkingEnabled);
        tag.putInt("RandomWalkingRadius", randomWalkingRadius);
        tag.putDouble("RandomWalkingAnchorX", randomWalkingAnchorX);
        tag.putDouble("RandomWalkingAnchorY", randomWalkingAnchorY);
        tag.putDouble("RandomWalkingAnchorZ", randomWalkingAnchorZ);
        tag.putBoolean("CoopBattleEnabled", coopBattleEnabled);
        tag.putBoolean("TeamSizeEnabled", teamSizeEnabled);
        tag.putInt("TeamSizeLimit", teamSizeLimit);
        tag.putBoolean("RequireRewards", requireRewards);
        // Written from getForcedBattleLevel() rather than a field, so the value reflects whatever
        // that method derives at save time.
        tag.putInt("ForcedBattleLevel", getForcedBattleLevel());
        tag.putBoolean("NoTera", noTera);
        tag.putBoolean("NoDynamax", noDynamax);
        tag.putBoolean("TeraSlotRestrictionEnabled", teraSlotRestrictionEnabled);
        tag.putBoolean("DynamaxSlotRestrictionEnabled", dynamaxSlotRestrictionEnabled);
        tag.putString("AllowedTeraSlots", encodeSlotSet(allowedTeraSlots));
        tag.putString("AllowedDynamaxSlots", encodeSlotSet(allowedDynamaxSlots));
        tag.putBoolean("InfiniteRewards", infiniteRewards);
        tag.putBoolean("RandomSavedTeamsOnChallenge", randomSavedTeamsOnChallenge);
        tag.putString("BattleMusic", battleMusic);
        tag.putString("LinkId", CloneLinkUtils.normalizeLinkId(linkId));
        ListTag requiredDefeatIdsTag = new ListTag();
        // Ids are normalized against this clone's own linkId before writing, so the saved list may
        // differ from the in-memory one.
        for (String requiredId : CloneLinkUtils.normalizeRequiredDefeatIds(requiredDefeatLinkIds, linkId)) {
            requiredDefeatIdsTag.add(StringTag.valueOf(requiredId));
        }
        tag.put("RequiredDefeatLinkIds", requiredDefeatIdsTag);
        // Left out entirely when blank, so a missing key means no custom message.
        if (requiredDefeatsLockedMessage != null && !requiredDefeatsLockedMessage.isBlank()) {
            tag.putString("RequiredDefeatsLockedMessage", CloneLinkUtils.sanitizeLockMessage(requiredDefeatsLockedMessage));
        }
        tag.putString("RewardWinCommand", rewardWinCommand);
        tag.putString("RewardLossCommand", rewardLossCommand);
        tag.putBoolean("RewardWinCommandOnePerPlayer", rewardWinCommandOnePerPlayer);
        ListTag rewardCommandAwardedTag = new ListTag();
        for (UUID uuid : rewardWinCommandAwardedPlayers) {
            rewardCommandAwardedTag.add(StringTag.valueOf(uuid.toString()));
        }
        tag.put("RewardWinCommandAwardedPlayerUUIDs", rewardCommandAwardedTag);
        tag.putBoolean("StartBattleAfterDialogue", startBattleAfterDialogue);
        tag.putBoolean("VictoryDialogueOnWin", victoryDialogueOnWin);
        tag.putInt("VictoryDialogueStartLine", victoryDialogueStartLine);
        tag.putBoolean("LineOfSightVictoryDialogueOnWin", lineOfSightVictoryDialogueOnWin);
        tag.putInt("LineOfSightVictoryDialogueStartLine", lineOfSightVictoryDialogueStartLine);
        tag.putString("DialogueConfigJson", CloneDialogueUtils.toJson(dialogueEntries));
        tag.putString("LineOfSightDialogueConfigJson", CloneDialogueUtils.toJson(lineOfSightDialogueEntries));

        // Players whose set is empty, or holds only blank keys, get no entry at all.
        CompoundTag oncePerPlayerSeenTag = new CompoundTag();
        for (Map.Entry<UUID, Set<String>> entry : oncePerPlayerDialogueSeenKeys.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            ListTag seenKeys = new ListTag();
            for (String seenKey : entry.getValue()) {
                if (seenKey == null || seenKey.isBlank()) {
                    continue;
                }
                seenKeys.add(StringTag.valueOf(seenKey));
            }
            if (!seenKeys.isEmpty()) {
                oncePerPlayerSeenTag.put(entry.getKey().toString(), seenKeys);
            }
        }
        tag.put("DialogueOncePerPlayerSeen", oncePerPlayerSeenTag);

        String customName = entityData.get(CUSTOM_NAME);
        if (customName != null && !customName.isEmpty()) {
            tag.putString("CloneCustomName", customName);
        }
        String selectedSkin = entityData.get(SELECTED_SKIN);
        if (selectedSkin != null && !selectedSkin.isEmpty()) {
            tag.putString("SelectedSkin", selectedSkin);
        }
        
        if (!rewardItem.isEmpty()) {
            // Item encoding needs the level's registry access, as does the Pokémon JSON below.
            tag.put("RewardItem", rewardItem.save(level().registryAccess()));
        }

        ListTag rewardList = new ListTag();
        // Only non-empty slots are written, each tagged with its slot byte so gaps survive a
        // reload.
        for (int i = 0; i < 10; i++) {
            ItemStack stack = rewardInventory.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = (CompoundTag) stack.save(level().registryAccess());
                itemTag.putByte("Slot", (byte) i);
                rewardList.add(itemTag);
            }
        }
        if (!rewardList.isEmpty()) {
            tag.put("RewardInventory", rewardList);
        }
        
        // Save battle cooldowns
        CompoundTag cooldownsTag = new CompoundTag();
        for (Map.Entry<UUID, Long> entry : battleCooldowns.entrySet()) {
            cooldownsTag.putLong(entry.getKey().toString(), entry.getValue());
        }
        tag.put("BattleCooldowns", cooldownsTag);
        
        // Save defeated players list
        ListTag playersTag = new ListTag();
        for (String playerName : defeatedPlayers) {
            playersTag.add(StringTag.valueOf(playerName));
        }
        tag.put("DefeatedPlayers", playersTag);
        ListTag defeatedUuidsTag = new ListTag();
        for (UUID uuid : defeatedPlayerUuids) {
            defeatedUuidsTag.add(StringTag.valueOf(uuid.toString()));
        }
        tag.put("DefeatedPlayerUUIDs", defeatedUuidsTag);
        // Save saved team pool
        ListTag savedTeamsTag = new ListTag();
        // Empty teams are skipped, but the name is looked up with the same index t, so names stay
        // paired with their teams. A team past the end of the names list is saved without "Name".
        for (int t = 0; t < savedTeamPoolJson.size(); t++) {
            List<String> teamJson = savedTeamPoolJson.get(t);
            if (teamJson == null || teamJson.isEmpty()) continue;
            CompoundTag teamTag = new CompoundTag();
            if (t < savedTeamPoolNames.size()) teamTag.putString("Name", savedTeamPoolNames.get(t));
            ListTag jsonListTag = new ListTag();
            for (String json : teamJson) {
                jsonListTag.add(StringTag.valueOf(json));
            }
            teamTag.put("PokemonJson", jsonListTag);
            savedTeamsTag.add(teamTag);
        }
        if (!savedTeamsTag.isEmpty()) {
            tag.put("SavedTeamPool", savedTeamsTag);
        }
        
        // Save team size setting
        tag.putInt("TeamSize", teamSize);

        // Save trainer display name
        tag.putString("DisplayName", getCloneDisplayName());

        // Save cached player skin values
        String textureValue = entityData.get(OWNER_TEXTURE_VALUE);
        if (textureValue != null && !textureValue.isBlank()) {
            tag.putString("OwnerTextureValue", textureValue);
        }
        String textureSig = entityData.get(OWNER_TEXTURE_SIGNATURE);
        if (textureSig != null && !textureSig.isBlank()) {
            tag.putString("OwnerTextureSignature", textureSig);
        }

        tag.putFloat("CloneYaw", entityData.get(CLONE_YAW));
        
        // Save cloned Pokemon data as JSON
        if (!clonedTeam.isEmpty() && level() != null) {
            ListTag pokemonListTag = new ListTag();
            for (int i = 0; i < clonedTeam.size(); i++) {
                Pokemon pokemon = clonedTeam.get(i);
                CompoundTag pokemonTag = new CompoundTag();
                // Convert Pokemon to JSON
                JsonObject jsonObject = new JsonObject();
                jsonObject = pokemon.saveToJSON(level().registryAccess(), jsonObject);
                String jsonString = jsonObject.toString();
                pokemonTag.putString("PokemonJSON", jsonString);
                pokemonListTag.add(pokemonTag);
            }
            tag.put("ClonedTeam", pokemonListTag);
        }
    }
    
    @Override
    public void tick() {
        super.tick();

        // Re-applies the synced yaw every tick so the clone keeps a fixed facing. Non-finite
        // values are ignored, and any failure here is swallowed so the rest of the tick still
        // runs.
        try {
            float yaw = entityData.get(CLONE_YAW);
            if (Float.isFinite(yaw)) {
                setYRot(yaw);
                setYHeadRot(yaw);
                setYBodyRot(yaw);
                yRotO = yaw;
            }
        } catch (Throwable ignored) {}

        if (!level().isClientSide) {
            // Retry caching the owner's skin every 100 ticks during the first 200 ticks
            if (tickCount <= 200 && tickCount % 100 == 0) {
                String skinVal = entityData.get(OWNER_TEXTURE_VALUE);
                if (skinVal == null || skinVal.isBlank()) {
                    UUID ownerUUID = getOwnerUUID();
                    if (ownerUUID != null && level() instanceof ServerLevel sl) {
                        ServerPlayer op = sl.getServer().getPlayerList().getPlayer(ownerUUID);
                        if (op != null) cacheOwnerTextureProperty(op);
                    }
                }
            }
        }

        if (level().isClientSide) {
            return;
        }

        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The flag is not saved, so this runs once on the first server tick of every loaded
        // instance, including after each reload.
        if (!cloneConfigFileRegistered) {
            BattleCloneConfigFileManager.applyStoredConfigIfPresent(this);
            BattleCloneConfigFileManager.onCloneUpdated(this);
            cloneConfigFileRegistered = true;
        }

        if (randomWalkingResumeCooldownTicks > 0) {
            randomWalkingResumeCooldownTicks--;
        }

        // Switching to a walking clone ends this tick, so neither victory dialogue nor the
        // line-of-sight scan runs for this entity afterwards.
        if (randomWalkingEnabled && entityData.get(CONFIGURED) && randomWalkingResumeCooldownTicks <= 0 && !hasActiveBattleNow()) {
            convertToWalkingClone(serverLevel);
            return;
        }

        tickPendingVictoryDialogueQueue(serverLevel);
        tryStartLineOfSightBattle(serverLevel);
    }

    private void tryStartLineOfSightBattle(ServerLevel serverLevel) {
        if (!lineOfSightBattleEnabled || !entityData.get(CONFIGURED) || trainer == null || clonedTeam.isEmpty()) {
            return;
        }

        // Clears a battle id that the registry no longer knows, so a finished battle does not
        // block new challenges.
        if (currentBattleId != null) {
            PokemonBattle activeBattle = 
                Cobblemon.INSTANCE.getBattleRegistry().getBattle(currentBattleId);
            if (activeBattle != null) {
                return;
            }
            currentBattleId = null;
        }

        // For example, a range of 6 gives rangeSqr 36 and a sight line up to 6 blocks ahead. A
        // range of 0 is treated as 1, and 50 as 32.
        int range = Math.max(1, Math.min(32, lineOfSightBattleRange));
        double rangeSqr = range * range;
        long now = serverLevel.getGameTime();
        lineOfSightRetryTicks.entrySet().removeIf(entry -> entry.getValue() <= now);

        UUID ownerUuid = getOwnerUUID();
        Vec3 clonePos = position();
        Vec3 forward = getCloneForward();
        // Horizontal perpendicular to forward. For forward (0,0,1), right is (1,0,0).
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x);

        for (ServerPlayer player : serverLevel.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }
            if (ownerUuid != null && ownerUuid.equals(player.getUUID())) {
                continue;
            }
            if (hasPlayerDefeatedClone(player.getUUID())) {
                continue;
            }
            if (activeDialogueSteps.containsKey(player.getUUID())) {
                continue;
            }
            if (lineOfSightRetryTicks.containsKey(player.getUUID())) {
                continue;
            }

            Vec3 toPlayer = player.position().subtract(clonePos);
            Vec3 horizontal = new Vec3(toPlayer.x, 0.0, toPlayer.z);
            // Skips a player standing almost exactly on the clone (within 0.01 blocks) as well as
            // anyone outside the radius.
            if (horizontal.lengthSqr() <= 0.0001 || horizontal.lengthSqr() > rangeSqr) {
                continue;
            }

            double forwardDistance = horizontal.dot(forward);
            // The player must be in front of the clone, at most `range` blocks along its facing.
            if (forwardDistance <= 0.0 || forwardDistance > range) {
                continue;
            }

            double lateralOffset = Math.abs(horizontal.dot(right));
            // Together with the forward check, this makes a corridor 1.6 blocks wide in front of
            // the clone rather than a cone.
            if (lateralOffset > 0.8) {
                continue;
            }

            if (!hasClearLineOfSightTo(player)) {
                continue;
            }

            // Set before the checks, so a player who gets through is not re-engaged for 40 ticks.
            // A player blocked by link requirements waits 100 ticks instead.
            lineOfSightRetryTicks.put(player.getUUID(), now + 40L);
            if (!canPlayerStartLinkedBattle(player, true)) {
                lineOfSightRetryTicks.put(player.getUUID(), now + 100L);
                continue;
            }

            // Line-of-sight dialogue takes priority over normal dialogue, which takes priority
            // over a direct battle. Each of these returns, so at most one player is engaged per
            // tick.
            if (!lineOfSightDialogueEntries.isEmpty()) {
                startDialogueForPlayer(player, true, true, false, false, 0,
                        getPostWinExcludedStep(true));
                return;
            }

            if (hasConfiguredDialogues()) {
                startDialogueForPlayer(player, true, false, false, false, 0,
                        getPostWinExcludedStep(false));
                return;
            }

            String format = entityData.get(BATTLE_FORMAT);
            if (format != null && !format.isBlank()) {
                startBattle(player, format, true);
                // If the battle did not start, the scan moves on to the next player.
                if (currentBattleId != null) {
                    return;
                }
            }
        }
    }

    /**
     * Yaw 0 faces +Z (0,0,1); yaw 90 faces (-1,0,0).
     */
    private Vec3 getCloneForward() {
        float yaw = entityData.get(CLONE_YAW);
        double yawRadians = Math.toRadians(yaw);
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
        if (forward.lengthSqr() <= 0.0001) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return forward.normalize();
    }

    private boolean hasClearLineOfSightTo(ServerPlayer player) {
        // Ray from 1.5 blocks above the clone's feet to the player's eyes. Only block colliders
        // count, fluids are ignored, and MISS means nothing solid lies in between.
        Vec3 start = position().add(0.0, 1.5, 0.0);
        Vec3 end = player.position().add(0.0, player.getEyeHeight(), 0.0);
        HitResult hitResult = level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        return hitResult.getType() == HitResult.Type.MISS;
    }

    @Override
    public void remove(RemovalReason reason) {
        // The config file is deleted only on destroying removals on the server, not on unloads,
        // and not when suppression is set.
        if (level() != null && !level().isClientSide && reason.shouldDestroy() && !suppressConfigFileRemoval) {
            BattleCloneConfigFileManager.onCloneRemoved(this);
        }
        super.remove(reason);
        // The registry entry is dropped for every removal reason, after the superclass has removed
        // the entity.
        CobblemonSecretBaseTrainer.unregisterBattleClone(getBattleName());
    }

    @Override
    public boolean isPickable() {
        // Pickable so players can target and interact with the clone.
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return true;
    }

    /**
     * Holds a level per Pokémon UUID. The constructor keeps the given map reference as is.
     */
    private static final class ForcedLevelState {
        private final Map<UUID, Integer> cloneLevelsByPokemon;

        private ForcedLevelState(Map<UUID, Integer> cloneLevelsByPokemon) {
            this.cloneLevelsByPokemon = cloneLevelsByPokemon;
        }
    }

}
