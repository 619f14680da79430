package com.ralvivel.secretbasetrainer.entity;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerBag;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.util.Text;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.config.ServerConfig;
import com.ralvivel.secretbasetrainer.item.BattleCloneItem;
import com.ralvivel.secretbasetrainer.network.OpenCloneConfigPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Stationary entity that battles players with a snapshot of its owner's party through a
 * TrainerNPC; its settings live in synced entity data so the client can render and configure it.
 */
public class BattleCloneEntity extends Entity {
    // Data synchronized between server and client
    private static final EntityDataAccessor<String> OWNER_NAME = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> BATTLE_FORMAT = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> CONFIGURED = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> DISPLAY_NAME = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER_TEXTURE_VALUE = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER_TEXTURE_SIGNATURE = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> CLONE_YAW = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> LEVEL_50_FORCED = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_BAG_ITEMS = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_HELD_ITEMS = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> MONOTYPE = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_LEGENDARY = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> BATTLE_FORMAT_CUSTOM = 
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> LEVEL_LIMIT =
        SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> AI_DIFFICULTY =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> WINS =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LOSSES =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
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
    private static final EntityDataAccessor<String> ALLOWED_TERA_SLOTS =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> ALLOWED_DYNAMAX_SLOTS =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);

    private List<Pokemon> clonedTeam = new ArrayList<>();
    private TrainerNPC trainer;
    private int teamSize = 0;
    private final Set<Integer> allowedTeraSlots = new HashSet<>();
    private final Set<Integer> allowedDynamaxSlots = new HashSet<>();

    /**
     * Slot numbers are 1-based. Drops Tera and Dynamax slot picks that no longer exist, e.g.
     * teamSize 3 turns {1, 4} into {1}. An empty team still keeps slot 1 because maxSlot is at
     * least 1.
     */
    private void pruneGimmickSlotSelections() {
        int maxSlot = Math.max(1, teamSize);
        allowedTeraSlots.removeIf(slot -> slot == null || slot < 1 || slot > maxSlot);
        allowedDynamaxSlots.removeIf(slot -> slot == null || slot < 1 || slot > maxSlot);
        // Writes the pruned sets back to the synced strings so the client sees the same selection
        // as the server.
        entityData.set(ALLOWED_TERA_SLOTS, encodeSlotSet(allowedTeraSlots));
        entityData.set(ALLOWED_DYNAMAX_SLOTS, encodeSlotSet(allowedDynamaxSlots));
    }

    /**
     * Maps each cloned Pokemon's UUID to its 1-based slot, the same numbering the Tera and Dynamax
     * slot sets use. Null entries and null UUIDs are skipped, but later entries keep their list
     * position, so slots never shift.
     */
    private Map<UUID, Integer> buildClonePokemonSlotMap() {
        Map<UUID, Integer> slotMap = new HashMap<>();
        for (int i = 0; i < clonedTeam.size(); i++) {
            Pokemon pokemon = clonedTeam.get(i);
            if (pokemon == null) {
                continue;
            }
            UUID pokemonUuid = pokemon.getUuid();
            if (pokemonUuid != null) {
                slotMap.put(pokemonUuid, i + 1);
            }
        }
        return slotMap;
    }

    /**
     * Returns null when no skin texture is cached, so callers must handle a missing profile. A
     * missing owner UUID or name is replaced so the profile can still be built. Any failure also
     * yields null rather than an exception.
     */
    public GameProfile buildCachedOwnerProfile() {
        String value = getOwnerTextureValue();
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            UUID id = getOwnerUUID();
            String name = getOwnerName();
            GameProfile profile = new GameProfile(id != null ? id : new UUID(0L, 0L), name != null ? name : "");
            String sig = getOwnerTextureSignature();
            // Blank signatures fall back to an unsigned texture property.
            if (sig != null && !sig.isBlank()) {
                profile.getProperties().put("textures", new Property("textures", value, sig));
            } else {
                profile.getProperties().put("textures", new Property("textures", value));
            }
            return profile;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Sets body, head and previous yaw together; if yRotO were left alone the renderer would
     * interpolate from the old angle and the clone would visibly turn.
     */
    private void applyCloneYaw(float yaw) {
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
        this.yRotO = yaw;
    }

    /**
     * Every accessor declared above needs a default here, or reading it fails. These defaults hold
     * until saved data is read.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_NAME, "");
        builder.define(BATTLE_FORMAT, "");
        builder.define(CONFIGURED, false);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(DISPLAY_NAME, "Battle Clone");
        builder.define(OWNER_TEXTURE_VALUE, "");
        builder.define(OWNER_TEXTURE_SIGNATURE, "");
        builder.define(CLONE_YAW, 0.0f);
        builder.define(LEVEL_50_FORCED, false);
        builder.define(NO_BAG_ITEMS, false);
        builder.define(NO_HELD_ITEMS, false);
        builder.define(MONOTYPE, false);
        builder.define(NO_LEGENDARY, false);
        builder.define(BATTLE_FORMAT_CUSTOM, "Custom Rules");
        builder.define(LEVEL_LIMIT, 50);
        builder.define(AI_DIFFICULTY, "Medium");
        builder.define(WINS, 0);
        builder.define(LOSSES, 0);
        builder.define(BATTLE_COOLDOWN_MINUTES, 0);
        builder.define(LINE_OF_SIGHT_BATTLE_ENABLED, false);
        builder.define(LINE_OF_SIGHT_BATTLE_RANGE, 6);
        builder.define(RANDOM_WALKING_ENABLED, false);
        builder.define(RANDOM_WALKING_RADIUS, 4);
        builder.define(COOP_BATTLE_ENABLED, false);
        builder.define(TEAM_SIZE_ENABLED, false);
        builder.define(TEAM_SIZE_LIMIT, 6);
        builder.define(REQUIRE_REWARDS, false);
        builder.define(CUSTOM_NAME, "");
        builder.define(SELECTED_SKIN, "");
        builder.define(FORCED_BATTLE_LEVEL, 0);
        builder.define(NO_TERA, false);
        builder.define(NO_DYNAMAX, false);
        builder.define(TERA_SLOT_RESTRICTION_ENABLED, false);
        builder.define(DYNAMAX_SLOT_RESTRICTION_ENABLED, false);
        builder.define(ALLOWED_TERA_SLOTS, "");
        builder.define(ALLOWED_DYNAMAX_SLOTS, "");
        builder.define(INFINITE_REWARDS, false);
        builder.define(RANDOM_SAVED_TEAMS_ON_CHALLENGE, false);
        builder.define(RANDOM_SAVED_TEAM_POOL_NAMES, "");
        builder.define(BATTLE_MUSIC, "");
        builder.define(REWARD_WIN_COMMAND, "");
        builder.define(REWARD_LOSS_COMMAND, "");
        builder.define(REWARD_WIN_COMMAND_ONE_PER_PLAYER, false);
        builder.define(START_BATTLE_AFTER_DIALOGUE, false);
        builder.define(VICTORY_DIALOGUE_ON_WIN, false);
        builder.define(VICTORY_DIALOGUE_START_LINE, 1);
        builder.define(LINE_OF_SIGHT_VICTORY_DIALOGUE_ON_WIN, false);
        builder.define(LINE_OF_SIGHT_VICTORY_DIALOGUE_START_LINE, 1);
        builder.define(DIALOGUE_CONFIG_JSON, "[]");
        builder.define(LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON, "[]");
        builder.define(LINK_ID, "");
        builder.define(REQUIRED_DEFEAT_LINK_IDS, "");
        builder.define(REQUIRED_DEFEATS_LOCKED_MESSAGE, "");
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Fixed player-sized hitbox for every pose.
        return EntityDimensions.scalable(0.6F, 1.8F);
    }

    /**
     * Rebuilds the team from the player's current party at current levels. Each clone is healed so
     * the snapshot starts at full health whatever state the player's Pokemon were in.
     */
    private void clonePlayerTeam(ServerPlayer player) {
        // Get the player's party
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        
        // Clear existing team first
        clonedTeam.clear();
        teamSize = 0;
        
        // Clone each Pokemon at current levels
        MinecraftServer server = player.server;
        for (int i = 0; i < party.size(); i++) {
            Pokemon pokemon = party.get(i);
            if (pokemon != null) {
                Pokemon clonedPokemon = clonePokemonForBattle(pokemon, server);
                // A Pokemon that fails to clone is skipped, so teamSize counts only successful
                // clones and later Pokemon move up a slot.
                if (clonedPokemon == null) {
                    CobblemonSecretBaseTrainer.LOGGER.warn("Failed to clone party Pokemon for battle clone snapshot: {}", pokemon.getSpecies().getName());
                    continue;
                }
                clonedPokemon.heal();
                clonedTeam.add(clonedPokemon);
                teamSize++;
            }
        }
        // Must run after the team is rebuilt, since a smaller party can leave stale Tera or
        // Dynamax slots.
        pruneGimmickSlotSelections();
    }
    
    /**
     * Does nothing on the client or with an empty team; in that case the previous trainer field is
     * left as it was.
     */
    private void createTrainer() {
        if (!clonedTeam.isEmpty() && level() instanceof ServerLevel serverLevel) {
            Pokemon[] team = clonedTeam.toArray(new Pokemon[0]);
            TrainerBag bag = new TrainerBag(); // Empty bag
            
            // Create a hidden, inert dummy entity for the TrainerNPC constructor
            Zombie dummyEntity = new Zombie(EntityType.ZOMBIE, serverLevel);
            dummyEntity.setPos(position());
            dummyEntity.setInvulnerable(true);
            dummyEntity.setNoAi(true);
            dummyEntity.setSilent(true);
            dummyEntity.setInvisible(true);
            dummyEntity.setCustomName(Component.literal(getBattleName()));
            dummyEntity.setCustomNameVisible(false);
            
            // Create AI based on difficulty setting
            RCTBattleAI battleAI = createAIForDifficulty(aiDifficulty);
            
            // The battle name is used both as the trainer's name and as the key this clone is
            // registered under below.
            trainer = new TrainerNPC(Text.literal(getBattleName()), team, bag, battleAI, dummyEntity);

            // Register the clone under its battle name
            CobblemonSecretBaseTrainer.registerBattleClone(getBattleName(), this);
        }
    }
    
    /**
     * Matching is case-insensitive and any unrecognised name gets the medium settings. Going from
     * easy to extreme, every bias rises and the select margin shrinks.
     */
    private RCTBattleAI createAIForDifficulty(String difficulty) {
        RCTBattleAIConfig.Builder configBuilder = new RCTBattleAIConfig.Builder();
        
        switch (difficulty.toLowerCase()) {
            case "easy":
                configBuilder.withMoveBias(0.3)
                           .withStatusMoveBias(0.2)
                           .withSwitchBias(0.2)
                           .withItemBias(0.2)
                           .withMaxSelectMargin(0.3);
                break;
            case "hard":
                configBuilder.withMoveBias(0.9)
                           .withStatusMoveBias(0.8)
                           .withSwitchBias(0.8)
                           .withItemBias(0.9)
                           .withMaxSelectMargin(0.1);
                break;
            case "extreme":
                configBuilder.withMoveBias(1.0)
                           .withStatusMoveBias(1.0)
                           .withSwitchBias(1.0)
                           .withItemBias(1.0)
                           .withMaxSelectMargin(0.05);
                break;
            case "medium":
            default:
                configBuilder.withMoveBias(0.6)
                           .withStatusMoveBias(0.5)
                           .withSwitchBias(0.5)
                           .withItemBias(0.6)
                           .withMaxSelectMargin(0.2);
                break;
        }
        
        return new RCTBattleAI(configBuilder.build());
    }
    
    public InteractionResult interact(Player player, InteractionHand hand) {
        return this.handleInteraction(player, hand);
    }
    
    /**
     * Only the server acts. Order matters: the copy tool is checked first, then configuration
     * access, then the configured gate, then dialogue, then battle.
     */
    private InteractionResult handleInteraction(Player player, InteractionHand hand) {
        if (!level().isClientSide && player instanceof ServerPlayer serverPlayer) {
            ItemStack heldItem = player.getItemInHand(hand);
            UUID ownerUUID = this.getOwnerUUID();
            boolean isOwner = ownerUUID != null && ownerUUID.equals(player.getUUID());
            boolean canAdminConfigureOthers = ServerConfig.get().canAdminsEditOtherClones();

            if (heldItem.getItem() instanceof BattleCloneItem) {
                // Copying always needs permission level 2, even for the owner.
                if (!serverPlayer.hasPermissions(2)) {
                    serverPlayer.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.copy_requires_op"));
                    return InteractionResult.FAIL;
                }

                // If the copy is not allowed or the tag comes out empty, this falls through and
                // may open the config screen instead.
                if (isOwner || canAdminConfigureOthers) {
                    CompoundTag copiedConfig = createCopiedConfigurationTag();
                    if (!copiedConfig.isEmpty()) {
                        BattleCloneItem.setCopiedCloneConfig(heldItem, copiedConfig);
                        serverPlayer.getInventory().setChanged();
                        serverPlayer.inventoryMenu.broadcastChanges();
                        serverPlayer.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.copy_success"));
                        return InteractionResult.SUCCESS;
                    }
                }
            }
            
            // Owners may always configure. Others need both permission level 2 and the server
            // setting that lets admins edit other clones.
            boolean canConfigure = isOwner || (serverPlayer.hasPermissions(2) && canAdminConfigureOthers);
            if (canConfigure) {
                NetworkHelper.sendToClient(serverPlayer, new OpenCloneConfigPacket(this.getId()));
                return InteractionResult.SUCCESS;
            }
            
            // Players who cannot configure the clone can only interact once it is configured
            if (!((Boolean) entityData.get(CONFIGURED))) {
                player.sendSystemMessage(Component.literal("This Battle Clone hasn't been configured yet!"));
                return InteractionResult.FAIL;
            }

            // Configured dialogue takes precedence over starting a battle directly.
            if (this.hasConfiguredDialogues()) {
                startInteractionDialogueForPlayer(serverPlayer);
                return InteractionResult.SUCCESS;
            }

            if (this.isCoopBattleEnabled()) {
                queueOrStartCoopBattle(serverPlayer);
            } else {
                startConfiguredBattle(serverPlayer, true, false);
            }

            return InteractionResult.SUCCESS;
        }
        
        // The client reports success without acting; the server handles the interaction.
        return InteractionResult.SUCCESS;
    }
    
    @Override
    public Component getName() {
        return Component.literal(getCloneDisplayName());
    }
    
    @Override
    public boolean shouldShowName() {
        return true; // Always show the name
    }
    
    /**
     * Always false, so distance never removes the clone.
     */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false; // Prevent despawning
    }
    
    // ==========================================
    // Copy / paste clone configuration helpers
    // ==========================================

    private static void stripExcludedConfigurationKeys(CompoundTag tag, Set<String> excludedKeys) {
        // A null or empty tag is left untouched.
        if (tag == null || tag.isEmpty()) {
            return;
        }
        for (String excludedKey : excludedKeys) {
            tag.remove(excludedKey);
        }
    }

    private static void stripExcludedCopiedConfigurationKeys(CompoundTag tag) {
        stripExcludedConfigurationKeys(tag, COPIED_CONFIG_EXCLUDED_KEYS);
    }

    private static void stripExcludedConfigFileKeys(CompoundTag tag) {
        stripExcludedConfigurationKeys(tag, CONFIG_FILE_EXCLUDED_KEYS);
    }

    /**
     * Creates a copy of the clone's configuration tag for use with Battle Clone items.
     * Keys excluded from copied configurations are removed.
     */
    public CompoundTag createCopiedConfigurationTag() {
        CompoundTag tag = new CompoundTag();
        // Uses the same save path as persistence, so the copy holds every saved field except the
        // excluded keys.
        this.addAdditionalSaveData(tag);
        stripExcludedCopiedConfigurationKeys(tag);
        return tag;
    }

    /**
     * Applies a copied configuration tag onto the clone.
     * Keys excluded from copied configurations are ignored, then the display
     * name is refreshed.
     */
    public void applyCopiedConfiguration(CompoundTag copiedConfigTag) {
        if (copiedConfigTag == null || copiedConfigTag.isEmpty()) return;

        // Strips keys on a copy so the caller's tag, such as one stored on an item, is not
        // altered.
        CompoundTag sanitizedTag = copiedConfigTag.copy();
        stripExcludedCopiedConfigurationKeys(sanitizedTag);

        this.readAdditionalSaveData(sanitizedTag);
        // Runs after reading because the custom name or owner may have changed.
        refreshDisplayNameFromOwnerAndCustomName();
        // Flags the new settings for saving.
        markPersistentDataDirty();
    }

    /**
     * Creates a persistence tag intended for file storage.
     * Keys excluded from config files are removed.
     */
    public CompoundTag createPersistentConfigurationTagForFile() {
        // Same save path as createFullStateTag, minus the keys excluded from config files.
        CompoundTag tag = new CompoundTag();
        this.addAdditionalSaveData(tag);
        stripExcludedConfigFileKeys(tag);
        return tag;
    }

    /**
     * Creates a full persistence tag.
     * Unlike {@link #createPersistentConfigurationTagForFile()}, no keys are removed.
     */
    public CompoundTag createFullStateTag() {
        CompoundTag tag = new CompoundTag();
        this.addAdditionalSaveData(tag);
        return tag;
    }

    public void setRandomWalkingResumeCooldownTicks(int ticks) {
        // Negative values are clamped to zero.
        this.randomWalkingResumeCooldownTicks = Math.max(0, ticks);
    }

    public Vec3 getRandomWalkingAnchorPosition() {
        // The anchor is set up lazily, so it is initialised before being read.
        ensureRandomWalkingAnchorInitialized();
        return new Vec3(randomWalkingAnchorX, randomWalkingAnchorY, randomWalkingAnchorZ);
    }

    /**
     * Applies a previously saved configuration tag from a file to this clone and triggers persistence.
     */
    public void applyPersistentConfigurationTagFromFile(CompoundTag configTag) {
        // Mirrors applyCopiedConfiguration but strips the config-file exclusion set instead.
        if (configTag == null || configTag.isEmpty()) return;

        CompoundTag sanitizedTag = configTag.copy();
        stripExcludedConfigFileKeys(sanitizedTag);

        this.readAdditionalSaveData(sanitizedTag);
        refreshDisplayNameFromOwnerAndCustomName();
        markPersistentDataDirty();
    }

    /**
     * A non-blank custom name always wins; otherwise the name is derived from the owner name.
     */
    private void refreshDisplayNameFromOwnerAndCustomName() {
        String customName = entityData.get(CUSTOM_NAME);
        if (customName != null && !customName.isBlank()) {
            entityData.set(DISPLAY_NAME, customName);
            return;
        }

        String ownerName = getOwnerName();
        entityData.set(DISPLAY_NAME, ownerName + "'s Battle Clone");
    }

    /**
     * True when at least one dialogue entry exists; interaction then starts dialogue instead of a
     * battle.
     */
    public boolean hasConfiguredDialogues() {
        return !dialogueEntries.isEmpty();
    }

    /**
     * Queue a co-op battle request for the given player.
     * 
     * @param player The player requesting a co-op battle
     */
    public void queueOrStartCoopBattle(ServerPlayer player) {
        // Delegate to internal method
        handleCoopInteraction(player);
    }
}
