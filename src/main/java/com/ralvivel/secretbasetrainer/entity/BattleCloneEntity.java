package com.ralvivel.secretbasetrainer.entity;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueEntry;
import com.ralvivel.secretbasetrainer.registry.ModContent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Stationary trainer entity built from a player's team. Most settings exist twice: as a synced
 * EntityDataAccessor that clients can read and as a plain server-side field.
 * SynchedEntityData.defineId hands out ids in declaration order for this class, so reordering,
 * inserting or removing an accessor changes every id after it, and client and server must run the
 * same declaration list.
 */
public class BattleCloneEntity extends Entity {

    // ===== EntityData Accessors =====
    private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> BATTLE_FORMAT = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Boolean> CONFIGURED = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Optional, because an entity created through the registry-type constructor has no owner until
     * one is set.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> DISPLAY_NAME = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);
    // Player skin texture sync
    private static final EntityDataAccessor<String> OWNER_TEXTURE_VALUE = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER_TEXTURE_SIGNATURE = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> CLONE_YAW = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.FLOAT);

    // Additional configuration data accessors
    private static final EntityDataAccessor<Boolean> LEVEL_50_FORCED = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_BAG_ITEMS = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_HELD_ITEMS = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> MONOTYPE = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_LEGENDARY = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> BATTLE_FORMAT_CUSTOM = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> LEVEL_LIMIT = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> AI_DIFFICULTY = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> WINS = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LOSSES = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BATTLE_COOLDOWN_MINUTES = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LINE_OF_SIGHT_BATTLE_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LINE_OF_SIGHT_BATTLE_RANGE = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> RANDOM_WALKING_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RANDOM_WALKING_RADIUS = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COOP_BATTLE_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> TEAM_SIZE_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> TEAM_SIZE_LIMIT = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> REQUIRE_REWARDS = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> CUSTOM_NAME = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SELECTED_SKIN = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    // Fixed Level Rule
    private static final EntityDataAccessor<Integer> FORCED_BATTLE_LEVEL = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);

    // Tera/Dynamax Rules
    private static final EntityDataAccessor<Boolean> NO_TERA = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> NO_DYNAMAX = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);

    // Tera/Dynamax slot restriction
    private static final EntityDataAccessor<Boolean> TERA_SLOT_RESTRICTION_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DYNAMAX_SLOT_RESTRICTION_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> ALLOWED_TERA_SLOTS = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> ALLOWED_DYNAMAX_SLOTS = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.STRING);

    // Infinite Rewards
    private static final EntityDataAccessor<Boolean> INFINITE_REWARDS = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);

    // Random selection of one saved team per challenge
    private static final EntityDataAccessor<Boolean> RANDOM_SAVED_TEAMS_ON_CHALLENGE = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> RANDOM_SAVED_TEAM_POOL_NAMES = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    // Battle music
    private static final EntityDataAccessor<String> BATTLE_MUSIC = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    private static final EntityDataAccessor<String> REWARD_WIN_COMMAND = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> REWARD_LOSS_COMMAND = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> REWARD_WIN_COMMAND_ONE_PER_PLAYER = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> START_BATTLE_AFTER_DIALOGUE = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> VICTORY_DIALOGUE_ON_WIN = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> VICTORY_DIALOGUE_START_LINE = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> LINE_OF_SIGHT_VICTORY_DIALOGUE_ON_WIN = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> LINE_OF_SIGHT_VICTORY_DIALOGUE_START_LINE = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<String> DIALOGUE_CONFIG_JSON = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<String> LINK_ID = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    private static final EntityDataAccessor<String> REQUIRED_DEFEAT_LINK_IDS = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    private static final EntityDataAccessor<String> REQUIRED_DEFEATS_LOCKED_MESSAGE = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    // Store team data for battle challenges
    private List<Pokemon> clonedTeam = new ArrayList<>();

    // Store collected rewards
    private SimpleContainer rewardInventory = new SimpleContainer(10); // Store up to 10 slots of items
    /**
     * EMPTY rather than null means "no reward item".
     */
    private ItemStack rewardItem = ItemStack.EMPTY; // Item to give as reward

    // Individual battle cooldowns per player
    private Map<UUID, Long> battleCooldowns = new HashMap<>();
    /**
     * Stored in minutes, while the per-player cooldown map holds long timestamps.
     */
    private int battleCooldownMinutes = 0; // in minutes

    private boolean lineOfSightBattleEnabled = false;
    private int lineOfSightBattleRange = 6;

    private boolean randomWalkingEnabled = false;
    private int randomWalkingRadius = 4;
    /**
     * NaN marks "no anchor yet". NaN is unequal to every value, itself included, so checks need
     * Double.isNaN rather than ==.
     */
    private double randomWalkingAnchorX = Double.NaN;
    private double randomWalkingAnchorY = Double.NaN;
    private double randomWalkingAnchorZ = Double.NaN;
    /**
     * Null means no current walk target.
     */
    private Vec3 randomWalkingTarget = null;
    private int randomWalkingTargetCooldown = 0;
    private boolean coopBattleEnabled = false;
    // Per-player retry ticks for line-of-sight triggers.
    private final java.util.Map<UUID, Long> lineOfSightRetryTicks = new java.util.HashMap<>();

    // Half-width of the line-of-sight detection box
    private static final double LINE_OF_SIGHT_HALF_WIDTH = 0.8;
    private static final int RANDOM_WALKING_MAX_RADIUS = 32;
    private static final int RANDOM_WALKING_MIN_IDLE_TICKS = 25;
    private static final int RANDOM_WALKING_IDLE_VARIANCE_TICKS = 35;
    private static final double RANDOM_WALKING_SPEED = 0.6;

    // Trainer used for battles
    private TrainerNPC trainer;

    private boolean level50Forced = false;
    private boolean noBagItems = false;
    private boolean noHeldItems = false;
    private boolean monotype = false;
    private boolean noLegendary = false;

    // Extended configuration fields
    private int teamSize = 0;
    /**
     * teamSizeLimit applies only while this flag is true.
     */
    private boolean teamSizeEnabled = false;
    private int teamSizeLimit = 6;

    private boolean requireRewards = false;

    // Tera/Dynamax rules
    private boolean noTera = false;

    private boolean noDynamax = false;
    private boolean teraSlotRestrictionEnabled = false;
    private boolean dynamaxSlotRestrictionEnabled = false;
    /**
     * Slot sets are held here as integers. Their synced accessors are Strings, which is what the
     * comma encoding below is for.
     */
    private final Set<Integer> allowedTeraSlots = new HashSet<>();
    private final Set<Integer> allowedDynamaxSlots = new HashSet<>();

    // Infinite Rewards
    private boolean infiniteRewards = false;

    private boolean randomSavedTeamsOnChallenge = false;

    private String battleMusic = "";

    private String rewardWinCommand = "";
    private String rewardLossCommand = "";
    private boolean rewardWinCommandOnePerPlayer = false;
    /**
     * UUIDs that have already received the win command. It is used with
     * rewardWinCommandOnePerPlayer.
     */
    private final java.util.Set<UUID> rewardWinCommandAwardedPlayers = new java.util.HashSet<>();
    // Whether a battle starts once the dialogue ends.
    private boolean startBattleAfterDialogue = false;
    private boolean victoryDialogueOnWin = false;
    private int victoryDialogueStartLine = 1;
    // Independent victory dialogue settings for Line of Sight triggers.
    private boolean lineOfSightVictoryDialogueOnWin = false;
    private int lineOfSightVictoryDialogueStartLine = 1;

    private String linkId = "";
    private final List<String> requiredDefeatLinkIds = new ArrayList<>();
    private String requiredDefeatsLockedMessage = "";

    // Advanced team configuration for challenge battles
    private String battleFormatCustom = "Custom Rules"; // Default to Custom Rules
    private int levelLimit = 50;
    private String aiDifficulty = "Medium";
    // Combat stats
    private int wins = 0;
    private int losses = 0;

    // Active battle tracking
    private java.util.UUID currentBattleId = null;

    // Battle tracking data
    private List<String> defeatedPlayers = new ArrayList<>();
    /**
     * Keyed by UUID, so a player who changes name still counts as defeated. The name list above
     * does not give that.
     */
    private final Set<UUID> defeatedPlayerUuids = new HashSet<>();

    // Saved team pool (JSON and names)
    private final List<List<String>> savedTeamPoolJson = new ArrayList<>();
    private final List<String> savedTeamPoolNames = new ArrayList<>();

    private final List<CloneDialogueEntry> dialogueEntries = new ArrayList<>();
    private final List<CloneDialogueEntry> lineOfSightDialogueEntries = new ArrayList<>();
    private final java.util.Map<UUID, Integer> activeDialogueSteps = new HashMap<>();
    private final java.util.Set<UUID> activeLineOfSightDialoguePlayers = new HashSet<>();

    /**
     * Maps each Pokémon UUID to a level for a single battle. The map passed in is stored as is,
     * not copied, so later changes by the caller show through.
     */
    private static final class ForcedLevelState {
        private final java.util.Map<UUID, Integer> cloneLevelsByPokemon;

        private ForcedLevelState(java.util.Map<UUID, Integer> cloneLevelsByPokemon) {
            this.cloneLevelsByPokemon = cloneLevelsByPokemon;
        }
    }
    // Per-player dialogue overrides and state.
    private final java.util.Set<UUID> forceBattleAfterDialoguePlayers = new java.util.HashSet<>();
    private final java.util.Set<UUID> suppressConfiguredBattleAfterDialoguePlayers = new java.util.HashSet<>();
    private final java.util.Map<UUID, Integer> excludedDialogueStepPlayers = new HashMap<>();
    private final java.util.Set<UUID> ignoreOncePerPlayerDialoguePlayers = new java.util.HashSet<>();
    private final java.util.Map<UUID, Set<String>> oncePerPlayerDialogueSeenKeys = new java.util.HashMap<>();
    private final java.util.Map<UUID, Integer> pendingVictoryDialogueTicks = new HashMap<>();
    private final java.util.Map<UUID, Boolean> pendingVictoryDialogueLineOfSight = new java.util.HashMap<>();
    /**
     * Records per battle whether it came from a line-of-sight trigger. Victory dialogue can then
     * use the line-of-sight settings rather than the normal ones.
     */
    private final java.util.Map<UUID, Boolean> battleLineOfSightContextByBattleId = new java.util.HashMap<>();
    /**
     * Keyed by battle id, so two battles running at once each keep their own forced-level state.
     */
    private final java.util.Map<UUID, ForcedLevelState> forcedLevelStatesByBattleId = new java.util.HashMap<>();
    private boolean cloneConfigFileRegistered = false;
    /**
     * 20 ticks is one second at the standard server tick rate.
     */
    private static final int VICTORY_DIALOGUE_INITIAL_DELAY_TICKS = 20;
    private static final int MAX_SAVED_TEAM_POOL = 30;
    /**
     * Upper length bound for the win reward command.
     */
    private static final int MAX_REWARD_WIN_COMMAND_LENGTH = 512;
    private static final java.util.Set<String> GIVE_POKEMON_COMMANDS = java.util.Set.of("givepokemon", "pokegive");
    private static final java.util.Set<String> GIVE_POKEMON_OTHER_COMMANDS = java.util.Set.of("givepokemonother",
            "pokegiveother");
    /**
     * Keys left out when one clone's settings are copied onto another. Owner identity and skin,
     * win/loss counts, per-player records (cooldowns, defeats, awarded commands, seen dialogue),
     * facing, walking anchor and display name all stay with the source clone. Matching is by
     * exact, case-sensitive string.
     */
    private static final java.util.Set<String> COPIED_CONFIG_EXCLUDED_KEYS = java.util.Set.of(
            "OwnerUUID",
            "OwnerName",
            "OwnerTextureValue",
            "OwnerTextureSignature",
            "Wins",
            "Losses",
            "BattleCooldowns",
            "DefeatedPlayers",
            "DefeatedPlayerUUIDs",
            "RewardWinCommandAwardedPlayerUUIDs",
            "DialogueOncePerPlayerSeen",
            "CloneYaw",
            "RandomWalkingAnchorX",
            "RandomWalkingAnchorY",
            "RandomWalkingAnchorZ",
            "DisplayName");
    /**
     * Keys left out of the config file. Unlike the copy list above, this one keeps owner identity,
     * skin, yaw and walking anchor, and drops only counters, per-player records and the display
     * name.
     */
    private static final java.util.Set<String> CONFIG_FILE_EXCLUDED_KEYS = java.util.Set.of(
            "Wins",
            "Losses",
            "BattleCooldowns",
            "DefeatedPlayers",
            "DefeatedPlayerUUIDs",
            "RewardWinCommandAwardedPlayerUUIDs",
            "DialogueOncePerPlayerSeen",
            "DisplayName");

    private int randomWalkingResumeCooldownTicks = 0;
    private boolean suppressConfigFileRemoval = false;

    public BattleCloneEntity(EntityType<? extends BattleCloneEntity> type, Level level) {
        super(type, level);
        // Keeps normal collision with blocks and entities.
        this.noPhysics = false; // Enable collision
    }

    /**
     * A clone made without a yaw faces 0.
     */
    public BattleCloneEntity(ServerLevel level, ServerPlayer owner, Vec3 pos) {
        this(level, owner, pos, 0.0F);
    }

    public BattleCloneEntity(ServerLevel level, ServerPlayer owner, Vec3 pos, float yaw) {
        // Runs the registry-type constructor first, so collision and base entity state are set up
        // before owner data is written.
        this(ModContent.BATTLE_CLONE_ENTITY.get(), level);

        // Store owner information immediately
        this.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
        // The owner name is captured once at creation and is not refreshed if the player renames.
        this.entityData.set(OWNER_NAME, owner.getName().getString());
        // A new clone starts unconfigured with an empty battle format. The owner sets these later
        // through the configure interaction.
        this.entityData.set(BATTLE_FORMAT, "");
        this.entityData.set(CONFIGURED, false);

        // Set the display name to right-click instruction
        this.entityData.set(DISPLAY_NAME, "Right-Click to Configure Battle Clone");

        // Yaw goes into synced data as well as being applied, so clients get the same facing.
        this.entityData.set(CLONE_YAW, yaw);

        // Set rotation and position
        this.applyCloneYaw(yaw);
        this.setPos(pos.x, pos.y, pos.z);
        // The walking anchor is taken from the spawn position, replacing the NaN placeholders.
        initializeRandomWalkingAnchor(pos);

        // Clone the player's team immediately
        clonePlayerTeam(owner);

        // Cache owner's skin now (if available)
        cacheOwnerTextureProperty(owner);

        // Create the trainer last
        createTrainer();
    }

    /**
     * Reads only the first "textures" property of the owner's profile. Every failure is logged and
     * swallowed, even a Throwable, so a missing skin never stops the clone from being created. On
     * failure the texture accessors keep whatever they held before.
     */
    private void cacheOwnerTextureProperty(ServerPlayer owner) {
        try {
            com.mojang.authlib.GameProfile gp = owner.getGameProfile();
            if (gp == null) {
                CobblemonSecretBaseTrainer.LOGGER.warn("[BattleClone] GameProfile is null for owner {} at clone creation.",
                        owner.getName().getString());
                return;
            }
            java.util.Collection<com.mojang.authlib.properties.Property> textures = gp.getProperties()
                    .get("textures");
            var p = textures.stream().findFirst().orElse(null);
            if (p != null) {
                String val = p.value();
                if (val == null || val.isBlank()) {
                    CobblemonSecretBaseTrainer.LOGGER.warn("[BattleClone] Texture value is null or blank for owner {}",
                            owner.getName().getString());
                } else {
                    this.entityData.set(OWNER_TEXTURE_VALUE, val);
                    String sig = p.signature();
                    // The signature is written only together with a non-blank value. An unsigned
                    // texture therefore leaves OWNER_TEXTURE_SIGNATURE unchanged.
                    if (sig != null && !sig.isBlank())
                        this.entityData.set(OWNER_TEXTURE_SIGNATURE, sig);
                }
            } else {
                CobblemonSecretBaseTrainer.LOGGER.warn("[BattleClone] No 'textures' property found for owner {} at clone creation (will retry).",
                        owner.getName().getString());
            }
        } catch (Throwable t) {
            // Only the exception message is logged, not the stack trace.
            CobblemonSecretBaseTrainer.LOGGER.error("[BattleClone] Exception while caching texture for owner {}: {}",
                    owner.getName().getString(), t.getMessage());
        }
    }

    public String getOwnerTextureValue() {
        return this.entityData.get(OWNER_TEXTURE_VALUE);
    }

    public String getOwnerTextureSignature() {
        return this.entityData.get(OWNER_TEXTURE_SIGNATURE);
    }

    // ===== Slot restriction helpers =====

    private static String encodeSlotSet(java.util.Set<Integer> slots) {
        // Encodes slots as ascending, comma-separated positive numbers. For example {3, 1, 0}
        // becomes "1,3". An empty set yields "", which decodeSlotSet turns back into an empty set.
        if (slots == null || slots.isEmpty()) {
            return "";
        }
        java.util.List<Integer> list = new java.util.ArrayList<>(slots);
        // Sorting makes equal sets always encode to the same string, whatever the HashSet's
        // iteration order.
        java.util.Collections.sort(list);
        StringBuilder builder = new StringBuilder();
        for (Integer slot : list) {
            if (slot == null || slot <= 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(slot);
        }
        return builder.toString();
    }

    /**
     * Inverse of encodeSlotSet. It never returns null, and it skips blank, non-numeric,
     * out-of-int-range and non-positive tokens instead of failing. For example " 2,,x,-1,2" gives
     * {2}.
     */
    private static java.util.Set<Integer> decodeSlotSet(String encoded) {
        java.util.Set<Integer> slots = new java.util.HashSet<>();
        if (encoded == null || encoded.isBlank()) {
            return slots;
        }
        // String.split drops trailing empty tokens. A trailing comma therefore adds nothing.
        String[] tokens = encoded.split(",");
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            try {
                int slot = Integer.parseInt(token.trim());
                if (slot > 0) {
                    slots.add(slot);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return slots;
    }

    /**
     * Keeps only slots from 1 to maxSlots and drops nulls and duplicates. The cap is at least 1,
     * so a maxSlots of 0 or below still allows slot 1. For example [0, 2, 7, 2, null] with
     * maxSlots 6 gives {2}.
     */
    private static java.util.Set<Integer> sanitizeSlotSet(java.util.List<Integer> rawSlots, int maxSlots) {
        java.util.Set<Integer> sanitized = new java.util.HashSet<>();
        if (rawSlots == null || rawSlots.isEmpty()) {
            return sanitized;
        }
        int cap = Math.max(1, maxSlots);
        for (Integer rawSlot : rawSlots) {
            if (rawSlot == null) {
                continue;
            }
            int slot = rawSlot;
            if (slot >= 1 && slot <= cap) {
                sanitized.add(slot);
            }
        }
        return sanitized;
    }

}
