/*
 * Runs a stationary Minecraft entity that keeps a snapshot of a player's Cobblemon party and
 * fights challengers with it through an RCT TrainerNPC built around a hidden Zombie. A right-click
 * opens configuration for the owner or a permitted operator; for anyone else it opens dialogue or
 * a challenge screen. Dialogue steps, line-of-sight scans in tick and co-op matchmaking can all
 * lead to startBattle or startCoopBattle. Those share one chain of gates, then start the battle
 * through RCT or, when a level is forced, through Cobblemon's BattleRegistry with reflective
 * registration into RCT. resolveBattleOutcome then clears the battle, restores levels and grants
 * rewards, commands, cooldowns and link progress, while markPersistentDataDirty keeps chunk saves
 * and the config file current.
 */
package com.ralvivel.secretbasetrainer.entity;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonSounds;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.properties.BattleCloneProperty;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleManager;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.battle.BattleState;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerBag;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.util.Text;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.audio.MusicFileIndex;
import com.ralvivel.secretbasetrainer.battle.CloneCoopMatchmaking;
import com.ralvivel.secretbasetrainer.config.BattleCloneConfigFileManager;
import com.ralvivel.secretbasetrainer.config.ServerConfig;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueEntry;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueOption;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueUtils;
import com.ralvivel.secretbasetrainer.item.BattleCloneItem;
import com.ralvivel.secretbasetrainer.network.BattleMusicPacket;
import com.ralvivel.secretbasetrainer.network.CloseCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.CloseDialoguePacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneConfigPacket;
import com.ralvivel.secretbasetrainer.network.OpenDialoguePacket;
import com.ralvivel.secretbasetrainer.network.TeamInfoPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;
import com.ralvivel.secretbasetrainer.progression.CloneLinkProgressSavedData;
import com.ralvivel.secretbasetrainer.progression.CloneLinkUtils;
import com.ralvivel.secretbasetrainer.registry.ModContent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stationary trainer entity built from a player's team. Most settings exist twice: as a synced
 * EntityDataAccessor that clients can read and as a plain server-side field.
 * SynchedEntityData.defineId hands out ids in declaration order for this class, so reordering,
 * inserting or removing an accessor changes every id after it, and client and server must run the
 * same declaration list.
 *
 * Stationary entity that battles players with a snapshot of its owner's party through a
 * TrainerNPC; its settings live in synced entity data so the client can render and configure it.
 *
 * Entity that stands in for a player's battle clone. Its settings live twice: in synced entity
 * data, which clients read, and in plain fields, which the server uses when it builds the trainer
 * and registers battles. configure() writes both, so new settings must be added to both places.
 *
 * Stationary battle clone that other players can challenge. Setters update both the plain field
 * and the synced entity data, then mark the entity for saving.
 *
 * Placed trainer copy of a player. Most settings are kept twice, in a plain field and in synced
 * entity data, and a load writes the same value to both so they stay equal.
 *
 * Stationary trainer entity that battles players with a stored cloned team. Its settings live in
 * entity data and fields, are persisted by addAdditionalSaveData, and are mirrored to a config
 * file through BattleCloneConfigFileManager.
 */
public class BattleCloneEntity extends Entity {

    // ===== EntityData Accessors =====
    // Data synchronized between server and client
    // Synced configuration
    private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);
    // Entity data accessors
    private static final EntityDataAccessor<String> BATTLE_FORMAT = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    /**
     * Set to true only by configure, or by a load whose tag carries "Configured". Non-owners are
     * turned away while it is false, and it also gates random-walking conversion and line-of-sight
     * scans in tick.
     */
    private static final EntityDataAccessor<Boolean> CONFIGURED = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Empty until the placement constructor or a load sets it. getOwnerUUID maps empty to null,
     * and every owner check treats null as "nobody is the owner".
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Holds the nameplate text returned by getName. It starts as a configure prompt and becomes
     * the custom name or "<owner>'s Battle Clone" once configured or refreshed; the copy-paste
     * path never carries it over.
     */
    private static final EntityDataAccessor<String> DISPLAY_NAME = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);
    // Player skin texture sync
    private static final EntityDataAccessor<String> OWNER_TEXTURE_VALUE = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    /**
     * Filled only when the cached skin property has a non-blank signature. buildCachedOwnerProfile
     * then adds the signed form of the textures property, and the unsigned form otherwise.
     */
    private static final EntityDataAccessor<String> OWNER_TEXTURE_SIGNATURE = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    /**
     * Yaw in degrees, reapplied to every rotation field on each tick. It is also the basis of
     * getCloneForward, so it sets which way the line-of-sight cone points as well as how the model
     * faces.
     */
    private static final EntityDataAccessor<Float> CLONE_YAW = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.FLOAT);

    // Additional configuration data accessors
    private static final EntityDataAccessor<Boolean> LEVEL_LIMIT_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced mirror of noBagItems. createBattleRules turns the field into zero allowed item uses.
     */
    private static final EntityDataAccessor<Boolean> NO_BAG_ITEMS = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Synced mirror of noHeldItems. validateChallengerRestrictions uses the field to reject any
     * challenger Pokémon that holds an item.
     */
    private static final EntityDataAccessor<Boolean> NO_HELD_ITEMS = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Synced mirror of monotype. validateChallengerRestrictions uses the field to require one type
     * shared by the whole team.
     */
    private static final EntityDataAccessor<Boolean> MONOTYPE = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Synced mirror of noLegendary. validateChallengerRestrictions uses the field to reject the
     * first legendary it finds.
     */
    private static final EntityDataAccessor<Boolean> NO_LEGENDARY = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * The value "Little League" is the only one this class acts on: it adds a check that every
     * challenger Pokémon's form still has an evolution.
     */
    private static final EntityDataAccessor<String> BATTLE_FORMAT_CUSTOM = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Inclusive maximum challenger level, applied only while LEVEL_LIMIT_ENABLED is set. Its
     * default of 50 matches the levelLimit field.
     */
    private static final EntityDataAccessor<Integer> LEVEL_LIMIT = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.INT);
    /**
     * Free text that createAIForDifficulty lowercases; easy, hard and extreme pick their own bias
     * sets, and anything else gets the medium set.
     */
    private static final EntityDataAccessor<String> AI_DIFFICULTY = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Counts battles the clone won, that is, battles resolved with losers and no winners.
     */
    private static final EntityDataAccessor<Integer> WINS = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.INT);
    /**
     * Counts battles the challengers won. resolveBattleOutcome adds one per battle, however many
     * winners that battle had.
     */
    private static final EntityDataAccessor<Integer> LOSSES = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.INT);
    /**
     * Synced mirror of battleCooldownMinutes, which setBattleCooldownMinutes clamps to zero or
     * more; zero turns per-player cooldowns off.
     */
    private static final EntityDataAccessor<Integer> BATTLE_COOLDOWN_MINUTES = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);
    /**
     * Kept false whenever co-op is enabled, by configure, by both setters and by the load path.
     */
    private static final EntityDataAccessor<Boolean> LINE_OF_SIGHT_BATTLE_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Detection distance in blocks, clamped to 1..32 wherever it is written and once more at scan
     * time.
     */
    private static final EntityDataAccessor<Integer> LINE_OF_SIGHT_BATTLE_RANGE = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);
    /**
     * When true on a configured clone with no active battle, tick swaps this entity for a
     * WalkingBattleCloneEntity.
     */
    private static final EntityDataAccessor<Boolean> RANDOM_WALKING_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Clamped to 1..RANDOM_WALKING_MAX_RADIUS by configure and by the load path.
     */
    private static final EntityDataAccessor<Integer> RANDOM_WALKING_RADIUS = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);
    /**
     * Enabling it makes configure store GEN_9_DOUBLES as the format, whatever format was passed
     * in.
     */
    private static final EntityDataAccessor<Boolean> COOP_BATTLE_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Together with TEAM_SIZE_LIMIT this caps how many Pokémon a challenger may bring; the cap is
     * the smaller of the limit and the clone's own team size.
     */
    private static final EntityDataAccessor<Boolean> TEAM_SIZE_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> TEAM_SIZE_LIMIT = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);
    /**
     * When true, battles are refused while all ten reward inventory slots are empty. The separate
     * rewardItem does not count toward this.
     */
    private static final EntityDataAccessor<Boolean> REQUIRE_REWARDS = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * A non-blank value replaces "<owner>'s Battle Clone" as both the battle name and the display
     * name. It is saved under "CloneCustomName".
     */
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

    /**
     * Synced mirror of noDynamax. This class does not enforce it itself; finalizeStartedBattle
     * registers the flag per battle id with the main mod class.
     */
    private static final EntityDataAccessor<Boolean> NO_DYNAMAX = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);

    // Tera/Dynamax slot restriction
    private static final EntityDataAccessor<Boolean> TERA_SLOT_RESTRICTION_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * With the matching slot string, this limits Dynamax to the listed 1-based team slots; the
     * flag and the slots are registered per battle in finalizeStartedBattle.
     */
    private static final EntityDataAccessor<Boolean> DYNAMAX_SLOT_RESTRICTION_ENABLED = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Comma-separated, ascending, positive 1-based slot numbers as built by encodeSlotSet, for
     * example "1,3". getAllowedTeraSlots decodes it on the client, where the plain set is never
     * filled.
     */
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
    /**
     * Saved team names joined with the U+001F control character. The client rebuilds the list from
     * it in getRandomSavedTeamPoolNames.
     */
    private static final EntityDataAccessor<String> RANDOM_SAVED_TEAM_POOL_NAMES = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    // Battle music
    private static final EntityDataAccessor<String> BATTLE_MUSIC = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    /**
     * Trimmed and cut to MAX_REWARD_COMMAND_LENGTH before it is stored. It runs once per winner,
     * with %player% and %clone% replaced.
     */
    private static final EntityDataAccessor<String> REWARD_WIN_COMMAND = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> REWARD_LOSS_COMMAND = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.STRING);
    /**
     * When true, each player gets the win command at most once; the awarded players are kept in
     * rewardWinCommandAwardedPlayers and saved with the entity.
     */
    private static final EntityDataAccessor<Boolean> REWARD_WIN_COMMAND_ONE_PER_PLAYER = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Mirror of startBattleAfterDialogue, read only by the client getter.
     */
    private static final EntityDataAccessor<Boolean> START_BATTLE_AFTER_DIALOGUE = SynchedEntityData.defineId(
            BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Enables a post-win conversation over the interaction dialogue list, opened
     * VICTORY_DIALOGUE_INITIAL_DELAY_TICKS after a challenger wins.
     */
    private static final EntityDataAccessor<Boolean> VICTORY_DIALOGUE_ON_WIN = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * 1-based line where the victory conversation starts. It is clamped to 1..entry count, and the
     * same line is skipped in ordinary interaction dialogue.
     */
    private static final EntityDataAccessor<Integer> VICTORY_DIALOGUE_START_LINE = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.INT);

    /**
     * Line-of-sight counterpart of VICTORY_DIALOGUE_ON_WIN. It is used only when the won battle
     * was started by a line-of-sight trigger.
     */
    private static final EntityDataAccessor<Boolean> LINE_OF_SIGHT_VICTORY_DIALOGUE_ON_WIN = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> LINE_OF_SIGHT_VICTORY_DIALOGUE_START_LINE = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.INT);

    /**
     * JSON produced by CloneDialogueUtils.toJson from the sanitized entries; "[]" stands for no
     * dialogue. Clients parse it back in getDialogueEntries.
     */
    private static final EntityDataAccessor<String> DIALOGUE_CONFIG_JSON = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON = SynchedEntityData
            .defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);

    /**
     * Normalized id that winners are granted in CloneLinkProgressSavedData, so other clones can
     * require a defeat of this one.
     */
    private static final EntityDataAccessor<String> LINK_ID = SynchedEntityData.defineId(BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    /**
     * Normalized link ids joined with U+001F. A non-owner must hold all of them, unless the caller
     * bypasses link requirements.
     */
    private static final EntityDataAccessor<String> REQUIRED_DEFEAT_LINK_IDS = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    /**
     * Sanitized template used by sendMissingRequiredDefeatsMessage. When it renders blank, a
     * translated default message is sent.
     */
    private static final EntityDataAccessor<String> REQUIRED_DEFEATS_LOCKED_MESSAGE = SynchedEntityData.defineId(
            BattleCloneEntity.class,
            EntityDataSerializers.STRING);

    // Store team data for battle challenges
    // Clone's Pokemon team
    // Cloned team data
    private List<Pokemon> clonedTeam = new ArrayList<>();

    // Store collected rewards
    /**
     * Slot 0 is the guaranteed reward and slots 1 to 9 are the bonus pool.
     *
     * Ten slots, matching the fixed 0..9 loop that saves the rewards.
     */
    private SimpleContainer rewardInventory = new SimpleContainer(10); // Store up to 10 slots of items
    // Custom reward item
    private ItemStack rewardItem = ItemStack.EMPTY; // Item to give as reward

    // Individual battle cooldowns per player
    private Map<UUID, Long> battleCooldowns = new HashMap<>(); // Player UUID -> Cooldown end time
    // Cooldown in minutes (0 = disabled)
    private int battleCooldownMinutes = 0; // in minutes

    /**
     * Server-side copy of LINE_OF_SIGHT_BATTLE_ENABLED. tryStartLineOfSightBattle reads this
     * field, not the synced value.
     */
    private boolean lineOfSightBattleEnabled = false;
    /**
     * Default of 6 blocks, matching the synced default; every write clamps it to 1..32.
     */
    private int lineOfSightBattleRange = 6;

    /**
     * Read by tick every server tick; together with CONFIGURED it triggers conversion into the
     * walking entity.
     */
    private boolean randomWalkingEnabled = false;
    /**
     * Persisted with the other walking settings and clamped to at most RANDOM_WALKING_MAX_RADIUS.
     */
    private int randomWalkingRadius = 4;
    /**
     * NaN marks "no anchor yet". NaN is unequal to every value, itself included, so checks need
     * Double.isNaN rather than ==.
     *
     * NaN marks an anchor that has not been set yet.
     */
    private double randomWalkingAnchorX = Double.NaN;
    /**
     * Y part of the walking anchor. It is set together with X and Z and written to the tag only
     * after ensureRandomWalkingAnchorInitialized has run.
     */
    private double randomWalkingAnchorY = Double.NaN;
    private double randomWalkingAnchorZ = Double.NaN;
    /**
     * Walking destination. resetRandomWalkingTarget sets it back to null each time it also draws a
     * new idle cooldown.
     */
    private Vec3 randomWalkingTarget = null;
    /**
     * Idle ticks drawn by resetRandomWalkingTarget, always between 25 and 60.
     */
    private int randomWalkingTargetCooldown = 0;
    /**
     * Server-side copy of COOP_BATTLE_ENABLED. The setters flip lineOfSightBattleEnabled off when
     * both would be on.
     */
    private boolean coopBattleEnabled = false;
    // Per-player retry ticks for line-of-sight triggers.
    private final Map<UUID, Long> lineOfSightRetryTicks = new HashMap<>();

    // Half-width of the line-of-sight detection box
    private static final double LINE_OF_SIGHT_HALF_WIDTH = 0.8;
    /**
     * Upper clamp for the walking radius in configure and the load path; the lower clamp is 1.
     */
    private static final int RANDOM_WALKING_MAX_RADIUS = 32;
    private static final int RANDOM_WALKING_MIN_IDLE_TICKS = 25;
    private static final int RANDOM_WALKING_IDLE_VARIANCE_TICKS = 35;
    private static final double RANDOM_WALKING_SPEED = 0.6;

    // Trainer used for battles
    // Trainer used to run the clone's battles
    private TrainerNPC trainer; // RCT TrainerNPC

    /**
     * Persisted under the tag key "Level50Forced", although the actual limit comes from
     * levelLimit.
     */
    private boolean levelLimitEnabled = false; // Whether the challenger's Pokémon must be at or below levelLimit
    private boolean noBagItems = false; // Store if bag items are restricted
    private boolean noHeldItems = false; // Store if held items are banned
    private boolean monotype = false; // Store if monotype is enforced
    private boolean noLegendary = false; // Store if legendaries are banned

    // Extended configuration fields
    private int teamSize = 0;
    /**
     * The cap applies only when this is true and teamSizeLimit is above zero.
     */
    private boolean teamSizeEnabled = false;
    /**
     * Compared against the clone's own teamSize: with a limit of 6 and a three-Pokémon clone,
     * challengers may bring at most 3.
     */
    private int teamSizeLimit = 6;

    /**
     * Checked by validateRewardsAvailable through hasAnyRewards, which scans slots 0..9 only.
     */
    private boolean requireRewards = false;

    // Tera/Dynamax rules
    private boolean noTera = false; // Store if tera is restricted

    /**
     * Only stored, saved and registered per battle; no check in this class reads it.
     */
    private boolean noDynamax = false; // Store if dynamax is restricted
    /**
     * With this flag set, allowedTeraSlots lists the only clone slots that may use
     * Terastallization. The list is passed to the main mod in finalizeStartedBattle.
     */
    private boolean teraSlotRestrictionEnabled = false;
    private boolean dynamaxSlotRestrictionEnabled = false;
    /**
     * 1-based slot numbers of the clone team. pruneGimmickSlotSelections drops anything above
     * max(1, teamSize) whenever the team changes.
     */
    private final Set<Integer> allowedTeraSlots = new HashSet<>();
    private final Set<Integer> allowedDynamaxSlots = new HashSet<>();

    // Infinite Rewards
    private boolean infiniteRewards = false;

    /**
     * Server-side copy of the random-pool switch read by prepareCloneForBattleStart and
     * canQueueForCoop through the synced getter.
     */
    private boolean randomSavedTeamsOnChallenge = false;

    /**
     * Stored raw. finalizeStartedBattle resolves it through getBattleMusic, which reads the synced
     * copy.
     */
    private String battleMusic = "";

    /**
     * Empty means no command. A new value that differs from the old one clears
     * rewardWinCommandAwardedPlayers.
     */
    private String rewardWinCommand = "";
    private String rewardLossCommand = "";
    private boolean rewardWinCommandOnePerPlayer = false;
    /**
     * Winners already given the win command under the one-per-player rule. It is cleared when the
     * command text changes or when the rule is switched on.
     */
    private final Set<UUID> rewardWinCommandAwardedPlayers = new HashSet<>();
    // Whether a battle starts once the dialogue ends.
    private boolean startBattleAfterDialogue = false;
    /**
     * Read by scheduleVictoryDialogueForPlayer and startVictoryDialogueForPlayer, and by
     * getPostWinExcludedStep for interaction dialogue.
     */
    private boolean victoryDialogueOnWin = false;
    /**
     * 1-based. Setters and the load path clamp it to the current dialogue list size, with 1 as the
     * floor when the list is empty.
     */
    private int victoryDialogueStartLine = 1;
    // Independent victory dialogue settings for Line of Sight triggers.
    private boolean lineOfSightVictoryDialogueOnWin = false;
    /**
     * 1-based start line for line-of-sight victory dialogue, clamped against
     * lineOfSightDialogueEntries in the same way.
     */
    private int lineOfSightVictoryDialogueStartLine = 1;

    /**
     * Normalized through CloneLinkUtils. A blank id means that wins grant no link progress.
     */
    private String linkId = "";
    /**
     * Normalized and deduplicated by CloneLinkUtils, which also receives this clone's own link id.
     * The server reads this list first; the client parses the synced string.
     */
    private final List<String> requiredDefeatLinkIds = new ArrayList<>();
    /**
     * Empty means the translated default lock message is used.
     */
    private String requiredDefeatsLockedMessage = "";

    // Advanced team configuration for challenge battles
    // Store custom format name
    private String battleFormatCustom = "Custom Rules"; // Default to Custom Rules
    /**
     * Inclusive: a level 50 Pokémon passes a limit of 50, and a level 51 Pokémon fails it.
     */
    private int levelLimit = 50;
    /**
     * Also forwarded per battle through registerBattleDifficulty in finalizeStartedBattle.
     */
    private String aiDifficulty = "Medium";
    // Combat stats
    private int wins = 0;
    /**
     * Counter behind LOSSES, raised once per battle that challengers won.
     */
    private int losses = 0;

    // Active battle tracking
    // Track the current active battle
    private UUID currentBattleId = null;

    // Battle tracking data
    private List<String> defeatedPlayers = new ArrayList<>();
    /**
     * Players in this set are skipped by the line-of-sight scan, so a trainer that already lost to
     * them does not stop them again.
     */
    private final Set<UUID> defeatedPlayerUuids = new HashSet<>();

    // Saved team pool (JSON and names)
    private final List<List<String>> savedTeamPoolJson = new ArrayList<>();
    /**
     * Index-aligned with savedTeamPoolJson. Both lists are trimmed together and hold at most
     * MAX_SAVED_TEAM_POOL entries.
     */
    private final List<String> savedTeamPoolNames = new ArrayList<>();

    /**
     * Sanitized by CloneDialogueUtils on every write. A non-empty list makes right-clicks start
     * dialogue instead of the challenge screen.
     */
    private final List<CloneDialogueEntry> dialogueEntries = new ArrayList<>();
    /**
     * Used for line-of-sight encounters, and for victory dialogue after battles that line of sight
     * started.
     */
    private final List<CloneDialogueEntry> lineOfSightDialogueEntries = new ArrayList<>();
    /**
     * Per-player conversation state keyed by UUID; all of these entries are removed together by
     * clearActiveDialogueState.
     *
     * Players with an entry here are mid-dialogue and are ignored by the line-of-sight scan.
     */
    private final Map<UUID, Integer> activeDialogueSteps = new HashMap<>();
    /**
     * Marks which entry list a player's open conversation walks through; handleDialogueChoice and
     * finishDialogue read it.
     */
    private final Set<UUID> activeLineOfSightDialoguePlayers = new HashSet<>();

    /**
     * Maps each Pokémon UUID to a level for a single battle. The map passed in is stored as is,
     * not copied, so later changes by the caller show through.
     *
     * Snapshot of pre-battle levels, keyed by Pokémon UUID.
     *
     * Holds a level per Pokémon UUID. The constructor keeps the given map reference as is.
     */
    private static final class ForcedLevelState {
        private final Map<UUID, Integer> cloneLevelsByPokemon;

        private ForcedLevelState(Map<UUID, Integer> cloneLevelsByPokemon) {
            this.cloneLevelsByPokemon = cloneLevelsByPokemon;
        }
    }
    // Per-player dialogue overrides and state.
    private final Set<UUID> forceBattleAfterDialoguePlayers = new HashSet<>();
    /**
     * Players in this set end their conversation without a battle even when
     * startBattleAfterDialogue is on; victory dialogue sets it so a won fight does not restart.
     */
    private final Set<UUID> suppressConfiguredBattleAfterDialoguePlayers = new HashSet<>();
    /**
     * The one step index skipped for a player, normally the victory start line, so post-win text
     * does not show up in an ordinary conversation.
     */
    private final Map<UUID, Integer> excludedDialogueStepPlayers = new HashMap<>();
    /**
     * Players whose conversation ignores once-per-player filtering and records nothing as seen;
     * test and victory dialogues use this.
     */
    private final Set<UUID> ignoreOncePerPlayerDialoguePlayers = new HashSet<>();
    /**
     * Seen keys come from getDialogueEntryKey, so editing an entry's text or options makes it
     * count as unseen again.
     */
    private final Map<UUID, Set<String>> oncePerPlayerDialogueSeenKeys = new HashMap<>();
    /**
     * Ticks left before a winner's victory dialogue opens. tickPendingVictoryDialogueQueue counts
     * them down.
     */
    private final Map<UUID, Integer> pendingVictoryDialogueTicks = new HashMap<>();
    /**
     * Parallel to pendingVictoryDialogueTicks. It stores whether the line-of-sight list may be
     * used when the countdown ends.
     */
    private final Map<UUID, Boolean> pendingVictoryDialogueLineOfSight = new HashMap<>();
    /**
     * Records per battle whether it came from a line-of-sight trigger. Victory dialogue can then
     * use the line-of-sight settings rather than the normal ones.
     *
     * Records, per battle id, whether a line-of-sight encounter started that battle. It is filled
     * in finalizeStartedBattle.
     */
    private final Map<UUID, Boolean> battleLineOfSightContextByBattleId = new HashMap<>();
    /**
     * Keyed by battle id, so two battles running at once each keep their own forced-level state.
     *
     * Keyed by battle id. Holds the clone team's levels from before forcing, kept until
     * restoreForcedLevels(UUID) is called for that battle.
     */
    private final Map<UUID, ForcedLevelState> forcedLevelStatesByBattleId = new HashMap<>();
    /**
     * Set on the first server tick, after the stored config file has been applied and the manager
     * notified, so that work runs once per entity instance.
     */
    private boolean cloneConfigFileRegistered = false;
    /**
     * 20 ticks, one second at the normal tick rate, between a win and its victory dialogue.
     */
    private static final int VICTORY_DIALOGUE_INITIAL_DELAY_TICKS = 20;
    /**
     * Cap for the saved team pool. addTeamToRandomPool drops the oldest team past it, and the
     * encoded replacement stops once it is reached.
     */
    private static final int MAX_SAVED_TEAM_POOL = 30;
    /**
     * Upper length bound for the win and loss reward commands.
     */
    private static final int MAX_REWARD_COMMAND_LENGTH = 512;
    /**
     * Command names whose first argument already carries species data, used only to preview a
     * species in dialogue options.
     */
    private static final Set<String> GIVE_POKEMON_COMMANDS = Set.of("givepokemon", "pokegive");
    /**
     * The "other" variants name a target first, so species data begins at the third token.
     */
    private static final Set<String> GIVE_POKEMON_OTHER_COMMANDS = Set.of("givepokemonother",
            "pokegiveother");
    /**
     * Owner identity, skin, record, per-player history, yaw, walking anchor and display name stay
     * with the target clone when a copied configuration is pasted. The cloned team, reward
     * inventory and saved pool are not listed, so they travel with the copy.
     */
    private static final Set<String> COPIED_CONFIG_EXCLUDED_KEYS = Set.of(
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
     * The config file keeps owner, skin, yaw and anchor, but leaves out the win and loss record
     * and all per-player history, and the display name.
     */
    private static final Set<String> CONFIG_FILE_EXCLUDED_KEYS = Set.of(
            "Wins",
            "Losses",
            "BattleCooldowns",
            "DefeatedPlayers",
            "DefeatedPlayerUUIDs",
            "RewardWinCommandAwardedPlayerUUIDs",
            "DialogueOncePerPlayerSeen",
            "DisplayName");

    /**
     * Counted down once per server tick. While it is above zero, an enabled walker stays
     * stationary instead of converting.
     */
    private int randomWalkingResumeCooldownTicks = 0;
    /**
     * Set just before convertToWalkingClone discards this entity, so remove does not delete the
     * config file that the walking entity keeps using.
     */
    private boolean suppressConfigFileRemoval = false;

    /**
     * Constructor used by the entity type factory, for example on chunk load, where
     * readAdditionalSaveData fills the state afterwards.
     */
    public BattleCloneEntity(EntityType<? extends BattleCloneEntity> type, Level level) {
        super(type, level);
        this.noPhysics = false; // Enable collision
    }

    /**
     * Placement without an explicit facing uses yaw 0.
     */
    public BattleCloneEntity(ServerLevel level, ServerPlayer owner, Vec3 pos) {
        this(level, owner, pos, 0.0F);
    }

    /**
     * Placement path. The order matters: owner data comes before the team and the trainer because
     * createTrainer names the trainer after getBattleName, which reads OWNER_NAME.
     */
    public BattleCloneEntity(ServerLevel level, ServerPlayer owner, Vec3 pos, float yaw) {
        // Delegates to the factory constructor with the registered entity type, so
        // defineSynchedData has run before any set call below.
        this(ModContent.BATTLE_CLONE_ENTITY.get(), level);

        // Store owner information immediately
        this.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
        this.entityData.set(OWNER_NAME, owner.getName().getString());
        this.entityData.set(BATTLE_FORMAT, "");
        this.entityData.set(CONFIGURED, false);

        // Set the display name to right-click instruction
        this.entityData.set(DISPLAY_NAME, "Right-Click to Configure Battle Clone");

        // Stored before the rotation is applied, so tick keeps the same facing afterwards.
        this.entityData.set(CLONE_YAW, yaw);

        // Set rotation and position
        this.applyCloneYaw(yaw);
        this.setPos(pos.x, pos.y, pos.z);
        // The walking anchor starts at the placement position; stopRandomWalkingAndReturnToAnchor
        // teleports back here.
        initializeRandomWalkingAnchor(pos);

        // Clone the player's team immediately
        clonePlayerTeam(owner);

        // Cache owner's skin now (if available)
        cacheOwnerTextureProperty(owner);

        // Create the trainer last
        createTrainer();
    }

    /**
     * Copies the owner's skin texture property into synced data so clients can draw the clone
     * without the owner online. On a missing profile, property or value it only logs, and tick
     * retries while the value stays blank.
     */
    private void cacheOwnerTextureProperty(ServerPlayer owner) {
        try {
            GameProfile gp = owner.getGameProfile();
            if (gp == null) {
                CobblemonSecretBaseTrainer.LOGGER.warn("[BattleClone] GameProfile is null for owner {} at clone creation.",
                        owner.getName().getString());
                return;
            }
            java.util.Collection<Property> textures = gp.getProperties()
                    .get("textures");
            // Only the first "textures" property is used; any others are ignored.
            var p = textures.stream().findFirst().orElse(null);
            if (p != null) {
                String val = p.value();
                if (val == null || val.isBlank()) {
                    CobblemonSecretBaseTrainer.LOGGER.warn("[BattleClone] Texture value is null or blank for owner {}",
                            owner.getName().getString());
                } else {
                    this.entityData.set(OWNER_TEXTURE_VALUE, val);
                    String sig = p.signature();
                    if (sig != null && !sig.isBlank())
                        this.entityData.set(OWNER_TEXTURE_SIGNATURE, sig);
                }
            } else {
                CobblemonSecretBaseTrainer.LOGGER.warn("[BattleClone] No 'textures' property found for owner {} at clone creation (will retry).",
                        owner.getName().getString());
            }
        } catch (Throwable t) {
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

    private static String encodeSlotSet(Set<Integer> slots) {
        // Builds an ascending comma list and skips null or non-positive entries, so {3, 1, 0}
        // becomes "1,3" and an empty set becomes "".
        if (slots == null || slots.isEmpty()) {
            return "";
        }
        List<Integer> list = new ArrayList<>(slots);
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
     * Reverse of encodeSlotSet. It tolerates blanks and junk: "2, x,0,5" gives {2, 5}, because "x"
     * fails to parse and 0 is not positive.
     */
    private static Set<Integer> decodeSlotSet(String encoded) {
        Set<Integer> slots = new HashSet<>();
        if (encoded == null || encoded.isBlank()) {
            return slots;
        }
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
     * Keeps only slots in 1..max(1, maxSlots). With maxSlots 6, [0, 2, 7, null] gives {2}; with
     * maxSlots 0 only slot 1 can survive.
     */
    private static Set<Integer> sanitizeSlotSet(List<Integer> rawSlots, int maxSlots) {
        Set<Integer> sanitized = new HashSet<>();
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

    /**
     * Re-applies the 1..max(1, teamSize) range after the team changes and rewrites both synced
     * strings. A shrink from six to four Pokémon therefore drops slots 5 and 6.
     */
    private void pruneGimmickSlotSelections() {
        int maxSlot = Math.max(1, teamSize);
        allowedTeraSlots.removeIf(slot -> slot == null || slot < 1 || slot > maxSlot);
        allowedDynamaxSlots.removeIf(slot -> slot == null || slot < 1 || slot > maxSlot);
        entityData.set(ALLOWED_TERA_SLOTS, encodeSlotSet(allowedTeraSlots));
        entityData.set(ALLOWED_DYNAMAX_SLOTS, encodeSlotSet(allowedDynamaxSlots));
    }

    /**
     * Maps each clone Pokémon's UUID to its 1-based list position. Null entries still use up a
     * position, so numbering follows the list as stored.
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
     * Rebuilds a GameProfile from the cached texture so clients can skin the model without a
     * lookup. It returns null when no texture value is cached or construction throws; the
     * signature is attached only when non-blank.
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
     * Also sets yRotO, the previous-tick yaw, so rendering does not interpolate from an older
     * angle.
     */
    private void applyCloneYaw(float yaw) {
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
        this.yRotO = yaw;
    }

    /**
     * Registers a default for every accessor declared above. The string defaults, such as "Custom
     * Rules", "Medium" and "[]", match the field initializers, so a fresh entity reads the same
     * values from either store.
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
        builder.define(LEVEL_LIMIT_ENABLED, false);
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

    /**
     * Fixed player-sized hitbox of 0.6 by 1.8 blocks in every pose.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(0.6F, 1.8F);
    }

    /**
     * Rebuilds clonedTeam from the player's current party. Each non-null Pokémon is copied,
     * detached from its store and healed. A copy that fails is logged and skipped, so teamSize
     * counts only successes and later slots move up one place.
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
                if (clonedPokemon == null) {
                    CobblemonSecretBaseTrainer.LOGGER.warn("Failed to clone party Pokemon for battle clone snapshot: {}", pokemon.getSpecies().getName());
                    continue;
                }
                clonedPokemon.heal();
                clonedTeam.add(clonedPokemon);
                teamSize++;
            }
        }
        // Runs after the new teamSize is known, so gimmick slots beyond the new team are dropped.
        pruneGimmickSlotSelections();
    }
    
    /**
     * Builds a fresh TrainerNPC from the current team and difficulty, then registers the clone
     * under its battle name. With an empty team or off a server level it does nothing, and any
     * existing trainer stays.
     */
    private void createTrainer() {
        if (!clonedTeam.isEmpty() && level() instanceof ServerLevel serverLevel) {
            Pokemon[] team = clonedTeam.toArray(new Pokemon[0]);
            TrainerBag bag = new TrainerBag(); // Empty bag
            
            // Create a hidden, inert dummy entity for the TrainerNPC constructor
            Zombie dummyEntity = new Zombie(EntityType.ZOMBIE, serverLevel);
            // The dummy Zombie only satisfies the TrainerNPC constructor. It is never added to the
            // level here, and its flags keep it inert and unseen.
            dummyEntity.setPos(position());
            dummyEntity.setInvulnerable(true);
            dummyEntity.setNoAi(true);
            dummyEntity.setSilent(true);
            dummyEntity.setInvisible(true);
            dummyEntity.setCustomName(Component.literal(getBattleName()));
            dummyEntity.setCustomNameVisible(false);
            
            // Create AI based on difficulty setting
            RCTBattleAI battleAI = createAIForDifficulty(aiDifficulty);
            
            // The team array is built from clonedTeam's Pokémon objects, so level changes made
            // through clonedTeam later are seen by this trainer.
            trainer = new TrainerNPC(Text.literal(getBattleName()), team, bag, battleAI, dummyEntity);

            // Register the clone under its battle name
            CobblemonSecretBaseTrainer.registerBattleClone(getBattleName(), this);
        }
    }
    
    /**
     * Maps a difficulty name, case-insensitively, to RCT bias values. Harder levels raise every
     * bias and shrink the max select margin, from 0.3 on easy to 0.05 on extreme, and unknown
     * names fall to the medium values.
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
    
    /**
     * Public entry point for right-clicks; all logic sits in handleInteraction.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return this.handleInteraction(player, hand);
    }
    
    /**
     * Only the server acts. Order matters: the copy tool is checked first, then configuration
     * access, then the configured gate, then dialogue, then the challenge screen.
     */
    private InteractionResult handleInteraction(Player player, InteractionHand hand) {
        // Only the server acts; the client always gets SUCCESS so the hand swing plays without
        // side effects.
        if (!level().isClientSide && player instanceof ServerPlayer serverPlayer) {
            ItemStack heldItem = player.getItemInHand(hand);
            UUID ownerUUID = this.getOwnerUUID();
            boolean isOwner = ownerUUID != null && ownerUUID.equals(player.getUUID());
            // Server-wide switch; admins still need permission level 2 to open other players'
            // configurations.
            boolean canAdminConfigureOthers = ServerConfig.get().canAdminsEditOtherClones();

            // Holding a Battle Clone item stores this clone's configuration on it. This always
            // needs permission level 2, even for the owner.
            if (heldItem.getItem() instanceof BattleCloneItem) {
                if (!serverPlayer.hasPermissions(2)) {
                    serverPlayer.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.copy_requires_op"));
                    return InteractionResult.FAIL;
                }

                // A permitted player without ownership or the admin switch falls through to the
                // normal configure or challenge handling below.
                if (isOwner || canAdminConfigureOthers) {
                    CompoundTag copiedConfig = createCopiedConfigurationTag();
                    // createCopiedConfigurationTag is never empty in practice, since
                    // addAdditionalSaveData always writes keys; the check only guards against
                    // writing a blank copy.
                    if (!copiedConfig.isEmpty()) {
                        BattleCloneItem.setCopiedCloneConfig(heldItem, copiedConfig);
                        // Marking the inventory changed and broadcasting makes the item's new data
                        // reach the client right away.
                        serverPlayer.getInventory().setChanged();
                        serverPlayer.inventoryMenu.broadcastChanges();
                        serverPlayer.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.copy_success"));
                        return InteractionResult.SUCCESS;
                    }
                }
            }
            
            // Owners can always configure; other operators only while the server allows admin
            // edits.
            boolean canConfigure = isOwner || (serverPlayer.hasPermissions(2) && canAdminConfigureOthers);
            if (canConfigure) {
                NetworkHelper.sendToClient(serverPlayer, new OpenCloneConfigPacket(this.getId()));
                return InteractionResult.SUCCESS;
            }
            
            // Players who cannot configure the clone can only interact once it is configured
            if (!entityData.get(CONFIGURED)) {
                player.sendSystemMessage(Component.literal("This Battle Clone hasn't been configured yet!"));
                return InteractionResult.FAIL;
            }

            // Configured dialogue takes precedence over the challenge screen.
            if (this.hasConfiguredDialogues()) {
                startInteractionDialogueForPlayer(serverPlayer);
                return InteractionResult.SUCCESS;
            }

            // Reached only by non-owners on a configured clone without interaction dialogue.
            openBattleChallengeScreen(serverPlayer);

            return InteractionResult.SUCCESS;
        }
        
        return InteractionResult.SUCCESS;
    }
    
    /**
     * Reads DISPLAY_NAME, so the nameplate follows custom names and the configure prompt.
     */
    @Override
    public Component getName() {
        return Component.literal(getCloneDisplayName());
    }
    
    @Override
    public boolean shouldShowName() {
        return true; // Always show the name
    }
    
    /**
     * Always false, so the clone is never removed for being far from players.
     */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false; // Prevent despawning
    }
    
    // ==========================================
    // Copy / paste clone configuration helpers
    // ==========================================

    private static void stripExcludedConfigurationKeys(CompoundTag tag, Set<String> excludedKeys) {
        // Changes the given tag in place. Callers that must keep the source intact pass a copy.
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
        // Starts from the full save, so everything not in COPIED_CONFIG_EXCLUDED_KEYS goes with
        // the copy, including the cloned team JSON and reward items.
        CompoundTag tag = new CompoundTag();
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

        // Copied first so the item's stored tag is not stripped.
        CompoundTag sanitizedTag = copiedConfigTag.copy();
        stripExcludedCopiedConfigurationKeys(sanitizedTag);

        // Most keys are only applied when present, but some, such as the tera and dynamax slot
        // fields, reward commands and dialogue JSON, are reset when absent. A tag from
        // createCopiedConfigurationTag always contains them.
        this.readAdditionalSaveData(sanitizedTag);
        // DisplayName is excluded from the copy, so it is recomputed from this clone's own owner
        // and custom name.
        refreshDisplayNameFromOwnerAndCustomName();
        markPersistentDataDirty();
    }

    /**
     * Creates a persistence tag intended for file storage.
     * Keys excluded from config files are removed.
     */
    public CompoundTag createPersistentConfigurationTagForFile() {
        // Used for the mirrored config file. Per-player history and the win and loss counts are
        // stripped, and owner and placement data stay.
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
        // Unstripped snapshot including stats, cooldowns and per-player history.
        CompoundTag tag = new CompoundTag();
        this.addAdditionalSaveData(tag);
        return tag;
    }

    /**
     * Negative values become 0, which lets walking conversion proceed on the next tick.
     */
    public void setRandomWalkingResumeCooldownTicks(int ticks) {
        this.randomWalkingResumeCooldownTicks = Math.max(0, ticks);
    }

    /**
     * Lazily fills a missing anchor with the current position before returning it.
     */
    public Vec3 getRandomWalkingAnchorPosition() {
        ensureRandomWalkingAnchorInitialized();
        return new Vec3(randomWalkingAnchorX, randomWalkingAnchorY, randomWalkingAnchorZ);
    }

    /**
     * Applies a previously saved configuration tag from a file to this clone and triggers persistence.
     */
    public void applyPersistentConfigurationTagFromFile(CompoundTag configTag) {
        // Same flow as applyCopiedConfiguration, but strips the config-file key set, so owner and
        // placement data from the file are applied.
        if (configTag == null || configTag.isEmpty()) return;

        CompoundTag sanitizedTag = configTag.copy();
        stripExcludedConfigFileKeys(sanitizedTag);

        this.readAdditionalSaveData(sanitizedTag);
        refreshDisplayNameFromOwnerAndCustomName();
        markPersistentDataDirty();
    }

    /**
     * Gives the same result as updateDisplayName: the custom name when it is non-blank, otherwise
     * "<owner>'s Battle Clone".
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
     * True when at least one dialogue entry exists; interaction then starts dialogue instead of
     * opening the challenge screen.
     */
    public boolean hasConfiguredDialogues() {
        // Only the interaction list counts; line-of-sight entries alone do not redirect
        // right-clicks.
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

    /**
     * Queue toggle for co-op. A player already queued skips the eligibility checks, so a second
     * request always reaches toggleQueue and can leave the queue.
     */
    private void handleCoopInteraction(ServerPlayer player) {
        if (player == null) return;

        boolean alreadyQueued = CloneCoopMatchmaking.isQueuedForClone(player, this);
        if (!alreadyQueued && !canQueueForCoop(player, true)) {
            return;
        }

        // The result is either leaving, waiting in the queue, or a match whose partner is
        // returned.
        CloneCoopMatchmaking.ToggleResult queueResult = CloneCoopMatchmaking.toggleQueue(player, this);

        if (queueResult.state() == CloneCoopMatchmaking.QueueState.LEFT_QUEUE) {
            player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.left_queue"));
            return;
        }

        if (queueResult.state() == CloneCoopMatchmaking.QueueState.QUEUED) {
            player.sendSystemMessage(
                    Component.translatable(
                            "message.cobblemon-secret-base-trainer.coop.waiting",
                            CloneCoopMatchmaking.getQueueTimeoutSeconds()
                    ).withStyle(ChatFormatting.GREEN)
            );
            return;
        }

        // A match result without a partner is reported as still waiting.
        ServerPlayer partner = queueResult.partner();
        if (partner == null) {
            player.sendSystemMessage(
                    Component.translatable(
                            "message.cobblemon-secret-base-trainer.coop.waiting",
                            CloneCoopMatchmaking.getQueueTimeoutSeconds()
                    ).withStyle(ChatFormatting.GREEN)
            );
            return;
        }

        // The partner is checked without warnings; only the requesting player hears that the
        // partner cannot fight.
        if (!canQueueForCoop(partner, false)) {
            player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.partner_unavailable"));
            return;
        }

        startCoopBattle(player, partner);
    }

    /**
     * Ordinary right-click dialogue. It excludes the victory start line so post-win text does not
     * appear in normal conversation.
     */
    private void startInteractionDialogueForPlayer(ServerPlayer player) {
        startDialogueForPlayer(
                player,
                false,
                false,
                false,
                false,
                0,
                getPostWinExcludedStep(false)
        );
    }

    private int getPostWinExcludedStep(boolean useLineOfSightDialogue) {
        List<CloneDialogueEntry> activeEntries = useLineOfSightDialogue ? lineOfSightDialogueEntries : dialogueEntries;
        if (activeEntries.isEmpty()) {
            return -1;
        }

        boolean enabled = useLineOfSightDialogue ? lineOfSightVictoryDialogueOnWin : victoryDialogueOnWin;
        if (!enabled) {
            return -1;
        }

        int candidate = useLineOfSightDialogue
                ? lineOfSightVictoryDialogueStartLine - 1
                : victoryDialogueStartLine - 1;
        // Any out-of-range candidate becomes -1, so nothing is excluded.
        return candidate >= 0 && candidate < activeEntries.size() ? candidate : -1;
    }

    /**
     * Plain conversation: no forced battle, no line-of-sight list, no bypass, no exclusion.
     */
    private void startDialogueForPlayer(ServerPlayer player) {
        startDialogueForPlayer(player, false, false, false, false, 0, -1);
    }

    private void startDialogueForPlayer(ServerPlayer player, boolean forceBattleAfterDialogue, boolean useLineOfSightDialogue) {
        startDialogueForPlayer(player, forceBattleAfterDialogue, useLineOfSightDialogue, false, false, 0, -1);
    }

    private void startDialogueForPlayer(ServerPlayer player, boolean forceBattleAfterDialogue, boolean useLineOfSightDialogue,
            boolean ignoreOncePerPlayer) {
        startDialogueForPlayer(player, forceBattleAfterDialogue, useLineOfSightDialogue, ignoreOncePerPlayer, false, 0, -1);
    }

    /**
     * Core starter. Every per-player flag is set or cleared to match the arguments, so nothing
     * from an earlier conversation leaks in. When no step is eligible the battle may start at
     * once, with warnings off.
     */
    private void startDialogueForPlayer(ServerPlayer player, boolean forceBattleAfterDialogue, boolean useLineOfSightDialogue,
            boolean ignoreOncePerPlayer, boolean suppressConfiguredBattleAfterDialogue, int desiredStartStep, int excludedStepIndex) {
        // An empty list is a silent no-op and leaves any earlier per-player state untouched.
        List<CloneDialogueEntry> activeEntries = useLineOfSightDialogue ? lineOfSightDialogueEntries : dialogueEntries;
        if (activeEntries.isEmpty()) return;
        UUID playerId = player.getUUID();
        if (forceBattleAfterDialogue) {
            forceBattleAfterDialoguePlayers.add(playerId);
        } else {
            forceBattleAfterDialoguePlayers.remove(playerId);
        }
        if (suppressConfiguredBattleAfterDialogue) {
            suppressConfiguredBattleAfterDialoguePlayers.add(playerId);
        } else {
            suppressConfiguredBattleAfterDialoguePlayers.remove(playerId);
        }
        // The exclusion is stored only when it indexes into the active list; otherwise any older
        // exclusion for this player is removed.
        int sanitizedExcludedStep = -1;
        if (excludedStepIndex >= 0 && excludedStepIndex < activeEntries.size()) {
            sanitizedExcludedStep = excludedStepIndex;
            excludedDialogueStepPlayers.put(playerId, sanitizedExcludedStep);
        } else {
            excludedDialogueStepPlayers.remove(playerId);
        }
        if (useLineOfSightDialogue) {
            activeLineOfSightDialoguePlayers.add(playerId);
        } else {
            activeLineOfSightDialoguePlayers.remove(playerId);
        }
        if (ignoreOncePerPlayer) {
            ignoreOncePerPlayerDialoguePlayers.add(playerId);
        } else {
            ignoreOncePerPlayerDialoguePlayers.remove(playerId);
        }
        // Negative start steps are lifted to 0. From there, seen once-per-player entries and the
        // excluded step are skipped.
        int firstStep = findNextEligibleDialogueStep(playerId, activeEntries, Math.max(0, desiredStartStep),
                useLineOfSightDialogue, ignoreOncePerPlayer, sanitizedExcludedStep);
        // The suppress flag is read before clearActiveDialogueState removes it.
        if (firstStep < 0) {
            boolean suppressStartBattle = suppressConfiguredBattleAfterDialoguePlayers.contains(playerId);
            clearActiveDialogueState(playerId);
            if (!suppressStartBattle && (startBattleAfterDialogue || forceBattleAfterDialogue)) {
                startConfiguredBattle(player, false, useLineOfSightDialogue);
            }
            return;
        }

        // The stored step is what handleDialogueChoice compares incoming answers against.
        activeDialogueSteps.put(playerId, firstStep);
        sendDialogueStep(player, firstStep, activeEntries, useLineOfSightDialogue, ignoreOncePerPlayer);
    }

    public void startDialogueForTest(ServerPlayer player) {
        startDialogueForTest(player, false);
    }

    /**
     * Test preview for configurers. It reports an empty list in chat and ignores once-per-player
     * rules, so every line shows and nothing is marked seen.
     */
    public void startDialogueForTest(ServerPlayer player, boolean useLineOfSightDialogue) {
        List<CloneDialogueEntry> activeEntries = useLineOfSightDialogue ? lineOfSightDialogueEntries : dialogueEntries;
        if (activeEntries.isEmpty()) {
            player.sendSystemMessage(Component.literal("No dialogue lines configured for this clone."));
            return;
        }

        startDialogueForPlayer(player, false, useLineOfSightDialogue, true);
    }

    /**
     * Opens the post-win conversation. It prefers the line-of-sight list when the battle came from
     * line of sight and that victory mode is on, and otherwise uses the interaction list. It
     * returns whether a step was actually sent.
     */
    private boolean startVictoryDialogueForPlayer(ServerPlayer player, boolean preferredLineOfSightDialogue) {
        if (player == null) return false;

        if (preferredLineOfSightDialogue && lineOfSightVictoryDialogueOnWin && !lineOfSightDialogueEntries.isEmpty()) {
            int maxStartStep = lineOfSightDialogueEntries.size() - 1;
            int startStep = Math.max(0, Math.min(maxStartStep, lineOfSightVictoryDialogueStartLine - 1));
            // The flags ignore once-per-player rules and suppress the configured follow-up battle,
            // so a finished victory conversation never starts a fight.
            startDialogueForPlayer(player, false, true, true, true, startStep, -1);
            return activeDialogueSteps.containsKey(player.getUUID());
        }

        if (victoryDialogueOnWin && !dialogueEntries.isEmpty()) {
            int maxStartStep = dialogueEntries.size() - 1;
            int startStep = Math.max(0, Math.min(maxStartStep, victoryDialogueStartLine - 1));
            startDialogueForPlayer(player, false, false, true, true, startStep, -1);
            return activeDialogueSteps.containsKey(player.getUUID());
        }

        return false;
    }

    /**
     * Queues a delayed victory dialogue when either list may be used. Scheduling the same player
     * again restarts the countdown at 20.
     */
    private void scheduleVictoryDialogueForPlayer(ServerPlayer player, boolean useLineOfSightDialogue) {
        if (player == null) return;

        // The line-of-sight choice is made here and stored, so the battle context does not need to
        // survive until the dialogue opens.
        boolean canUseLineOfSight = useLineOfSightDialogue
                && lineOfSightVictoryDialogueOnWin
                && !lineOfSightDialogueEntries.isEmpty();
        boolean canUseInteract = victoryDialogueOnWin && !dialogueEntries.isEmpty();
        if (!canUseLineOfSight && !canUseInteract) return;

        UUID playerId = player.getUUID();
        // Victory dialogue opens after a short delay in ticks
        pendingVictoryDialogueTicks.put(playerId, VICTORY_DIALOGUE_INITIAL_DELAY_TICKS);
        pendingVictoryDialogueLineOfSight.put(playerId, canUseLineOfSight);
    }

    /**
     * Counts each pending entry down once per server tick. With the initial 20 the dialogue opens
     * on the 20th call; players who went offline are dropped.
     */
    private void tickPendingVictoryDialogueQueue(ServerLevel serverLevel) {
        if (pendingVictoryDialogueTicks.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Integer>> iterator = pendingVictoryDialogueTicks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            // One tick is used up before the test, so an entry is due when it would reach zero.
            int ticksRemaining = entry.getValue() - 1;
            if (ticksRemaining > 0) {
                entry.setValue(ticksRemaining);
                continue;
            }

            UUID playerId = entry.getKey();
            // Removal goes through the iterator because the map is being walked; removing through
            // the map here would break the iteration.
            iterator.remove();

            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(playerId);
            if (player == null || player.isRemoved()) {
                pendingVictoryDialogueLineOfSight.remove(playerId);
                continue;
            }

            boolean useLineOfSightDialogue = pendingVictoryDialogueLineOfSight.getOrDefault(playerId, false);
            pendingVictoryDialogueLineOfSight.remove(playerId);
            startVictoryDialogueForPlayer(player, useLineOfSightDialogue);
        }
    }

    /**
     * Sends one step to the client. A once-per-player entry is marked seen at send time, not when
     * it is answered. Options with blank text are left out of the packet.
     */
    private void sendDialogueStep(ServerPlayer player, int stepIndex, List<CloneDialogueEntry> activeEntries,
            boolean useLineOfSightDialogue, boolean ignoreOncePerPlayer) {
        if (stepIndex < 0 || stepIndex >= activeEntries.size()) {
            return;
        }
        CloneDialogueEntry entry = activeEntries.get(stepIndex);
        if (entry == null) {
            return;
        }
        // Tests and victory dialogue pass the bypass flag, so they never use up once-per-player
        // entries.
        if (!ignoreOncePerPlayer && entry.oncePerPlayer()) {
            markDialogueEntrySeen(player.getUUID(), entry, useLineOfSightDialogue);
        }
        // Option texts and preview species ids are built as parallel lists; a non-give command
        // yields "" in the species list.
        List<String> options = new ArrayList<>();
        List<String> optionPokemonSpeciesIds = new ArrayList<>();
        for (CloneDialogueOption option : entry.options()) {
            if (option == null || option.text() == null || option.text().isBlank()) continue;
            options.add(option.text());
            optionPokemonSpeciesIds.add(resolvePokemonPreviewSpeciesId(option.command()));
        }
        NetworkHelper.sendToClient(player, new OpenDialoguePacket(
                this.getId(),
                getBattleName(),
                stepIndex,
                activeEntries.size(),
                entry.text(),
                options,
                optionPokemonSpeciesIds
        ));
    }

    /**
     * Processes an answer. Answers for a step other than the player's current one are dropped,
     * which ignores stale or repeated clicks. The option's command runs first, then a battle, an
     * end, a jump or the next step is chosen.
     */
    public void handleDialogueChoice(ServerPlayer player, int stepIndex, int optionIndex) {
        UUID playerId = player.getUUID();
        Integer activeStep = activeDialogueSteps.get(playerId);
        // A player with no active conversation is ignored as well.
        if (activeStep == null || activeStep != stepIndex) {
            return;
        }
        boolean useLineOfSightDialogue = activeLineOfSightDialoguePlayers.contains(playerId);
        boolean ignoreOncePerPlayer = ignoreOncePerPlayerDialoguePlayers.contains(playerId);
        List<CloneDialogueEntry> activeEntries = useLineOfSightDialogue ? lineOfSightDialogueEntries : dialogueEntries;
        // Guards an index that no longer fits the list; the conversation is closed cleanly
        // instead.
        if (stepIndex < 0 || stepIndex >= activeEntries.size()) {
            clearActiveDialogueState(playerId);
            closeDialogueScreen(player);
            return;
        }
        boolean forceBattleAfterDialogue = forceBattleAfterDialoguePlayers.contains(playerId);

        CloneDialogueEntry entry = activeEntries.get(stepIndex);
        boolean startBattleFromAnswer = false;
        int forcedNextStep = -1;
        boolean endDialogueFromAnswer = false;
        // An option index out of range runs no command and just moves on to the next step.
        if (optionIndex >= 0 && optionIndex < entry.options().size()) {
            CloneDialogueOption option = entry.options().get(optionIndex);
            if (option != null && option.command() != null && !option.command().isBlank()) {
                executeDialogueCommand(player, option.command());
            }
            if (option != null && option.startBattleOnSelect()) {
                startBattleFromAnswer = true;
            }
            if (option != null) {
                // jumpToLine 0 ends the conversation, a positive value jumps to that 1-based line
                // (4 means index 3), and a negative value continues in order.
                if (option.jumpToLine() == 0) {
                    endDialogueFromAnswer = true;
                } else if (option.jumpToLine() > 0) {
                    forcedNextStep = option.jumpToLine() - 1;
                }
            }
        }

        // startBattleOnSelect wins over any jump. The battle starts with warnings on, so the
        // player learns why it might fail.
        if (startBattleFromAnswer) {
            clearActiveDialogueState(playerId);
            closeDialogueScreen(player);
            startConfiguredBattle(player, true, useLineOfSightDialogue);
            return;
        }

        if (endDialogueFromAnswer) {
            finishDialogue(player, playerId, forceBattleAfterDialogue);
            return;
        }

        // The requested step may still move forward past seen or excluded entries; running off the
        // end finishes the dialogue.
        int requestedNextStep = forcedNextStep >= 0 ? forcedNextStep : stepIndex + 1;
        int excludedStep = excludedDialogueStepPlayers.getOrDefault(playerId, -1);
        int nextStep = findNextEligibleDialogueStep(playerId, activeEntries, requestedNextStep, useLineOfSightDialogue,
                ignoreOncePerPlayer, excludedStep);
        if (nextStep >= 0) {
            activeDialogueSteps.put(playerId, nextStep);
            sendDialogueStep(player, nextStep, activeEntries, useLineOfSightDialogue, ignoreOncePerPlayer);
            return;
        }

        finishDialogue(player, playerId, forceBattleAfterDialogue);
    }

    /**
     * Reads the line-of-sight and suppress flags before clearing, because clearActiveDialogueState
     * removes both.
     */
    private void finishDialogue(ServerPlayer player, UUID playerId, boolean forceBattleAfterDialogue) {
        boolean useLineOfSightDialogue = activeLineOfSightDialoguePlayers.contains(playerId);
        boolean suppressStartBattle = suppressConfiguredBattleAfterDialoguePlayers.contains(playerId);
        clearActiveDialogueState(playerId);
        closeDialogueScreen(player);
        if (!suppressStartBattle && (startBattleAfterDialogue || forceBattleAfterDialogue)) {
            startConfiguredBattle(player, true, useLineOfSightDialogue);
        }
    }

    private void closeDialogueScreen(ServerPlayer player) {
        if (player == null) {
            return;
        }

        NetworkHelper.sendToClient(player, new CloseDialoguePacket(this.getId()));
    }

    /**
     * Clears only conversation state; pending victory dialogues and once-per-player history stay.
     */
    private void clearActiveDialogueState(UUID playerId) {
        activeDialogueSteps.remove(playerId);
        activeLineOfSightDialoguePlayers.remove(playerId);
        forceBattleAfterDialoguePlayers.remove(playerId);
        suppressConfiguredBattleAfterDialoguePlayers.remove(playerId);
        excludedDialogueStepPlayers.remove(playerId);
        ignoreOncePerPlayerDialoguePlayers.remove(playerId);
    }

    /**
     * Starts a battle in the clone's saved format. Warnings go to chat only when asked, so a
     * battle started automatically at the end of dialogue fails quietly.
     */
    private boolean startConfiguredBattle(ServerPlayer player, boolean sendWarnings, boolean useLineOfSightContext) {
        String format = this.entityData.get(BATTLE_FORMAT);
        if (format == null || format.isBlank()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("This Battle Clone has no battle format selected."));
            }
            return false;
        }

        if (trainer == null || clonedTeam.isEmpty()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("Battle Clone has no team!"));
            }
            return false;
        }

        return startBattle(player, format, useLineOfSightContext);
    }

    /**
     * Returns true when there are no requirements or the player's saved progress holds every
     * required link id; otherwise it can message which ones are missing.
     */
    public boolean canPlayerStartLinkedBattle(ServerPlayer player, boolean sendMessage) {
        if (player == null) {
            return false;
        }

        List<String> requiredIds = getRequiredDefeatLinkIds();
        if (requiredIds.isEmpty()) {
            return true;
        }

        CloneLinkProgressSavedData progress = CloneLinkProgressSavedData.get(player.server);
        List<String> missingIds = progress.getMissingRequiredIds(player.getUUID(), requiredIds);
        if (missingIds.isEmpty()) {
            return true;
        }

        if (sendMessage) {
            sendMissingRequiredDefeatsMessage(player, missingIds);
        }
        return false;
    }

    /**
     * A custom template that renders non-blank is sent as it is; otherwise a yellow translated
     * message lists the missing ids.
     */
    private void sendMissingRequiredDefeatsMessage(ServerPlayer player, List<String> missingIds) {
        if (player == null || missingIds == null || missingIds.isEmpty()) {
            return;
        }

        String customMessage = CloneLinkUtils.applyLockMessageTemplate(
                requiredDefeatsLockedMessage,
                getBattleName(),
                missingIds
        );
        if (!customMessage.isBlank()) {
            player.sendSystemMessage(Component.literal(customMessage));
            return;
        }

        player.sendSystemMessage(
                Component.translatable(
                        "message.cobblemon-secret-base-trainer.required_defeats_locked",
                        CloneLinkUtils.formatIdList(missingIds)
                ).withStyle(ChatFormatting.YELLOW)
        );
    }

    /**
     * Linear scan from startIndex. It skips the excluded index and null entries, and skips
     * once-per-player entries the player has seen unless the bypass is set. With entries [A, B*,
     * C], B* seen and start 1, it returns 2.
     */
    private int findNextEligibleDialogueStep(UUID playerId, List<CloneDialogueEntry> activeEntries, int startIndex,
            boolean useLineOfSightDialogue, boolean ignoreOncePerPlayer, int excludedStepIndex) {
        int index = Math.max(0, startIndex);
        for (int i = index; i < activeEntries.size(); i++) {
            if (i == excludedStepIndex) {
                continue;
            }
            CloneDialogueEntry entry = activeEntries.get(i);
            if (entry == null) {
                continue;
            }
            if (ignoreOncePerPlayer || !entry.oncePerPlayer() || !hasPlayerSeenDialogueEntry(playerId, entry, useLineOfSightDialogue)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A player with no recorded keys has seen nothing.
     */
    private boolean hasPlayerSeenDialogueEntry(UUID playerId, CloneDialogueEntry entry, boolean useLineOfSightDialogue) {
        Set<String> seenKeys = oncePerPlayerDialogueSeenKeys.get(playerId);
        if (seenKeys == null || seenKeys.isEmpty()) {
            return false;
        }
        return seenKeys.contains(getDialogueEntryKey(entry, useLineOfSightDialogue));
    }

    private void markDialogueEntrySeen(UUID playerId, CloneDialogueEntry entry, boolean useLineOfSightDialogue) {
        if (playerId == null || entry == null) {
            return;
        }
        oncePerPlayerDialogueSeenKeys
                .computeIfAbsent(playerId, key -> new HashSet<>())
                .add(getDialogueEntryKey(entry, useLineOfSightDialogue));
    }

    // Builds a key from the entry's text and options, joined by control-character separators
    private String getDialogueEntryKey(CloneDialogueEntry entry, boolean useLineOfSightDialogue) {
        // The prefix keeps interaction and line-of-sight entries with identical content apart.
        // Control-character separators keep text, command, battle flag and jump of each option
        // from running together.
        StringBuilder builder = new StringBuilder(useLineOfSightDialogue ? "los|" : "interact|");
        builder.append(entry.text() == null ? "" : entry.text());
        for (CloneDialogueOption option : entry.options()) {
            builder.append('\u001f');
            if (option != null) {
                builder.append(option.text() == null ? "" : option.text());
                builder.append('\u001e');
                builder.append(option.command() == null ? "" : option.command());
                builder.append('\u001d');
                builder.append(option.startBattleOnSelect() ? "1" : "0");
                builder.append('\u001c');
                builder.append(option.jumpToLine());
            }
        }
        return builder.toString();
    }

    /**
     * Keeps only seen keys that still match a current once-per-player entry, and drops players
     * left with nothing.
     */
    private void pruneOncePerPlayerDialogueSeenKeys() {
        Set<String> validKeys = new HashSet<>();
        for (CloneDialogueEntry entry : dialogueEntries) {
            if (entry != null && entry.oncePerPlayer()) {
                validKeys.add(getDialogueEntryKey(entry, false));
            }
        }
        for (CloneDialogueEntry entry : lineOfSightDialogueEntries) {
            if (entry != null && entry.oncePerPlayer()) {
                validKeys.add(getDialogueEntryKey(entry, true));
            }
        }

        // With no once-per-player entries left, all history is dropped at once.
        if (validKeys.isEmpty()) {
            oncePerPlayerDialogueSeenKeys.clear();
            return;
        }

        // retainAll trims each player's set in place; the entry is removed when the set ends up
        // empty.
        oncePerPlayerDialogueSeenKeys.entrySet().removeIf(entry -> {
            entry.getValue().retainAll(validKeys);
            return entry.getValue().isEmpty();
        });
    }

    /**
     * Turns a dialogue option command into a species resource id string for the client preview, or
     * "" when the command does not clearly name a species.
     */
    private String resolvePokemonPreviewSpeciesId(String rawCommand) {
        String speciesToken = parseGivePokemonSpeciesToken(rawCommand);
        if (speciesToken.isBlank()) {
            return "";
        }

        Species species = resolveSpeciesForPreview(speciesToken);
        return species == null ? "" : species.getResourceIdentifier().toString();
    }

    /**
     * Pulls the species from a give command. It strips a leading slash and a bracketed prefix,
     * then reads species= or falls back to the first argument. "givepokemon pikachu level=5" has
     * no species= key, so it yields "pikachu".
     */
    private String parseGivePokemonSpeciesToken(String rawCommand) {
        if (rawCommand == null || rawCommand.isBlank()) {
            return "";
        }

        String command = rawCommand.trim();
        if (command.startsWith("/")) {
            command = command.substring(1).trim();
        }

        // Support commands prefixed by player context in brackets, e.g. [Steve] givepokemon ...
        if (command.startsWith("[")) {
            int contextEnd = command.indexOf(']');
            if (contextEnd > 0 && contextEnd + 1 < command.length()) {
                command = command.substring(contextEnd + 1).trim();
            }
        }

        if (command.isBlank()) {
            return "";
        }

        // Splitting on whitespace means a quoted name with spaces is cut into several tokens.
        String[] tokens = command.split("\\s+");
        if (tokens.length < 2) {
            return "";
        }

        String commandName = tokens[0].toLowerCase(Locale.ROOT);
        int propertiesStartIndex;
        // For givepokemonother, tokens[1] is the target, so species data starts at tokens[2].
        if (GIVE_POKEMON_COMMANDS.contains(commandName)) {
            propertiesStartIndex = 1;
        } else if (GIVE_POKEMON_OTHER_COMMANDS.contains(commandName)) {
            propertiesStartIndex = 2;
        } else {
            return "";
        }

        if (tokens.length <= propertiesStartIndex) {
            return "";
        }

        String speciesToken = parseSpeciesPropertyValue(tokens, propertiesStartIndex);
        if (speciesToken.isBlank()) {
            speciesToken = stripWrappingQuotes(tokens[propertiesStartIndex]);
        }
        // Trailing commas or semicolons are removed, so "pikachu," previews as "pikachu".
        speciesToken = speciesToken.replaceAll("[,;]+$", "").trim();
        if (speciesToken.isBlank()) {
            return "";
        }

        String lowered = speciesToken.toLowerCase(Locale.ROOT);
        // Anything starting with "random" gets no preview, since such a command names no fixed
        // species.
        if (lowered.equals("random") || lowered.startsWith("random")) {
            return "";
        }

        // Skip unresolved placeholder tokens, e.g. {var}, %player%, etc.
        if (lowered.contains("{") || lowered.contains("}") || lowered.contains("%")) {
            return "";
        }

        return speciesToken;
    }

    /**
     * Scans from startIndex, splitting each token on commas, and returns the first non-blank value
     * whose key is "species". "level=5,species=eevee" yields "eevee".
     */
    private String parseSpeciesPropertyValue(String[] tokens, int startIndex) {
        for (int i = Math.max(0, startIndex); i < tokens.length; i++) {
            String token = stripWrappingQuotes(tokens[i]);
            if (token.isBlank()) {
                continue;
            }

            String[] fragments = token.split(",");
            for (String fragment : fragments) {
                String cleaned = stripWrappingQuotes(fragment).trim();
                int eqIndex = cleaned.indexOf('=');
                // Skips fragments with no key or no value, such as "=x" or "species=".
                if (eqIndex <= 0 || eqIndex >= cleaned.length() - 1) {
                    continue;
                }

                String key = cleaned.substring(0, eqIndex).trim().toLowerCase(Locale.ROOT);
                if (!"species".equals(key)) {
                    continue;
                }

                String value = stripWrappingQuotes(cleaned.substring(eqIndex + 1)).trim();
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * Removes one pair of matching outer quotes: "'eevee'" becomes eevee, while a lone quote
     * stays.
     */
    private String stripWrappingQuotes(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }

        String cleaned = token.trim();
        if (cleaned.length() >= 2
                && ((cleaned.startsWith("\"") && cleaned.endsWith("\""))
                || (cleaned.startsWith("'") && cleaned.endsWith("'")))) {
            return cleaned.substring(1, cleaned.length() - 1).trim();
        }
        return cleaned;
    }

    /**
     * First tries a namespaced id such as "cobblemon:eevee", then name lookups on the path part.
     * The spelling variants have spaces turned to underscores or removed, and hyphens or
     * underscores removed.
     */
    private Species resolveSpeciesForPreview(String rawToken) {
        if (rawToken == null || rawToken.isBlank()) {
            return null;
        }

        String token = rawToken.toLowerCase(Locale.ROOT).trim();
        Species byIdentifier = tryResolveSpeciesByIdentifier(token);
        if (byIdentifier != null) {
            return byIdentifier;
        }

        String pathPart = token.contains(":") ? token.substring(token.indexOf(':') + 1) : token;
        if (pathPart.isBlank()) {
            return null;
        }

        // Candidates that fail isValidSpeciesPath are skipped, so "mr mime" itself is never looked
        // up, but "mr_mime" and "mrmime" are.
        String[] candidates = new String[] {
            pathPart,
            pathPart.replace(' ', '_'),
            pathPart.replace(" ", ""),
            pathPart.replace("-", ""),
            pathPart.replace("_", "")
        };

        for (String candidate : candidates) {
            if (!isValidSpeciesPath(candidate)) {
                continue;
            }
            Species species = tryResolveSpeciesByName(candidate);
            if (species != null) {
                return species;
            }
        }

        return null;
    }

    /**
     * Only tokens containing a colon are tried; a parse or lookup exception becomes null.
     */
    private Species tryResolveSpeciesByIdentifier(String token) {
        if (token == null || token.isBlank() || !token.contains(":")) {
            return null;
        }
        try {
            ResourceLocation identifier = ResourceLocation.parse(token);
            return PokemonSpecies.INSTANCE.getByIdentifier(identifier);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private Species tryResolveSpeciesByName(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        try {
            return PokemonSpecies.INSTANCE.getByName(token);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Allows lowercase letters, digits and / . _ -, the character set of a resource location path.
     */
    private boolean isValidSpeciesPath(String token) {
        return token != null && token.matches("[a-z0-9/._-]+");
    }

    /**
     * Runs a configured command for a player. It strips a leading slash and replaces %player% with
     * the profile name and %clone% with the battle name, then executes it. Any exception is logged
     * and swallowed.
     */
    private void executeDialogueCommand(ServerPlayer player, String rawCommand) {
        if (rawCommand == null || rawCommand.isBlank() || player.server == null) {
            return;
        }

        String command = rawCommand.trim();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        command = command.replace("%player%", player.getGameProfile().getName());
        command = command.replace("%clone%", getBattleName());
        if (command.isBlank()) {
            return;
        }

        try {
            // The source uses the player as entity and position so selectors like @s act on them.
            // It runs at permission level 4 with output suppressed, whatever the player's own
            // permissions are.
            CommandSourceStack source = player.server.createCommandSourceStack()
                .withEntity(player)
                .withPosition(player.position())
                .withPermission(4)
                .withSuppressedOutput();
            player.server.getCommands().performPrefixedCommand(source, command);
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to execute dialogue command '{}' for {}",
                command, player.getGameProfile().getName(), e);
        }
    }

    /**
     * Runs the win command for a winner. Under the one-per-player rule, players already awarded
     * are skipped and the winner is recorded after the run.
     */
    private void executeRewardWinCommand(ServerPlayer winner) {
        if (winner == null || rewardWinCommand == null || rewardWinCommand.isBlank()) {
            return;
        }
        if (!rewardWinCommandOnePerPlayer) {
            executeDialogueCommand(winner, rewardWinCommand);
            return;
        }

        UUID winnerId = winner.getUUID();
        if (winnerId == null || rewardWinCommandAwardedPlayers.contains(winnerId)) {
            return;
        }

        executeDialogueCommand(winner, rewardWinCommand);
        // Recorded after the call; executeDialogueCommand catches its own exceptions, so the
        // player is marked even when the command failed.
        rewardWinCommandAwardedPlayers.add(winnerId);
    }

    private void executeRewardLossCommand(ServerPlayer loser) {
        if (loser == null || rewardLossCommand == null || rewardLossCommand.isBlank()) {
            return;
        }
        executeDialogueCommand(loser, rewardLossCommand);
    }

    /**
     * Public start that honors link requirements and carries no line-of-sight context.
     */
    public boolean startBattle(ServerPlayer challenger, String formatName) {
        return startBattle(challenger, formatName, false, false);
    }

    /**
     * Same start, but skips the required-defeat check.
     */
    public boolean startBattleIgnoringLinkRequirements(ServerPlayer challenger, String formatName) {
        return startBattle(challenger, formatName, false, true);
    }

    /**
     * The queued flag lets the client screen show the co-op queue state for this player.
     */
    public void openBattleChallengeScreen(ServerPlayer player) {
        if (player == null) {
            return;
        }
        NetworkHelper.sendToClient(player,
                new OpenCloneBattleScreenPacket(getId(), getBattleName(), getBattleFormat() == null ? "" : getBattleFormat(),
                        CloneCoopMatchmaking.isQueuedForClone(player, this)));
    }

    public void closeBattleChallengeScreen(ServerPlayer player) {
        if (player == null) {
            return;
        }
        NetworkHelper.sendToClient(player, new CloseCloneBattleScreenPacket(getId()));
    }

    public boolean startConfiguredBattleFromChallenge(ServerPlayer player) {
        return startConfiguredBattle(player, true, false);
    }

    /**
     * Owner test battle from the configuration screen. It requires a configured format, sends
     * co-op clones through the queue toggle, and otherwise starts without link checks. It returns
     * true for co-op even when the player was only queued.
     */
    public boolean startOwnerBattleFromConfig(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        String format = getBattleFormat();
        if (!isConfigured() || format == null || format.isBlank()) {
            player.sendSystemMessage(Component.literal("§eFirst select Single Battle, Double Battle, or Triple Battle!"));
            return false;
        }

        if (isCoopBattleEnabled()) {
            queueOrStartCoopBattle(player);
            return true;
        }

        return startBattleIgnoringLinkRequirements(player, format);
    }

    /**
     * Checks whether a player may join co-op without starting anything or rotating the team. The
     * order fixes which warning is shown, and the owner is exempt from link requirements and the
     * empty-pool check.
     */
    public boolean canQueueForCoop(ServerPlayer player, boolean sendWarnings) {
        if (player == null) {
            return false;
        }

        if (!isCoopBattleEnabled()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.disabled"));
            }
            return false;
        }

        UUID ownerUUID = getOwnerUUID();
        boolean ownerChallenging = ownerUUID != null && ownerUUID.equals(player.getUUID());
        if (!ownerChallenging && !canPlayerStartLinkedBattle(player, sendWarnings)) {
            return false;
        }

        // The pool check runs before the team check because the rotation that would fill the team
        // happens only when the battle starts.
        if (isRandomSavedTeamsOnChallenge() && savedTeamPoolJson.isEmpty() && !ownerChallenging) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("§cNo saved teams are synced for this clone yet."));
            }
            return false;
        }

        // Co-op and line-of-sight exclude each other, so a clone in line-of-sight mode refuses
        // co-op queues.
        if (isLineOfSightBattleEnabled()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.line_of_sight_disabled"));
            }
            return false;
        }

        if (trainer == null || clonedTeam.isEmpty()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("Battle Clone has no Pokemon!"));
            }
            return false;
        }

        // Two Pokémon are needed so the team can be split between the two clone trainers.
        if (clonedTeam.size() < 2) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("§cThis Battle Clone needs at least 2 Pokémon for co-op battles!"));
            }
            return false;
        }

        if (!ensureCloneBattleAvailable(player, sendWarnings)) {
            return false;
        }

        if (!validatePlayerBattleState(player, sendWarnings)) {
            return false;
        }

        if (!validateRewardsAvailable(player, sendWarnings)) {
            return false;
        }

        // Each co-op player needs at least one valid Pokémon and still has to pass every team
        // restriction.
        List<Pokemon> validTeam = collectValidBattleTeam(player);
        return validateChallengerRestrictions(player, validTeam, 1, "Co-op Double Battle", sendWarnings);
    }

    /**
     * Starts a two-player battle against the clone team split into two temporary trainers. Both
     * players must be distinct and pass the same gates as a single challenge, and the battle uses
     * the GEN_9_MULTI format.
     */
    public boolean startCoopBattle(ServerPlayer playerOne, ServerPlayer playerTwo) {
        if (playerOne == null || playerTwo == null || playerOne == playerTwo || playerOne.getUUID().equals(playerTwo.getUUID())) {
            return false;
        }

        if (!isCoopBattleEnabled()) {
            Component message = Component.translatable("message.cobblemon-secret-base-trainer.coop.disabled");
            playerOne.sendSystemMessage(message);
            playerTwo.sendSystemMessage(message);
            return false;
        }

        if (isLineOfSightBattleEnabled()) {
            Component message = Component.translatable("message.cobblemon-secret-base-trainer.coop.line_of_sight_disabled");
            playerOne.sendSystemMessage(message);
            playerTwo.sendSystemMessage(message);
            return false;
        }

        UUID ownerUUID = getOwnerUUID();
        // If either player is the owner, link requirements and the empty-pool check are skipped
        // for both.
        boolean ownerChallenging = ownerUUID != null
                && (ownerUUID.equals(playerOne.getUUID()) || ownerUUID.equals(playerTwo.getUUID()));

        // Link and pool checks and warnings go through playerOne only; team rotation happens here.
        if (!prepareCloneForBattleStart(playerOne, ownerChallenging, false, true)) {
            return false;
        }

        if (!validatePlayerBattleState(playerOne, true)) {
            return false;
        }
        if (!validatePlayerBattleState(playerTwo, true)) {
            return false;
        }
        if (!validateRewardsAvailable(playerOne, true)) {
            return false;
        }

        List<Pokemon> playerOneTeam = collectValidBattleTeam(playerOne);
        List<Pokemon> playerTwoTeam = collectValidBattleTeam(playerTwo);

        if (!validateChallengerRestrictions(playerOne, playerOneTeam, 1, "Co-op Double Battle", true)) {
            return false;
        }
        if (!validateChallengerRestrictions(playerTwo, playerTwoTeam, 1, "Co-op Double Battle", true)) {
            return false;
        }

        List<Pokemon> cloneTeam = new ArrayList<>();
        for (Pokemon pokemon : clonedTeam) {
            if (pokemon != null) {
                cloneTeam.add(pokemon);
            }
        }
        if (cloneTeam.size() < 2) {
            Component message = Component.literal("§cThis Battle Clone needs at least 2 Pokémon for co-op battles!");
            playerOne.sendSystemMessage(message);
            playerTwo.sendSystemMessage(message);
            return false;
        }

        // getRctApi already warned playerOne, so only playerTwo needs the message here.
        RCTApi rctApi = getRctApi(playerOne, true);
        if (rctApi == null) {
            playerTwo.sendSystemMessage(Component.literal("RCT API not initialized!"));
            return false;
        }

        if (!(level() instanceof ServerLevel serverLevel)) {
            Component message = Component.literal("§cBattle Clone is not on a server level.");
            playerOne.sendSystemMessage(message);
            playerTwo.sendSystemMessage(message);
            return false;
        }

        // The first trainer gets the rounded-down half, with at least one Pokémon and never all of
        // them: 5 Pokémon split 2/3, 2 split 1/1, 3 split 1/2.
        int splitIndex = Math.max(1, cloneTeam.size() / 2);
        if (splitIndex >= cloneTeam.size()) {
            splitIndex = cloneTeam.size() - 1;
        }

        Pokemon[] cloneTeamOne = cloneTeam.subList(0, splitIndex).toArray(new Pokemon[0]);
        Pokemon[] cloneTeamTwo = cloneTeam.subList(splitIndex, cloneTeam.size()).toArray(new Pokemon[0]);

        // These trainers are built for this battle only; the clone's own trainer field and its
        // registration are left as they are.
        TrainerNPC trainerOne = createTemporaryTrainer(serverLevel, cloneTeamOne, getBattleName());
        TrainerNPC trainerTwo = createTemporaryTrainer(serverLevel, cloneTeamTwo, getBattleName() + " (Partner)");

        int forcedLevel = getForcedBattleLevel();
        BattleFormat rctFormat = getRctBattleFormat("GEN_9_MULTI");
        BattleRules battleRules = createBattleRules();
        // Levels are forced on clonedTeam's Pokémon, the same objects in the split arrays, before
        // the sides are built, so both halves fight at the forced level.
        Map<UUID, Integer> cloneLevels = applyForcedLevelToCloneTeam(forcedLevel);

        UUID battleId;
        if (forcedLevel > 0 && forcedLevel <= 100) {
            battleId = startForcedLevelBattle(
                    rctApi,
                    List.of(playerOne, playerTwo),
                    List.of(trainerOne, trainerTwo),
                    "GEN_9_MULTI",
                    rctFormat,
                    battleRules,
                    forcedLevel
            );
        } else {
            TrainerPlayer playerTrainerOne = new TrainerPlayer(playerOne);
            TrainerPlayer playerTrainerTwo = new TrainerPlayer(playerTwo);
            battleId = rctApi.getBattleManager().startBattle(
                    List.of(playerTrainerOne, playerTrainerTwo),
                    List.of(trainerOne, trainerTwo),
                    rctFormat,
                    battleRules
            );
        }

        // A failed start puts the team's original levels back right away, because no battle id
        // exists to key them by.
        if (battleId == null) {
            restoreForcedLevels(cloneLevels);
            playerOne.sendSystemMessage(Component.literal("Failed to start co-op battle!"));
            playerTwo.sendSystemMessage(Component.literal("Failed to start co-op battle!"));
            return false;
        }

        // The saved levels are keyed by battle id so clearCurrentBattle can restore them when this
        // battle ends.
        recordForcedLevelState(battleId, cloneLevels);
        return finalizeStartedBattle(
                battleId,
                false,
                List.of(playerOne, playerTwo),
                "§aCo-op battle started against " + getBattleName() + "!"
        );
    }

    private boolean startBattle(ServerPlayer challenger, String formatName, boolean useLineOfSightContext) {
        return startBattle(challenger, formatName, useLineOfSightContext, false);
    }

    /**
     * Single-challenger path. Gates run in order: link and pool rules with team rotation, a busy
     * clone, the challenger's own battle and cooldown, rewards, then team restrictions. The battle
     * then starts normally or at a forced level.
     */
    private boolean startBattle(ServerPlayer challenger, String formatName, boolean useLineOfSightContext,
            boolean bypassLinkRequirements) {
        UUID ownerUUID = getOwnerUUID();
        boolean ownerChallenging = ownerUUID != null && ownerUUID.equals(challenger.getUUID());

        if (!prepareCloneForBattleStart(challenger, ownerChallenging, bypassLinkRequirements, true)) {
            return false;
        }
        if (!validatePlayerBattleState(challenger, true)) {
            return false;
        }
        if (!validateRewardsAvailable(challenger, true)) {
            return false;
        }

        // Only non-fainted party members count toward the minimum and the other limits.
        List<Pokemon> validTeam = collectValidBattleTeam(challenger);
        int minRequired = getMinimumRequiredPokemon(formatName);
        if (!validateChallengerRestrictions(challenger, validTeam, minRequired, getFormatDisplayName(formatName), true)) {
            return false;
        }

        RCTApi rctApi = getRctApi(challenger, true);
        if (rctApi == null) {
            return false;
        }

        int forcedLevel = getForcedBattleLevel();
        BattleFormat rctFormat = getRctBattleFormat(formatName);
        BattleRules battleRules = createBattleRules();
        Map<UUID, Integer> cloneLevels = applyForcedLevelToCloneTeam(forcedLevel);

        UUID battleId;
        // Forced levels from 1 to 100 bypass RCT's own start and build the Cobblemon battle
        // directly, so both sides can fight on levelled copies.
        if (forcedLevel > 0 && forcedLevel <= 100) {
            battleId = startForcedLevelBattle(rctApi, List.of(challenger), List.of(trainer), formatName, rctFormat, battleRules, forcedLevel);
        } else {
            TrainerPlayer playerTrainer = new TrainerPlayer(challenger);
            battleId = rctApi.getBattleManager().startBattle(
                List.of(playerTrainer),
                List.of(trainer),
                rctFormat,
                battleRules
            );
        }

        // Failure reverts the clone's forced levels and tells the challenger.
        if (battleId == null) {
            restoreForcedLevels(cloneLevels);
            challenger.sendSystemMessage(Component.literal("Failed to start battle!"));
            return false;
        }

        recordForcedLevelState(battleId, cloneLevels);
        return finalizeStartedBattle(
                battleId,
                useLineOfSightContext,
                List.of(challenger),
                "§aBattle started against " + getBattleName() + "!"
        );
    }

    /**
     * Shared pre-checks. Non-owners need linked defeats unless bypassed. A random-pool clone swaps
     * in a random saved team first, whose loading rebuilds the trainer. Finally it checks that a
     * team exists and the clone is free.
     */
    private boolean prepareCloneForBattleStart(ServerPlayer challenger, boolean ownerChallenging,
            boolean bypassLinkRequirements, boolean allowTeamRotation) {
        if (!ownerChallenging && !bypassLinkRequirements && !canPlayerStartLinkedBattle(challenger, true)) {
            return false;
        }

        // An owner facing an empty pool just fights the current team.
        if (isRandomSavedTeamsOnChallenge()) {
            if (savedTeamPoolJson.isEmpty() && !ownerChallenging) {
                challenger.sendSystemMessage(Component.literal("§cNo saved teams are synced for this clone yet."));
                return false;
            }
            // Rotation happens before the busy check, so a request refused because the clone is
            // busy has still replaced the team.
            if (allowTeamRotation && !savedTeamPoolJson.isEmpty()) {
                loadRandomSavedTeamForBattle(challenger.level().registryAccess());
            }
        }

        if (trainer == null || clonedTeam.isEmpty()) {
            challenger.sendSystemMessage(Component.literal("Battle Clone has no Pokemon!"));
            return false;
        }

        return ensureCloneBattleAvailable(challenger, true);
    }

    /**
     * Returns true when no battle is recorded or the recorded one is gone from Cobblemon's
     * registry; in that case clearCurrentBattle restores levels and unregisters it first.
     */
    private boolean ensureCloneBattleAvailable(ServerPlayer challenger, boolean sendWarnings) {
        if (currentBattleId == null) {
            return true;
        }

        PokemonBattle cloneBattle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(currentBattleId);
        if (cloneBattle == null) {
            clearCurrentBattle();
            return true;
        }

        if (sendWarnings) {
            challenger.sendSystemMessage(Component.literal("§cThis Battle Clone is already in a battle!"));
        }
        return false;
    }

    /**
     * Refuses players already in any Cobblemon battle, then players whose per-clone cooldown has
     * not ended. Cooldowns use wall-clock milliseconds and work only while the minute setting is
     * positive.
     */
    private boolean validatePlayerBattleState(ServerPlayer challenger, boolean sendWarnings) {
        PokemonBattle existingBattle = Cobblemon.INSTANCE.getBattleRegistry().getBattleByParticipatingPlayer(challenger);
        if (existingBattle != null) {
            if (sendWarnings) {
                challenger.sendSystemMessage(Component.literal("§cYou are already in a battle!"));
            }
            return false;
        }

        if (battleCooldownMinutes <= 0) {
            return true;
        }

        Long cooldownEnd = battleCooldowns.get(challenger.getUUID());
        if (cooldownEnd != null && System.currentTimeMillis() < cooldownEnd) {
            if (sendWarnings) {
                // Remaining minutes round up: 90 000 ms left gives 1 + 1 = 2, and 30 000 ms gives
                // 0 + 1 = 1.
                long remainingMs = cooldownEnd - System.currentTimeMillis();
                long remainingMinutes = (remainingMs / 60000) + 1;
                challenger.sendSystemMessage(Component.literal("§cYou must wait " + remainingMinutes + " minute(s) before battling this clone again!"));
            }
            return false;
        }

        return true;
    }

    /**
     * Checks that rewards exist when this clone requires them, optionally warning the challenger.
     */
    private boolean validateRewardsAvailable(ServerPlayer challenger, boolean sendWarnings) {
        // Only the ten reward slots count; a configured rewardItem alone does not satisfy
        // requireRewards.
        if (requireRewards && !hasAnyRewards()) {
            if (sendWarnings) {
                challenger.sendSystemMessage(Component.literal("§cNo rewards available! The clone owner needs to add rewards before battles can begin."));
            }
            return false;
        }
        return true;
    }

    /**
     * Collects the challenger's non-fainted party Pokémon.
     */
    private List<Pokemon> collectValidBattleTeam(ServerPlayer challenger) {
        // Returns the live party objects, not copies; they are only inspected here.
        var challengerParty = Cobblemon.INSTANCE.getStorage().getParty(challenger);
        List<Pokemon> validTeam = new ArrayList<>();

        for (int i = 0; i < challengerParty.size(); i++) {
            Pokemon pokemon = challengerParty.get(i);
            if (pokemon != null && !pokemon.isFainted()) {
                validTeam.add(pokemon);
            }
        }
        return validTeam;
    }

    /**
     * Gets the minimum number of Pokemon required for the battle format.
     */
    private int getMinimumRequiredPokemon(String battleFormat) {
        // Doubles need 2, triples 3; co-op multi needs 1 because it is checked per player, and any
        // other name counts as singles.
        return switch (battleFormat.toUpperCase(Locale.ROOT)) {
            case "GEN_9_DOUBLES" -> 2;
            case "GEN_9_TRIPLES" -> 3;
            case "GEN_9_MULTI" -> 1;
            default -> 1;
        };
    }

    /**
     * Gets a user-friendly display name for the battle format.
     */
    private String getFormatDisplayName(String battleFormat) {
        return switch (battleFormat.toUpperCase(Locale.ROOT)) {
            case "GEN_9_DOUBLES" -> "Double Battle";
            case "GEN_9_TRIPLES" -> "Triple Battle";
            case "GEN_9_MULTI" -> "Co-op Double Battle";
            default -> "Single Battle";
        };
    }

    /**
     * Validates that the challenger's team meets this clone's battle restrictions.
     */
    private boolean validateChallengerRestrictions(ServerPlayer challenger, List<Pokemon> validTeam, int minRequired, String formatDisplayName, boolean sendWarnings) {
        // Checks run in a fixed order: team size, level limit, monotype, legendaries, Little
        // League, held items. The first failure returns false, after two chat lines when warnings
        // are on.
        if (validTeam.size() < minRequired) {
            if (sendWarnings) {
                challenger.sendSystemMessage(Component.literal("§cYou need at least " + minRequired + " Pokémon for a " + formatDisplayName + "!"));
                challenger.sendSystemMessage(Component.literal("§eYou currently have " + validTeam.size() + " valid Pokémon."));
            }
            return false;
        }

        // The cap follows the clone's team: a limit of 6 against a three-Pokémon clone allows at
        // most 3.
        if (teamSizeEnabled && teamSizeLimit > 0) {
            int maxAllowed = Math.min(teamSizeLimit, teamSize);
            if (validTeam.size() > maxAllowed) {
                if (sendWarnings) {
                    challenger.sendSystemMessage(Component.literal("§cYou can only use up to " + maxAllowed + " Pokémon to battle this clone!"));
                    challenger.sendSystemMessage(Component.literal("§eYou currently have " + validTeam.size() + " valid Pokémon."));
                }
                return false;
            }
        }

        if (levelLimitEnabled) {
            List<String> invalidPokemon = new ArrayList<>();
            for (Pokemon pokemon : validTeam) {
                // A Pokémon exactly at the limit passes.
                if (pokemon.getLevel() > levelLimit) {
                    invalidPokemon.add(pokemon.getSpecies().getName() + " (Lv. " + pokemon.getLevel() + ")");
                }
            }
            if (!invalidPokemon.isEmpty()) {
                if (sendWarnings) {
                    challenger.sendSystemMessage(Component.literal("§cAll Pokémon must be Level " + levelLimit + " or below!"));
                    challenger.sendSystemMessage(Component.literal("§7Too high: " + String.join(", ", invalidPokemon)));
                }
                return false;
            }
        }

        // The team passes when one type, primary or secondary, is shared by every Pokémon.
        if (monotype) {
            // The running set keeps only the types every Pokémon has so far. Water/Flying plus
            // Water/Ground leaves {Water}; adding a pure Fire Pokémon empties it and fails.
            Set<String> sharedTypes = null;
            for (Pokemon pokemon : validTeam) {
                Set<String> types = new HashSet<>();
                types.add(pokemon.getPrimaryType().getName());
                if (pokemon.getSecondaryType() != null) {
                    types.add(pokemon.getSecondaryType().getName());
                }
                if (sharedTypes == null) {
                    sharedTypes = types;
                } else {
                    sharedTypes.retainAll(types);
                }
            }
            // A null set means an empty team, which counts as monotype; the minimum-size check
            // above normally rules that out.
            boolean isMonotype = sharedTypes == null || !sharedTypes.isEmpty();
            if (!isMonotype) {
                if (sendWarnings) {
                    challenger.sendSystemMessage(Component.literal("§cThis battle requires a monotype team!"));
                    challenger.sendSystemMessage(Component.literal("§eAll your Pokémon must share at least one type."));
                }
                return false;
            }
        }

        if (noLegendary) {
            for (Pokemon pokemon : validTeam) {
                if (pokemon.isLegendary()) {
                    if (sendWarnings) {
                        challenger.sendSystemMessage(Component.literal("§cThis battle does not allow Legendary Pokémon!"));
                        challenger.sendSystemMessage(Component.literal("§e" + pokemon.getSpecies().getName() + " is not allowed."));
                    }
                    return false;
                }
            }
        }

        // Compares the exact string "Little League"; any Pokémon whose form lists no evolutions
        // fails.
        if ("Little League".equals(battleFormatCustom)) {
            for (Pokemon pokemon : validTeam) {
                if (pokemon.getForm().getEvolutions().isEmpty()) {
                    if (sendWarnings) {
                        challenger.sendSystemMessage(Component.literal("§cLittle League requires Pokémon that can evolve!"));
                        challenger.sendSystemMessage(Component.literal("§e" + pokemon.getSpecies().getName() + " cannot evolve."));
                    }
                    return false;
                }
            }
        }

        // Both a null and an empty held stack count as holding nothing.
        if (noHeldItems) {
            for (Pokemon pokemon : validTeam) {
                if (pokemon.heldItem() != null && !pokemon.heldItem().isEmpty()) {
                    if (sendWarnings) {
                        challenger.sendSystemMessage(Component.literal("§cThis battle does not allow held items!"));
                        challenger.sendSystemMessage(Component.literal("§e" + pokemon.getSpecies().getName() + " is holding " + pokemon.heldItem().getDisplayName().getString()));
                    }
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Looks up the RCT instance registered under this mod's id; null means RCT was never set up
     * for it.
     */
    private RCTApi getRctApi(ServerPlayer challenger, boolean sendWarnings) {
        RCTApi rctApi = RCTApi.getInstance("cobblemon_secret_base_trainer");
        if (rctApi != null) {
            return rctApi;
        }

        if (sendWarnings) {
            challenger.sendSystemMessage(Component.literal("RCT API not initialized!"));
        }
        return null;
    }

    /**
     * Unknown or blank format names fall back to singles.
     */
    private BattleFormat getRctBattleFormat(String battleFormat) {
        return switch (battleFormat.toUpperCase(Locale.ROOT)) {
            case "GEN_9_DOUBLES" -> BattleFormat.GEN_9_DOUBLES;
            case "GEN_9_TRIPLES" -> BattleFormat.GEN_9_TRIPLES;
            case "GEN_9_MULTI" -> BattleFormat.GEN_9_MULTI;
            default -> BattleFormat.GEN_9_SINGLES;
        };
    }

    /**
     * Turns the format name into Cobblemon's format, and for a level in 1..100 copies it with
     * forcedLevel as the final argument. The log line reads that back as getAdjustLevel.
     */
    private com.cobblemon.mod.common.battles.BattleFormat createCobblemonBattleFormat(String battleFormat, int forcedLevel) {
        com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat = getRctBattleFormat(battleFormat).getCobblemonBattleFormat();
        CobblemonSecretBaseTrainer.LOGGER.info("SECRET BASE TRAINER: Starting battle with forcedLevel={}", forcedLevel);

        if (forcedLevel > 0 && forcedLevel <= 100) {
            cobblemonFormat = cobblemonFormat.copy(
                cobblemonFormat.getMod(),
                cobblemonFormat.getBattleType(),
                cobblemonFormat.getRuleSet(),
                cobblemonFormat.getGen(),
                forcedLevel);
            CobblemonSecretBaseTrainer.LOGGER.info("SECRET BASE TRAINER: Created custom format with adjustLevel={}, actual value in format: {}", forcedLevel, cobblemonFormat.getAdjustLevel());
        } else {
            CobblemonSecretBaseTrainer.LOGGER.info("SECRET BASE TRAINER: Using default format (no level adjustment)");
        }

        return cobblemonFormat;
    }

    /**
     * noBagItems gives zero allowed item uses; otherwise -1 is passed to RCT.
     */
    private BattleRules createBattleRules() {
        return new BattleRules.Builder()
                .withMaxItemUses(noBagItems ? 0 : -1)
                .build();
    }

    /**
     * Builds both sides by hand, starts the battle through Cobblemon's registry, then records it
     * in RCT's battle manager. If that recording fails the battle is stopped. Any missing input or
     * failed step returns null.
     */
    private UUID startForcedLevelBattle(RCTApi rctApi, List<ServerPlayer> challengers, List<TrainerNPC> opponents, String battleFormat, BattleFormat rctFormat, BattleRules battleRules, int forcedLevel) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        if (rctApi == null || challengers == null || challengers.isEmpty() || opponents == null || opponents.isEmpty()) {
            return null;
        }

        MinecraftServer server = serverLevel.getServer();
        BattleSide playerSide = createForcedLevelPlayerBattleSide(challengers, forcedLevel, server);
        BattleSide opponentSide = createTrainerBattleSide(opponents, server);
        if (playerSide == null || opponentSide == null) {
            return null;
        }

        // The format is copied with the forced level, and the player side already holds levelled
        // copies.
        PokemonBattle battle = startCobblemonBattle(createCobblemonBattleFormat(battleFormat, forcedLevel), playerSide, opponentSide);
        if (battle == null) {
            return null;
        }

        List<Trainer> playerParticipants = challengers.stream()
                .map(challenger -> (Trainer) new TrainerPlayer(challenger))
                .toList();
        List<Trainer> opponentParticipants = opponents.stream()
                .map(opponent -> (Trainer) opponent)
                .toList();

        // Stopping on failure keeps a battle from running without RCT state.
        if (!registerRctBattle(rctApi, battle, rctFormat, battleRules, playerParticipants, opponentParticipants)) {
            battle.stop();
            return null;
        }

        return battle.getBattleId();
    }

    /**
     * One actor per challenger. If any challenger ends up with no usable copies, the whole side is
     * abandoned and null is returned.
     */
    private BattleSide createForcedLevelPlayerBattleSide(List<ServerPlayer> challengers, int forcedLevel, MinecraftServer server) {
        List<BattleActor> actors = new ArrayList<>();
        for (ServerPlayer challenger : challengers) {
            List<BattlePokemon> battleTeam = createForcedLevelPlayerBattleTeam(challenger, forcedLevel, server);
            if (battleTeam.isEmpty()) {
                CobblemonSecretBaseTrainer.LOGGER.error("Failed to prepare forced-level player battle team for {}", challenger.getName().getString());
                return null;
            }

            // Player actors are built directly here, so the PvN battle theme is set on them
            // explicitly.
            PlayerBattleActor playerActor = new PlayerBattleActor(challenger.getUUID(), battleTeam);
            playerActor.setBattleTheme(CobblemonSounds.PVN_BATTLE);
            actors.add(playerActor);
        }
        return new BattleSide(actors.toArray(new BattleActor[0]));
    }

    private List<BattlePokemon> createForcedLevelPlayerBattleTeam(ServerPlayer challenger, int forcedLevel, MinecraftServer server) {
        List<BattlePokemon> battleTeam = new ArrayList<>();
        if (challenger == null || server == null) {
            return battleTeam;
        }

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(challenger);
        for (int slot = 0; slot < party.size(); slot++) {
            Pokemon pokemon = party.get(slot);
            if (pokemon == null || pokemon.isFainted()) {
                continue;
            }

            BattlePokemon battlePokemon = createForcedLevelPlayerBattlePokemon(pokemon, forcedLevel, server);
            if (battlePokemon != null) {
                battleTeam.add(battlePokemon);
            }
        }
        return battleTeam;
    }

    /**
     * Builds a battle copy of a party Pokémon at the forced level. The copy is healed, marked as a
     * battle clone and uncatchable, and left inactive. The party Pokémon is the original, so the
     * party itself keeps its real level.
     */
    private BattlePokemon createForcedLevelPlayerBattlePokemon(Pokemon originalPokemon, int forcedLevel, MinecraftServer server) {
        Pokemon clone = clonePokemonForBattle(originalPokemon, server);
        if (clone == null) {
            return null;
        }

        clone.setLevel(forcedLevel);
        clone.heal();
        BattleCloneProperty.INSTANCE.isBattleClone().apply(clone);
        UncatchableProperty.INSTANCE.uncatchable().apply(clone);
        clone.setState(new InactivePokemonState());

        // The callback lets the copy's sent-out entity be discarded through
        // discardPlayerBattleCopyEntity.
        return new BattlePokemon(originalPokemon, clone, entity -> discardPlayerBattleCopyEntity(entity));
    }

    /**
     * Post-battle entity operation of a forced-level player copy. The copy belongs to no party or
     * store, so its sent-out entity could never be recalled; it is discarded once the battle is
     * over. The party Pokémon itself is not touched.
     */
    private static kotlin.Unit discardPlayerBattleCopyEntity(com.cobblemon.mod.common.entity.pokemon.PokemonEntity entity) {
        entity.discard();
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Wraps each TrainerNPC as an RCT TrainerEntityBattleActor around its dummy entity. It passes
     * a clone of the bag and the trainer's AI, and gives up on the side if any trainer yields no
     * copies.
     */
    private BattleSide createTrainerBattleSide(List<TrainerNPC> opponents, MinecraftServer server) {
        List<BattleActor> actors = new ArrayList<>();
        for (TrainerNPC opponent : opponents) {
            List<BattlePokemon> battleTeam = createTrainerBattleTeam(opponent, server);
            if (battleTeam.isEmpty()) {
                CobblemonSecretBaseTrainer.LOGGER.error("Failed to prepare trainer battle team for {}", opponent.getName().getComponent().getString());
                return null;
            }

            actors.add(new BattleManager.TrainerEntityBattleActor(
                    opponent.getName(),
                    opponent.getEntity(),
                    opponent.getEntity().getUUID(),
                    battleTeam,
                    opponent.getBag().clone(),
                    opponent.getBattleAI()));
        }
        return new BattleSide(actors.toArray(new BattleActor[0]));
    }

    /**
     * Skips null or fainted team members and any that fail to copy.
     */
    private List<BattlePokemon> createTrainerBattleTeam(TrainerNPC opponent, MinecraftServer server) {
        List<BattlePokemon> battleTeam = new ArrayList<>();
        if (opponent == null || server == null) {
            return battleTeam;
        }

        for (Pokemon pokemon : opponent.getTeam()) {
            if (pokemon == null || pokemon.isFainted()) {
                continue;
            }

            BattlePokemon battlePokemon = createTrainerBattlePokemon(pokemon, server);
            if (battlePokemon != null) {
                battleTeam.add(battlePokemon);
            }
        }
        return battleTeam;
    }

    /**
     * Copies a clone-team Pokémon for one battle, so damage and fainting affect only the copy.
     * Levels forced on the source before this call carry over into the copy.
     */
    private BattlePokemon createTrainerBattlePokemon(Pokemon originalPokemon, MinecraftServer server) {
        Pokemon clone = clonePokemonForBattle(originalPokemon, server);
        if (clone == null) {
            return null;
        }

        BattleCloneProperty.INSTANCE.isBattleClone().apply(clone);
        UncatchableProperty.INSTANCE.uncatchable().apply(clone);
        clone.heal();
        clone.setState(new InactivePokemonState());

        return new BattlePokemon(originalPokemon, clone, entity -> discardTrainerBattleCopyEntity(entity));
    }

    /**
     * Post-battle entity operation of a trainer-side copy. As with the player copies, the entity
     * of a copy that belongs to no store is discarded; the clone's own team is not touched.
     */
    private static kotlin.Unit discardTrainerBattleCopyEntity(com.cobblemon.mod.common.entity.pokemon.PokemonEntity entity) {
        entity.discard();
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Calls BattleRegistry.startBattle(format, side, side, boolean) by reflection, on the registry
     * instance or statically, whichever the method is. Any result other than
     * SuccessfulBattleStart, and any exception, gives null.
     */
    private PokemonBattle startCobblemonBattle(com.cobblemon.mod.common.battles.BattleFormat battleFormat, BattleSide side1, BattleSide side2) {
        try {
            Method startBattleMethod = BattleRegistry.class.getMethod(
                    "startBattle",
                    com.cobblemon.mod.common.battles.BattleFormat.class,
                    BattleSide.class,
                    BattleSide.class,
                    boolean.class);
            boolean isStatic = Modifier.isStatic(startBattleMethod.getModifiers());
            Object receiver = isStatic ? null : BattleRegistry.INSTANCE;
            // The trailing boolean is passed as true.
            Object startResult = startBattleMethod.invoke(receiver, battleFormat, side1, side2, true);
            if (!(startResult instanceof SuccessfulBattleStart successResult)) {
                return null;
            }
            return successResult.getBattle();
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to start forced-level clone battle", e);
            return null;
        }
    }

    /**
     * Puts a BattleState for the battle into the manager's private "battleStates" map and the
     * static "battleToManager" map, then adds an end handler that removes both.
     */
    private boolean registerRctBattle(RCTApi rctApi, PokemonBattle battle, BattleFormat rctFormat, BattleRules battleRules, List<Trainer> participants1, List<Trainer> participants2) {
        if (rctApi == null || battle == null) {
            return false;
        }

        try {
            BattleManager battleManager = rctApi.getBattleManager();
            BattleState battleState = new BattleState(battle, rctFormat, battleRules, participants1, participants2);

            // getDeclaredField looks on the runtime class of the manager, so this depends on that
            // class declaring the field itself.
            Field battleStatesField = battleManager.getClass().getDeclaredField("battleStates");
            battleStatesField.setAccessible(true);
            Map<UUID, BattleState> battleStates = (Map<UUID, BattleState>) battleStatesField.get(battleManager);
            battleStates.put(battle.getBattleId(), battleState);

            Field battleToManagerField = battleManager.getClass().getDeclaredField("battleToManager");
            battleToManagerField.setAccessible(true);
            // get(null) because "battleToManager" is read as a static field.
            Map<UUID, BattleManager> battleToManager = (Map<UUID, BattleManager>) battleToManagerField.get(null);
            battleToManager.put(battle.getBattleId(), battleManager);

            // Cleanup is tied to the battle's end, so the two map entries leave together with the
            // battle.
            battle.getOnEndHandlers().add(b -> unregisterRctBattle(b));
            return true;
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to register forced-level clone battle with RCT", e);
            return false;
        }
    }

    /**
     * End handler added by registerRctBattle. It takes back the two entries that method wrote into
     * RCT's maps, so a finished battle stays in neither "battleToManager" nor its manager's
     * "battleStates". The manager is found through "battleToManager", because the handler is only
     * given the battle. A failure is logged and otherwise ignored, so the battle still ends.
     */
    private static kotlin.Unit unregisterRctBattle(PokemonBattle b) {
        try {
            Field battleToManagerField = BattleManager.class.getDeclaredField("battleToManager");
            battleToManagerField.setAccessible(true);
            Map<UUID, BattleManager> battleToManager = (Map<UUID, BattleManager>) battleToManagerField.get(null);
            BattleManager battleManager = battleToManager.remove(b.getBattleId());
            if (battleManager != null) {
                Field battleStatesField = battleManager.getClass().getDeclaredField("battleStates");
                battleStatesField.setAccessible(true);
                Map<UUID, BattleState> battleStates = (Map<UUID, BattleState>) battleStatesField.get(battleManager);
                battleStates.remove(b.getBattleId());
            }
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to unregister forced-level clone battle from RCT", e);
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Sets every clone-team Pokémon to the forced level and heals it, returning each one's
     * previous level by UUID. Without a valid forced level it changes nothing and returns an empty
     * map. An exception part-way keeps the levels already recorded.
     */
    private Map<UUID, Integer> applyForcedLevelToCloneTeam(int forcedLevel) {
        Map<UUID, Integer> originalLevels = new HashMap<>();
        if (forcedLevel <= 0 || forcedLevel > 100) {
            return originalLevels;
        }

        try {
            for (Pokemon pokemon : clonedTeam) {
                if (pokemon == null) {
                    continue;
                }

                // The original level is recorded before setLevel, so a restore can undo exactly
                // what was changed.
                originalLevels.put(pokemon.getUuid(), pokemon.getLevel());
                pokemon.setLevel(forcedLevel);
                pokemon.heal();
            }
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to apply forced clone levels for {}", getBattleName(), e);
        }
        return originalLevels;
    }

    /**
     * Makes a detached battle copy. It tries Pokémon.clone first and falls back to an NBT round
     * trip. Either way the copy loses store coordinates and tether and is set inactive; if both
     * attempts fail it returns null.
     */
    private Pokemon clonePokemonForBattle(Pokemon pokemon, MinecraftServer server) {
        if (pokemon == null || server == null) {
            return null;
        }

        try {
            Pokemon clone = pokemon.clone(false, server.registryAccess());
            // Clearing the store coordinates means the copy belongs to no party or PC.
            clone.getStoreCoordinates().set(null);
            clone.setTetheringId(null);
            clone.setState(new InactivePokemonState());
            return clone;
        } catch (Exception cloneError) {
            CobblemonSecretBaseTrainer.LOGGER.warn("Failed to clone player battle Pokemon cleanly: {}", cloneError.getMessage());
        }

        // Reached only when clone threw; the NBT is copied before loading so the saved tag is not
        // shared.
        try {
            CompoundTag nbt = pokemon.saveToNBT(server.registryAccess(), new CompoundTag()).copy();
            Pokemon clone = new Pokemon().loadFromNBT(server.registryAccess(), nbt);
            clone.getStoreCoordinates().set(null);
            clone.setTetheringId(null);
            clone.setState(new InactivePokemonState());
            return clone;
        } catch (Exception copyError) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to copy player battle Pokemon fallback", copyError);
            return null;
        }
    }

    /**
     * Stores a copy of the map, so later changes to the caller's map do not reach it. An empty
     * map, as in non-forced battles, records nothing.
     */
    private void recordForcedLevelState(UUID battleId, Map<UUID, Integer> cloneLevels) {
        if (battleId == null || cloneLevels.isEmpty()) {
            return;
        }

        forcedLevelStatesByBattleId.put(battleId, new ForcedLevelState(new HashMap<>(cloneLevels)));
    }

    private void restoreForcedLevels(Map<UUID, Integer> originalLevels) {
        restoreCloneLevels(originalLevels);
    }

    /**
     * Removes the saved state for the battle before restoring, so the same levels are never
     * restored twice.
     */
    private void restoreForcedLevels(UUID battleId) {
        if (battleId == null) {
            return;
        }

        ForcedLevelState state = forcedLevelStatesByBattleId.remove(battleId);
        if (state == null) {
            return;
        }

        restoreForcedLevels(state.cloneLevelsByPokemon);
    }

    /**
     * Restore clone team levels from the given original levels and heal the restored Pokemon.
     */
    private void restoreCloneLevels(Map<UUID, Integer> cloneLevels) {
        // Matches Pokémon by UUID. A Pokémon missing from the map, such as one from a team swapped
        // in after the battle started, keeps its current level.
        if (cloneLevels == null || cloneLevels.isEmpty()) {
            return;
        }

        for (Pokemon pokemon : clonedTeam) {
            if (pokemon == null) {
                continue;
            }

            Integer originalLevel = cloneLevels.get(pokemon.getUuid());
            if (originalLevel != null) {
                pokemon.setLevel(originalLevel);
                pokemon.heal();
            }
        }

        // The trainer is rebuilt only when none exists; an existing trainer already shares these
        // Pokémon objects.
        if (trainer == null) {
            createTrainer();
        }
    }

    /**
     * Same inert hidden Zombie setup as createTrainer, with an empty bag and the AI for the
     * clone's current difficulty, but nothing is registered.
     */
    private TrainerNPC createTemporaryTrainer(ServerLevel serverLevel, Pokemon[] team, String trainerName) {
        Zombie dummyEntity = new Zombie(EntityType.ZOMBIE, serverLevel);
        dummyEntity.setPos(this.position());
        dummyEntity.setInvulnerable(true);
        dummyEntity.setNoAi(true);
        dummyEntity.setSilent(true);
        dummyEntity.setInvisible(true);
        dummyEntity.setCustomName(Component.literal(trainerName));
        dummyEntity.setCustomNameVisible(false);

        return new TrainerNPC(
                Text.literal(trainerName),
                team,
                new TrainerBag(),
                createAIForDifficulty(this.aiDifficulty),
                dummyEntity
        );
    }

    /**
     * Common bookkeeping after any successful start. It sets the current battle and registers the
     * clone, line-of-sight context, difficulty, gimmick rules and slot map with the main mod. It
     * also sends battle music to every challenger, then always returns true.
     */
    private boolean finalizeStartedBattle(
            UUID battleId,
            boolean useLineOfSightContext,
            List<ServerPlayer> challengers,
            String successMessage) {
        this.currentBattleId = battleId;

        CobblemonSecretBaseTrainer.registerBattleCloneForBattle(battleId, this);
        // Stored so resolveBattleOutcome can pick the matching victory dialogue;
        // clearCurrentBattle removes it.
        battleLineOfSightContextByBattleId.put(battleId, useLineOfSightContext);
        CobblemonSecretBaseTrainer.registerBattleDifficulty(battleId, this.aiDifficulty);
        CobblemonSecretBaseTrainer.registerBattleNoTera(battleId, this.noTera);
        CobblemonSecretBaseTrainer.registerBattleNoDynamax(battleId, this.noDynamax);
        // Slot numbers come from the clone team at start time, matching the 1-based allowed slot
        // sets.
        CobblemonSecretBaseTrainer.registerBattleGimmickSlotRestrictions(
            battleId,
            buildClonePokemonSlotMap(),
            this.teraSlotRestrictionEnabled,
            this.allowedTeraSlots,
            this.dynamaxSlotRestrictionEnabled,
            this.allowedDynamaxSlots
        );

        // Reads the synced value; an empty string sends no music.
        String music = getBattleMusic();
        if (music != null && !music.isEmpty()) {
            String resolvedMusic = resolveBattleMusicFileName(music);
            CobblemonSecretBaseTrainer.registerBattleMusic(battleId, resolvedMusic);
            for (ServerPlayer challenger : challengers) {
                NetworkHelper.sendToClient(challenger, new BattleMusicPacket(battleId, resolvedMusic, false));
            }
            CobblemonSecretBaseTrainer.LOGGER.info("Sent battle music packet to client(s): {}", resolvedMusic);
        }

        for (ServerPlayer challenger : challengers) {
            challenger.sendSystemMessage(Component.literal(successMessage));
        }
        return true;
    }

    /**
     * For an id like "cobblemon_secret_base_trainer:music/theme", it rebuilds the music index for
     * the config music folder and returns the file name of the entry whose sound path is
     * "music/theme". Other ids, or no match, are returned unchanged.
     */
    private String resolveBattleMusicFileName(String music) {
        String resolvedMusic = music;
        if (!music.contains(":")) {
            return resolvedMusic;
        }

        String[] parts = music.split(":", 2);
        String namespace = parts[0];
        String soundPath = parts[1];
        if (!"cobblemon_secret_base_trainer".equals(namespace) || !soundPath.startsWith("music/")) {
            return resolvedMusic;
        }

        Path configDir = CobblemonSecretBaseTrainer.getConfigDir();
        Path musicDir = configDir != null
                ? configDir.resolve("cobblemon_secret_base_trainer").resolve("music")
                : Path.of("config/cobblemon_secret_base_trainer/music");
        // The index is rebuilt on every call, so files added to the folder are picked up without a
        // restart.
        MusicFileIndex index = new MusicFileIndex(musicDir);
        index.rebuild();
        for (MusicFileIndex.Entry entry : index.getEntries().values()) {
            if (entry.soundPath().equals(soundPath)) {
                return entry.fileName();
            }
        }
        return resolvedMusic;
    }

    public UUID getOwnerUUID() {
        return entityData.get(OWNER_UUID).orElse(null);
    }

    public String getOwnerName() {
        return entityData.get(OWNER_NAME);
    }

    public void setBattleFormat(String format) {
        entityData.set(BATTLE_FORMAT, format);
    }

    public String getBattleFormat() {
        return entityData.get(BATTLE_FORMAT);
    }

    /**
     * Applies the full settings form: it normalizes inputs, writes synced data and fields, updates
     * walking, display name and trainer, then marks for saving. Gimmick slots are checked against
     * the current teamSize, so the team should be loaded before this call.
     */
    public void configure(BattleFormat format, boolean levelLimitEnabled, boolean noBagItems,
                          boolean noHeldItems, boolean monotype, boolean noLegendary,
                          String battleFormatCustom, int levelLimit, String aiDifficulty,
            boolean teamSizeEnabled, int teamSizeLimit, boolean requireRewards,
                            String customName, String selectedSkin, int forcedBattleLevel,
                            boolean noTera, boolean noDynamax,
                            boolean teraSlotRestrictionEnabled, List<Integer> allowedTeraSlots,
                            boolean dynamaxSlotRestrictionEnabled, List<Integer> allowedDynamaxSlots,
                boolean infiniteRewards, boolean randomSavedTeamsOnChallenge,
                boolean coopBattleEnabled, String battleMusic, String linkId,
                List<String> requiredDefeatLinkIds, String requiredDefeatsLockedMessage,
            boolean lineOfSightBattleEnabled, int lineOfSightBattleRange,
                            boolean randomWalkingEnabled, int randomWalkingRadius) {
            String normalizedLinkId = CloneLinkUtils.normalizeLinkId(linkId);
            List<String> normalizedRequiredIds = CloneLinkUtils.normalizeRequiredDefeatIds(requiredDefeatLinkIds, normalizedLinkId);
            String sanitizedLockedMessage = CloneLinkUtils.sanitizeLockMessage(requiredDefeatsLockedMessage);
            // Co-op always stores GEN_9_DOUBLES as the clone's format; the co-op battle itself
            // still uses GEN_9_MULTI.
            BattleFormat effectiveFormat = coopBattleEnabled ? BattleFormat.GEN_9_DOUBLES : format;
            boolean effectiveLineOfSightBattleEnabled = lineOfSightBattleEnabled && !coopBattleEnabled;
            // Clamps to 1..32: a radius of 50 becomes 32 and 0 becomes 1.
            int sanitizedRandomWalkingRadius = Math.max(1, Math.min(RANDOM_WALKING_MAX_RADIUS, randomWalkingRadius));

        entityData.set(BATTLE_FORMAT, effectiveFormat.name());
        entityData.set(LEVEL_LIMIT_ENABLED, levelLimitEnabled);
        entityData.set(NO_BAG_ITEMS, noBagItems);
        entityData.set(NO_HELD_ITEMS, noHeldItems);
        entityData.set(MONOTYPE, monotype);
        entityData.set(NO_LEGENDARY, noLegendary);
        entityData.set(BATTLE_FORMAT_CUSTOM, battleFormatCustom);
        entityData.set(LEVEL_LIMIT, levelLimit);
        entityData.set(AI_DIFFICULTY, aiDifficulty);
        entityData.set(TEAM_SIZE_ENABLED, teamSizeEnabled);
        entityData.set(TEAM_SIZE_LIMIT, teamSizeLimit);
        entityData.set(REQUIRE_REWARDS, requireRewards);
        entityData.set(CUSTOM_NAME, customName != null ? customName : "");
        entityData.set(SELECTED_SKIN, selectedSkin != null ? selectedSkin : "");
        entityData.set(FORCED_BATTLE_LEVEL, forcedBattleLevel);
        entityData.set(NO_TERA, noTera);
        entityData.set(NO_DYNAMAX, noDynamax);
            entityData.set(TERA_SLOT_RESTRICTION_ENABLED, teraSlotRestrictionEnabled);
            entityData.set(DYNAMAX_SLOT_RESTRICTION_ENABLED, dynamaxSlotRestrictionEnabled);
        entityData.set(INFINITE_REWARDS, infiniteRewards);
        entityData.set(RANDOM_SAVED_TEAMS_ON_CHALLENGE, randomSavedTeamsOnChallenge);
            entityData.set(COOP_BATTLE_ENABLED, coopBattleEnabled);
            entityData.set(BATTLE_MUSIC, battleMusic != null ? battleMusic : "");
            entityData.set(LINK_ID, normalizedLinkId);
            // Joined with U+001F so the client can split the ids back apart.
            entityData.set(REQUIRED_DEFEAT_LINK_IDS, String.join("\u001F", normalizedRequiredIds));
            entityData.set(REQUIRED_DEFEATS_LOCKED_MESSAGE, sanitizedLockedMessage);
            entityData.set(LINE_OF_SIGHT_BATTLE_ENABLED, effectiveLineOfSightBattleEnabled);
            // Range is clamped to 1..32 both here and for the field below.
            entityData.set(LINE_OF_SIGHT_BATTLE_RANGE, Math.max(1, Math.min(32, lineOfSightBattleRange)));
            entityData.set(RANDOM_WALKING_ENABLED, randomWalkingEnabled);
            entityData.set(RANDOM_WALKING_RADIUS, sanitizedRandomWalkingRadius);
        entityData.set(CONFIGURED, true);

        this.levelLimitEnabled = levelLimitEnabled;
        this.noBagItems = noBagItems;
        this.noHeldItems = noHeldItems;
        this.monotype = monotype;
        this.noLegendary = noLegendary;
        this.battleFormatCustom = battleFormatCustom;
        this.levelLimit = levelLimit;
        this.aiDifficulty = aiDifficulty;
        this.teamSizeEnabled = teamSizeEnabled;
        this.teamSizeLimit = teamSizeLimit;
        this.requireRewards = requireRewards;
        this.noTera = noTera;
        this.noDynamax = noDynamax;
            this.teraSlotRestrictionEnabled = teraSlotRestrictionEnabled;
            this.dynamaxSlotRestrictionEnabled = dynamaxSlotRestrictionEnabled;
            // The slot sets are rebuilt from scratch, so slots not listed in this call are
            // dropped.
            this.allowedTeraSlots.clear();
            this.allowedTeraSlots.addAll(sanitizeSlotSet(allowedTeraSlots, this.teamSize));
            this.allowedDynamaxSlots.clear();
            this.allowedDynamaxSlots.addAll(sanitizeSlotSet(allowedDynamaxSlots, this.teamSize));
            entityData.set(ALLOWED_TERA_SLOTS, encodeSlotSet(this.allowedTeraSlots));
            entityData.set(ALLOWED_DYNAMAX_SLOTS, encodeSlotSet(this.allowedDynamaxSlots));
        this.infiniteRewards = infiniteRewards;
        this.randomSavedTeamsOnChallenge = randomSavedTeamsOnChallenge;
            this.coopBattleEnabled = coopBattleEnabled;
            this.battleMusic = battleMusic;
            this.linkId = normalizedLinkId;
            this.requiredDefeatLinkIds.clear();
            this.requiredDefeatLinkIds.addAll(normalizedRequiredIds);
            this.requiredDefeatsLockedMessage = sanitizedLockedMessage;
            this.lineOfSightBattleEnabled = effectiveLineOfSightBattleEnabled;
            this.lineOfSightBattleRange = Math.max(1, Math.min(32, lineOfSightBattleRange));
            this.randomWalkingEnabled = randomWalkingEnabled;
            this.randomWalkingRadius = sanitizedRandomWalkingRadius;
        // Enabling walking only resets the target, and conversion happens on a later tick;
        // disabling teleports back to the anchor with the saved yaw.
        this.ensureRandomWalkingAnchorInitialized();
        if (this.randomWalkingEnabled) {
            this.resetRandomWalkingTarget();
        } else {
            this.stopRandomWalkingAndReturnToAnchor();
        }

        updateDisplayName(effectiveFormat);

            // Rebuilt so a changed difficulty or name reaches the TrainerNPC.
            createTrainer();
            markPersistentDataDirty();
    }

    private void initializeRandomWalkingAnchor(Vec3 pos) {
        this.randomWalkingAnchorX = pos.x;
        this.randomWalkingAnchorY = pos.y;
        this.randomWalkingAnchorZ = pos.z;
    }

    /**
     * Double.isFinite is false for NaN, so a missing anchor and an infinite one are both reset to
     * the current position.
     */
    private void ensureRandomWalkingAnchorInitialized() {
        if (!Double.isFinite(this.randomWalkingAnchorX)
            || !Double.isFinite(this.randomWalkingAnchorY)
            || !Double.isFinite(this.randomWalkingAnchorZ)) {
            initializeRandomWalkingAnchor(this.position());
        }
    }

    private Vec3 getRandomWalkingAnchor() {
        ensureRandomWalkingAnchorInitialized();
        return new Vec3(this.randomWalkingAnchorX, this.randomWalkingAnchorY, this.randomWalkingAnchorZ);
    }

    private void resetRandomWalkingTarget() {
        this.randomWalkingTarget = null;
        // Waits between 25 and 60 ticks, since the variance draw yields 0..35.
        this.randomWalkingTargetCooldown = RANDOM_WALKING_MIN_IDLE_TICKS + this.random.nextInt(RANDOM_WALKING_IDLE_VARIANCE_TICKS + 1);
    }

    /**
     * Resets the idle timer, stops motion, teleports to the anchor and restores the saved facing.
     */
    private void stopRandomWalkingAndReturnToAnchor() {
        resetRandomWalkingTarget();
        Vec3 anchor = getRandomWalkingAnchor();
        this.setDeltaMovement(Vec3.ZERO);
        this.setPos(anchor.x, anchor.y, anchor.z);
        applyCloneYaw(this.entityData.get(CLONE_YAW));
    }

    /**
     * Reports whether Cobblemon still knows the recorded battle. If not, it only nulls the id;
     * restoring levels and unregistering are left to clearCurrentBattle.
     */
    private boolean hasActiveBattleNow() {
        if (this.currentBattleId == null) {
            return false;
        }

        PokemonBattle cloneBattle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(this.currentBattleId);
        if (cloneBattle != null) {
            return true;
        }

        this.currentBattleId = null;
        return false;
    }

    /**
     * Replaces this entity with a walking variant that copies its state, then removes this one and
     * adds the walker to the level.
     */
    private void convertToWalkingClone(ServerLevel serverLevel) {
        WalkingBattleCloneEntity walkingClone = new WalkingBattleCloneEntity(ModContent.WALKING_BATTLE_CLONE_ENTITY.get(), serverLevel);
        walkingClone.copyFromStaticClone(this);
        // Set before discard so remove keeps the config file for the walker.
        this.suppressConfigFileRemoval = true;
        this.discard();
        serverLevel.addFreshEntity(walkingClone);
    }

    private void updateDisplayName(BattleFormat format) {
        String customName = this.entityData.get(CUSTOM_NAME);
        if (customName != null && !customName.isBlank()) {
            this.entityData.set(DISPLAY_NAME, customName);
        } else {
            String battleName = getOwnerName() + "'s Battle Clone";
            this.entityData.set(DISPLAY_NAME, battleName);
        }
    }

    public String getCloneDisplayName() {
        return this.entityData.get(DISPLAY_NAME);
    }

    /**
     * Used for trainer names, registry keys, messages and the %clone% placeholder. It is computed
     * from the custom and owner names, not from DISPLAY_NAME.
     */
    public String getBattleName() {
        String customName = this.entityData.get(CUSTOM_NAME);
        if (customName != null && !customName.isBlank()) {
            return customName;
        }

        return getOwnerName() + "'s Battle Clone";
    }

    public String getCloneCustomName() {
        return this.entityData.get(CUSTOM_NAME);
    }

    /**
     * Renaming also rebuilds and re-registers the trainer under the new battle name.
     */
    public void setCloneCustomName(String name) {
        this.entityData.set(CUSTOM_NAME, name != null ? name : "");
        refreshDisplayNameFromOwnerAndCustomName();
        createTrainer();
        markPersistentDataDirty();
    }

    public String getLinkId() {
        return this.entityData.get(LINK_ID);
    }

    /**
     * The server returns its field. On the client, or when the field is empty, the synced string
     * is split, normalized and deduplicated in first-seen order.
     */
    public List<String> getRequiredDefeatLinkIds() {
        if (!this.requiredDefeatLinkIds.isEmpty()) {
            return List.copyOf(this.requiredDefeatLinkIds);
        }

        String encoded = this.entityData.get(REQUIRED_DEFEAT_LINK_IDS);
        if (encoded == null || encoded.isBlank()) {
            return List.of();
        }

        List<String> parsed = new ArrayList<>();
        for (String part : encoded.split("\u001F")) {
            String normalized = CloneLinkUtils.normalizeLinkId(part);
            if (!normalized.isBlank()) {
                parsed.add(normalized);
            }
        }
        return List.copyOf(new LinkedHashSet<>(parsed));
    }

    public String getRequiredDefeatsLockedMessage() {
        return this.entityData.get(REQUIRED_DEFEATS_LOCKED_MESSAGE);
    }

    public String getSelectedSkin() {
        return this.entityData.get(SELECTED_SKIN);
    }

    public void setSelectedSkin(String skinName) {
        this.entityData.set(SELECTED_SKIN, skinName != null ? skinName : "");
        markPersistentDataDirty();
    }

    public boolean isConfigured() {
        return this.entityData.get(CONFIGURED);
    }

    public boolean isLevelLimitEnabled() {
        return this.entityData.get(LEVEL_LIMIT_ENABLED);
    }

    public boolean isNoBagItems() {
        return this.entityData.get(NO_BAG_ITEMS);
    }

    public boolean isNoHeldItems() {
        return this.entityData.get(NO_HELD_ITEMS);
    }

    public boolean isMonotype() {
        return this.entityData.get(MONOTYPE);
    }

    public boolean isNoLegendary() {
        return this.entityData.get(NO_LEGENDARY);
    }

    public String getBattleFormatCustom() {
        return this.entityData.get(BATTLE_FORMAT_CUSTOM);
    }

    public int getLevelLimit() {
        return this.entityData.get(LEVEL_LIMIT);
    }

    public String getAIDifficulty() {
        return this.entityData.get(AI_DIFFICULTY);
    }

    public int getWins() {
        return entityData.get(WINS);
    }

    public int getLosses() {
        return entityData.get(LOSSES);
    }

    public int getForcedBattleLevel() {
        return entityData.get(FORCED_BATTLE_LEVEL);
    }

    public boolean isNoTera() {
        return entityData.get(NO_TERA);
    }

    public boolean isNoDynamax() {
        return entityData.get(NO_DYNAMAX);
    }

    public boolean isTeraSlotRestrictionEnabled() {
        return entityData.get(TERA_SLOT_RESTRICTION_ENABLED);
    }

    public boolean isDynamaxSlotRestrictionEnabled() {
        return entityData.get(DYNAMAX_SLOT_RESTRICTION_ENABLED);
    }

    /**
     * On the client the plain set is never filled, so the synced string is decoded; the server
     * returns a copy of its set.
     */
    public Set<Integer> getAllowedTeraSlots() {
        if (level() != null && level().isClientSide) {
            return decodeSlotSet(entityData.get(ALLOWED_TERA_SLOTS));
        }

        return new HashSet<>(allowedTeraSlots);
    }

    public Set<Integer> getAllowedDynamaxSlots() {
        if (level() != null && level().isClientSide) {
            return decodeSlotSet(entityData.get(ALLOWED_DYNAMAX_SLOTS));
        }

        return new HashSet<>(allowedDynamaxSlots);
    }

    public boolean isInfiniteRewards() {
        return entityData.get(INFINITE_REWARDS);
    }

    public boolean isRandomSavedTeamsOnChallenge() {
        return entityData.get(RANDOM_SAVED_TEAMS_ON_CHALLENGE);
    }

    public boolean isCoopBattleEnabled() {
        return entityData.get(COOP_BATTLE_ENABLED);
    }

    /**
     * Fills the name list from the synced string only when it is empty, which is the normal client
     * case, and always returns a copy.
     */
    public List<String> getRandomSavedTeamPoolNames() {
        if (savedTeamPoolNames.isEmpty()) {
            String encodedNames = entityData.get(RANDOM_SAVED_TEAM_POOL_NAMES);
            if (encodedNames != null && !encodedNames.isBlank()) {
                String[] split = encodedNames.split("\u001F");
                for (String name : split) {
                    if (!name.isBlank()) {
                        savedTeamPoolNames.add(name);
                    }
                }
            }
        }

        return new ArrayList<>(savedTeamPoolNames);
    }

    public String getBattleMusic() {
        return entityData.get(BATTLE_MUSIC);
    }

    public String getRewardWinCommand() {
        return entityData.get(REWARD_WIN_COMMAND);
    }

    public String getRewardLossCommand() {
        return entityData.get(REWARD_LOSS_COMMAND);
    }

    /**
     * Same split as the dialogue getters: clients read synced data and the server reads its field.
     */
    public boolean isRewardWinCommandOnePerPlayer() {
        if (level() != null && level().isClientSide) {
            return entityData.get(REWARD_WIN_COMMAND_ONE_PER_PLAYER);
        }

        return rewardWinCommandOnePerPlayer;
    }

    public List<CloneDialogueEntry> getDialogueEntries() {
        if (level() != null && level().isClientSide) {
            return CloneDialogueUtils.fromJson(entityData.get(DIALOGUE_CONFIG_JSON));
        }

        return new ArrayList<>(dialogueEntries);
    }

    public List<CloneDialogueEntry> getLineOfSightDialogueEntries() {
        if (level() != null && level().isClientSide) {
            return CloneDialogueUtils.fromJson(entityData.get(LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON));
        }

        return new ArrayList<>(lineOfSightDialogueEntries);
    }

    public boolean isStartBattleAfterDialogue() {
        if (level() != null && level().isClientSide) {
            return entityData.get(START_BATTLE_AFTER_DIALOGUE);
        }

        return startBattleAfterDialogue;
    }

    public boolean isVictoryDialogueOnWin() {
        if (level() != null && level().isClientSide) {
            return entityData.get(VICTORY_DIALOGUE_ON_WIN);
        }

        return victoryDialogueOnWin;
    }

    /**
     * The client applies a floor of 1; the server field is already clamped by its setters and the
     * load path.
     */
    public int getVictoryDialogueStartLine() {
        if (level() != null && level().isClientSide) {
            return Math.max(1, entityData.get(VICTORY_DIALOGUE_START_LINE));
        }

        return victoryDialogueStartLine;
    }

    private int clampVictoryDialogueStartLine(int requestedLine, int maxLine) {
        int clampedMax = Math.max(1, maxLine);
        return Math.max(1, Math.min(clampedMax, requestedLine));
    }

    public boolean isLineOfSightVictoryDialogueOnWin() {
        if (level() != null && level().isClientSide) {
            return entityData.get(LINE_OF_SIGHT_VICTORY_DIALOGUE_ON_WIN);
        }

        return lineOfSightVictoryDialogueOnWin;
    }

    public int getLineOfSightVictoryDialogueStartLine() {
        if (level() != null && level().isClientSide) {
            return Math.max(1, entityData.get(LINE_OF_SIGHT_VICTORY_DIALOGUE_START_LINE));
        }

        return lineOfSightVictoryDialogueStartLine;
    }

    /**
     * The start line is clamped against the current interaction list, so entries must be set
     * before this call to allow higher lines.
     */
    public void setVictoryDialogueConfiguration(boolean victoryDialogueOnWin, int victoryDialogueStartLine) {
        this.victoryDialogueOnWin = victoryDialogueOnWin;
        this.victoryDialogueStartLine = clampVictoryDialogueStartLine(victoryDialogueStartLine, dialogueEntries.size());

        entityData.set(VICTORY_DIALOGUE_ON_WIN, this.victoryDialogueOnWin);
        entityData.set(VICTORY_DIALOGUE_START_LINE, this.victoryDialogueStartLine);
        markPersistentDataDirty();
    }

    public void setLineOfSightVictoryDialogueConfiguration(boolean lineOfSightVictoryDialogueOnWin, int lineOfSightVictoryDialogueStartLine) {
        this.lineOfSightVictoryDialogueOnWin = lineOfSightVictoryDialogueOnWin;
        this.lineOfSightVictoryDialogueStartLine = clampVictoryDialogueStartLine(lineOfSightVictoryDialogueStartLine, lineOfSightDialogueEntries.size());

        entityData.set(LINE_OF_SIGHT_VICTORY_DIALOGUE_ON_WIN, this.lineOfSightVictoryDialogueOnWin);
        entityData.set(LINE_OF_SIGHT_VICTORY_DIALOGUE_START_LINE, this.lineOfSightVictoryDialogueStartLine);
        markPersistentDataDirty();
    }

    public void setDialogueConfiguration(List<CloneDialogueEntry> entries, boolean startBattleAfterDialogue) {
        setDialogueConfiguration(entries, startBattleAfterDialogue, victoryDialogueOnWin, victoryDialogueStartLine);
    }

    /**
     * Replaces the interaction dialogue. It drops every player's open conversation and pending
     * victory dialogue, then reapplies the victory settings and prunes once-per-player history
     * that no longer matches.
     */
    public void setDialogueConfiguration(List<CloneDialogueEntry> entries,
                                         boolean startBattleAfterDialogue,
                                         boolean victoryDialogueOnWin,
                                         int victoryDialogueStartLine) {
        List<CloneDialogueEntry> sanitized = CloneDialogueUtils.sanitize(entries);

        dialogueEntries.clear();
        dialogueEntries.addAll(sanitized);

        // Clearing for all players is needed because stored step indexes may point into the old
        // list.
        activeDialogueSteps.clear();
        activeLineOfSightDialoguePlayers.clear();
        forceBattleAfterDialoguePlayers.clear();
        suppressConfiguredBattleAfterDialoguePlayers.clear();
        ignoreOncePerPlayerDialoguePlayers.clear();
        pendingVictoryDialogueTicks.clear();
        pendingVictoryDialogueLineOfSight.clear();

        this.startBattleAfterDialogue = startBattleAfterDialogue;
        // Called after the entries are replaced, so the start line is clamped against the new
        // size.
        setVictoryDialogueConfiguration(victoryDialogueOnWin, victoryDialogueStartLine);
        pruneOncePerPlayerDialogueSeenKeys();

        entityData.set(START_BATTLE_AFTER_DIALOGUE, startBattleAfterDialogue);
        entityData.set(DIALOGUE_CONFIG_JSON, CloneDialogueUtils.toJson(sanitized));
        markPersistentDataDirty();
    }

    /**
     * Line-of-sight counterpart. It clears the same runtime state and prunes history, but leaves
     * the victory flags to their own setter.
     */
    public void setLineOfSightDialogueConfiguration(List<CloneDialogueEntry> entries) {
        List<CloneDialogueEntry> sanitized = CloneDialogueUtils.sanitize(entries);

        lineOfSightDialogueEntries.clear();
        lineOfSightDialogueEntries.addAll(sanitized);

        activeDialogueSteps.clear();
        activeLineOfSightDialoguePlayers.clear();
        forceBattleAfterDialoguePlayers.clear();
        suppressConfiguredBattleAfterDialoguePlayers.clear();
        ignoreOncePerPlayerDialoguePlayers.clear();
        pendingVictoryDialogueTicks.clear();
        pendingVictoryDialogueLineOfSight.clear();

        pruneOncePerPlayerDialogueSeenKeys();

        entityData.set(LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON, CloneDialogueUtils.toJson(sanitized));
        markPersistentDataDirty();
    }

    public UUID getCurrentBattleId() {
        return currentBattleId;
    }

    /**
     * Ends tracking of the current battle: forced levels come back, the line-of-sight context
     * goes, and the battle-to-clone registration is removed.
     */
    public void clearCurrentBattle() {
        if (currentBattleId != null) {

            restoreForcedLevels(currentBattleId);

            battleLineOfSightContextByBattleId.remove(currentBattleId);

            CobblemonSecretBaseTrainer.unregisterBattleCloneForBattle(currentBattleId);
        }
        currentBattleId = null;
    }

    public boolean hasActiveBattle() {
        return isInBattle();
    }

    /**
     * Clears a stale battle id through clearCurrentBattle as a side effect.
     */
    public boolean isInBattle() {
        if (currentBattleId == null) {
            return false;
        }

        PokemonBattle battle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(currentBattleId);
        if (battle == null) {
            clearCurrentBattle();
            return false;
        }

        return true;
    }

    /**
     * Each increment writes the field and the synced copy, so both stay equal.
     */
    public void incrementWins() {
        this.wins++;
        entityData.set(WINS, this.wins);
    }

    public void incrementLosses() {
        this.losses++;
        entityData.set(LOSSES, this.losses);
    }

    /**
     * Linear duplicate check on names; the list keeps first-seen order.
     */
    public void addDefeatedPlayer(String playerName) {
        if (!defeatedPlayers.contains(playerName)) {
            defeatedPlayers.add(playerName);
        }
    }

    public void addDefeatedPlayer(UUID playerUuid, String playerName) {
        if (playerUuid != null) {
            defeatedPlayerUuids.add(playerUuid);
        }
        addDefeatedPlayer(playerName);
    }

    public boolean hasPlayerDefeatedClone(UUID playerUuid) {
        return playerUuid != null && defeatedPlayerUuids.contains(playerUuid);
    }

    public List<String> getDefeatedPlayers() {
        return new ArrayList<>(defeatedPlayers);
    }

    public List<Pokemon> getClonedTeam() {
        return new ArrayList<>(clonedTeam);
    }

    /**
     * Builds bare Pokémon from species name, level and nickname only. Moves, stats and items are
     * not carried, and species that cannot be found are skipped.
     */
    @Deprecated
    public void loadTeamFromSummaries(List<TeamInfoPacket.PokemonSummary> summaries) {
        clonedTeam.clear();
        this.teamSize = 0;

        for (TeamInfoPacket.PokemonSummary summary : summaries) {
            try {

                Species species = PokemonSpecies.INSTANCE.getByName(summary.species().toLowerCase());
                if (species != null) {

                    Pokemon pokemon = new Pokemon();
                    pokemon.setSpecies(species);
                    pokemon.setLevel(summary.level());

                    if (summary.nickname() != null && !summary.nickname().isEmpty()) {
                        pokemon.setNickname(Component.literal(summary.nickname()));
                    }

                    pokemon.heal();

                    clonedTeam.add(pokemon);
                    this.teamSize++;
                }
            } catch (Exception e) {
                CobblemonSecretBaseTrainer.LOGGER.error("Failed to load Pokemon from summary: " + summary.species(), e);
            }
        }

        if (!clonedTeam.isEmpty()) {

            pruneGimmickSlotSelections();
            createTrainer();
        }
    }

    /**
     * Public load that also adds the team to the random pool.
     */
    public void loadTeamFromJson(List<String> pokemonJsonList, RegistryAccess registryAccess) {
        loadTeamFromJson(pokemonJsonList, registryAccess, true);
    }

    /**
     * Replaces the clone team with Pokémon decoded from JSON and heals them. Entries that fail are
     * logged and skipped. When at least one loads, the trainer is rebuilt and, if asked, the team
     * is added to the pool; when none loads, clonedTeam is left empty and nothing is rebuilt.
     */
    private void loadTeamFromJson(List<String> pokemonJsonList, RegistryAccess registryAccess, boolean addToRandomPool) {
        clonedTeam.clear();
        this.teamSize = 0;

        Gson gson = new Gson();

        for (String jsonStr : pokemonJsonList) {
            try {

                JsonObject jsonObj = gson.fromJson(jsonStr, JsonObject.class);

                Pokemon pokemon = Pokemon.Companion.loadFromJSON(registryAccess, jsonObj);

                if (pokemon != null) {

                    pokemon.heal();

                    clonedTeam.add(pokemon);
                    this.teamSize++;

                    CobblemonSecretBaseTrainer.LOGGER.debug("Loaded Pokemon from JSON: {} Lv.{}",
                            pokemon.getSpecies().getName(), pokemon.getLevel());
                } else {
                    CobblemonSecretBaseTrainer.LOGGER.error("Failed to deserialize Pokemon from JSON");
                }
            } catch (Exception e) {
                CobblemonSecretBaseTrainer.LOGGER.error("Failed to load Pokemon from JSON", e);
            }
        }

        // Slot pruning comes before createTrainer, so restrictions match the new team size.
        if (!clonedTeam.isEmpty()) {

            pruneGimmickSlotSelections();
            createTrainer();

            CobblemonSecretBaseTrainer.LOGGER.info("Loaded team with {} Pokemon from full JSON data", teamSize);

            if (addToRandomPool) {
                addTeamToRandomPool(pokemonJsonList);
            }
        }
    }

    /**
     * Adds a team to the saved pool unless an identical list is already there. New teams are named
     * "Loaded Team N", with N the count before adding. A 31st team pushes the oldest out.
     */
    private void addTeamToRandomPool(List<String> pokemonJsonList) {
        if (pokemonJsonList == null || pokemonJsonList.isEmpty()) {
            return;
        }

        List<String> normalized = new ArrayList<>(pokemonJsonList);

        for (List<String> existing : savedTeamPoolJson) {
            // List equality compares the JSON strings in order, so the same team in another order
            // counts as new.
            if (existing.equals(normalized)) {
                return;
            }
        }

        savedTeamPoolJson.add(normalized);
        savedTeamPoolNames.add("Loaded Team " + savedTeamPoolNames.size());

        // Keep at most 30 teams, dropping the oldest
        if (savedTeamPoolJson.size() > MAX_SAVED_TEAM_POOL) {
            savedTeamPoolJson.remove(0);
            if (!savedTeamPoolNames.isEmpty()) {
                savedTeamPoolNames.remove(0);
            }
        }

        entityData.set(RANDOM_SAVED_TEAM_POOL_NAMES, String.join("\u001F", savedTeamPoolNames));
    }

    /**
     * Replaces the pool from one JSON array string per team. Non-string elements and undecodable
     * entries are skipped, and names come by index with "Team N" as fallback. Decoding stops at 30
     * teams.
     */
    public void replaceSavedTeamPoolFromEncoded(List<String> names, List<String> encodedTeamPool) {
        savedTeamPoolJson.clear();
        savedTeamPoolNames.clear();

        if (encodedTeamPool == null || encodedTeamPool.isEmpty()) {
            entityData.set(RANDOM_SAVED_TEAM_POOL_NAMES, "");
            markPersistentDataDirty();
            return;
        }

        Gson gson = new Gson();
        for (int idx = 0; idx < encodedTeamPool.size(); idx++) {
            String encodedTeam = encodedTeamPool.get(idx);
            if (encodedTeam == null || encodedTeam.isBlank()) {
                continue;
            }

            try {
                // A non-array entry throws here and is logged, without stopping the other entries.
                JsonArray jsonArray = JsonParser.parseString(encodedTeam).getAsJsonArray();
                List<String> teamJson = new ArrayList<>();

                for (JsonElement element : jsonArray) {
                    if (element != null && element.isJsonPrimitive()) {
                        teamJson.add(element.getAsString());
                    }
                }

                if (!teamJson.isEmpty()) {
                    savedTeamPoolJson.add(teamJson);
                    // Names follow the position in the input, so a skipped entry also skips its
                    // name.
                    String teamName = names != null && idx < names.size() ? names.get(idx) : "Team " + (idx + 1);
                    savedTeamPoolNames.add(teamName);
                }
            } catch (Exception e) {
                CobblemonSecretBaseTrainer.LOGGER.warn("Failed to decode saved team pool entry", e);
            }

            if (savedTeamPoolJson.size() >= MAX_SAVED_TEAM_POOL) {
                break;
            }
        }

        entityData.set(RANDOM_SAVED_TEAM_POOL_NAMES, String.join("\u001F", savedTeamPoolNames));
        markPersistentDataDirty();
    }

    /**
     * Picks a pool team with the entity's own random source and loads it without adding it to the
     * pool again.
     */
    private void loadRandomSavedTeamForBattle(RegistryAccess registryAccess) {
        if (savedTeamPoolJson.isEmpty()) {
            return;
        }

        int index = random.nextInt(savedTeamPoolJson.size());
        List<String> selected = savedTeamPoolJson.get(index);
        // false keeps a team drawn from the pool from being re-added and renamed.
        loadTeamFromJson(selected, registryAccess, false);
    }

    /**
     * Returns the live container; changes made through it do not mark the entity for saving.
     */
    public SimpleContainer getRewardInventory() {
        return rewardInventory;
    }

    public ItemStack getGuaranteedReward() {
        return rewardInventory.getItem(0);
    }

    public boolean hasGuaranteedReward() {
        return !rewardInventory.getItem(0).isEmpty();
    }

    /**
     * Slots 1..9 form the bonus pool; slot 0 is handled as the guaranteed reward.
     */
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
    
    /**
     * Same ten-slot scan used by requireRewards.
     */
    public boolean hasAnyRewards() {
        for (int i = 0; i < 10; i++) {
            if (!rewardInventory.getItem(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the duration changes; cooldown end times already stored stay.
     */
    public void setBattleCooldownMinutes(int minutes) {
        this.battleCooldownMinutes = Math.max(0, minutes);
        this.entityData.set(BATTLE_COOLDOWN_MINUTES, this.battleCooldownMinutes);
        markPersistentDataDirty();
    }
    
    /**
     * Turning co-op on switches line-of-sight off; turning it off leaves line-of-sight as it is.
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
    
    /**
     * Turning line-of-sight on switches co-op off; turning it off leaves co-op as it is.
     */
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
        int clamped = Math.max(1, Math.min(32, range));
        this.lineOfSightBattleRange = clamped;
        this.entityData.set(LINE_OF_SIGHT_BATTLE_RANGE, this.lineOfSightBattleRange);
        markPersistentDataDirty();
    }
    
    /**
     * Only a real text change resets who was awarded, so saving the same command again keeps the
     * one-per-player history.
     */
    public void setRewardWinCommand(String command) {
        String sanitized = sanitizeRewardCommand(command);
        boolean changed = !sanitized.equals(this.rewardWinCommand);
        this.rewardWinCommand = sanitized;
        this.entityData.set(REWARD_WIN_COMMAND, sanitized);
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
    
    /**
     * The history resets only when the rule goes from off to on; it is kept when the rule is
     * turned off.
     */
    public void setRewardWinCommandOnePerPlayer(boolean onePerPlayer) {
        if (onePerPlayer && !this.rewardWinCommandOnePerPlayer) {
            this.rewardWinCommandAwardedPlayers.clear();
        }
        this.rewardWinCommandOnePerPlayer = onePerPlayer;
        this.entityData.set(REWARD_WIN_COMMAND_ONE_PER_PLAYER, onePerPlayer);
        markPersistentDataDirty();
    }
    
    /**
     * Server-only. It marks the chunk unsaved so the entity is written on the next save, and tells
     * BattleCloneConfigFileManager about the change so the file mirror is updated.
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
     * Trims and keeps at most 512 characters; null becomes "".
     */
    private String sanitizeRewardCommand(String command) {
        if (command == null) {
            return "";
        }
        String sanitized = command.trim();
        if (sanitized.length() > MAX_REWARD_COMMAND_LENGTH) {
            sanitized = sanitized.substring(0, MAX_REWARD_COMMAND_LENGTH);
        }
        return sanitized;
    }

    /**
     * End time in wall-clock milliseconds, so cooldowns continue while the server is off: 5
     * minutes gives now plus 300 000.
     */
    public void startCooldownForPlayer(UUID playerUUID) {
        if (battleCooldownMinutes <= 0) {
            return; // No cooldown
        }
        long cooldownEnd = System.currentTimeMillis() + (battleCooldownMinutes * 60_000L);
        battleCooldowns.put(playerUUID, cooldownEnd);
    }

    /**
     * Same test as in validatePlayerBattleState, without messages.
     */
    public boolean isOnCooldown(UUID playerUUID) {
        if (battleCooldownMinutes <= 0) {
            return false;
        }
        Long cooldownEnd = battleCooldowns.get(playerUUID);
        return cooldownEnd != null && System.currentTimeMillis() < cooldownEnd;
    }

    /**
     * Grants this clone's normalized link id to the winner in server-wide saved data; a blank id
     * grants nothing.
     */
    private void recordLinkedDefeat(ServerPlayer winner) {
        if (winner == null || winner.server == null) {
            return;
        }
        String normalizedLinkId = CloneLinkUtils.normalizeLinkId(linkId);
        if (normalizedLinkId.isBlank()) {
            return;
        }
        CloneLinkProgressSavedData.get(winner.server).grant(winner.getUUID(), normalizedLinkId);
    }

    /**
     * Settles a finished battle. Any winner means the challengers won: each gets rewards, the win
     * command, a cooldown, a defeat record, link progress and possibly victory dialogue. With no
     * winners, any losers mean the clone won.
     */
    public void resolveBattleOutcome(List<ServerPlayer> winningPlayers, List<ServerPlayer> losingPlayers) {
        List<ServerPlayer> winners = sanitizeBattleOutcomePlayers(winningPlayers);
        List<ServerPlayer> losers = sanitizeBattleOutcomePlayers(losingPlayers);
        // Read before clearCurrentBattle, which deletes the context for this battle.
        boolean useLineOfSightDialogue = currentBattleId != null
                && battleLineOfSightContextByBattleId.getOrDefault(currentBattleId, false);

        // Clearing first restores forced levels before anything else runs.
        clearCurrentBattle();

        // The clone's loss counter rises by one per battle, not per winner.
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

        // Losers get the loss command and a cooldown; no rewards or defeat records are given.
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
     * Drops nulls and duplicate UUIDs. A UUID keeps its first position, and a later duplicate
     * replaces the stored player object there.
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
     * Gives one item from slot 0 and one from a random non-empty bonus slot, plus a copy of
     * rewardItem. Items that do not fit are dropped at the winner's feet. Slot 0 holding 3
     * diamonds gives 1 and keeps 2.
     */
    private void grantBattleRewards(ServerPlayer winner) {
        if (hasGuaranteedReward()) {
            ItemStack guaranteedStack = rewardInventory.getItem(0);
            ItemStack guaranteed = guaranteedStack.copy();
            guaranteed.setCount(1);
            String itemName = guaranteed.getItem().getDescription().getString();

            if (!winner.getInventory().add(guaranteed)) {
                winner.drop(guaranteed, false);
            }
            winner.sendSystemMessage(Component.literal("§aYou received: " + itemName + "!"));

            // Infinite rewards give copies without taking anything from the stored stacks.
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
                // A new Random each time; every non-empty bonus slot has the same chance whatever
                // its stack size.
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

        // rewardItem is given in full stack size on every win, without the infinite check, since
        // only a copy is handed out.
        if (hasRewardItem() && !rewardItem.isEmpty() && !rewardItem.is(Blocks.AIR.asItem())) {
            ItemStack reward = getRewardItem();
            String itemName = reward.getHoverName().getString();
            if (!winner.getInventory().add(reward)) {
                winner.drop(reward, false);
            }
            winner.sendSystemMessage(Component.literal("§aYou received: " + itemName + "!"));
        }
    }

    
    /**
     * Most settings load only when their key is present and then update field and synced value
     * together. Tera and dynamax slot data, reward commands, link data and dialogue reset to
     * defaults when absent. The order matters: dialogue lists come before start-line clamps and
     * seen-key pruning.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        UUID ownerUUID = null;
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
            this.entityData.set(OWNER_UUID, Optional.of(ownerUUID));
        }
        if (tag.contains("OwnerName")) {
            this.entityData.set(OWNER_NAME, tag.getString("OwnerName"));
        }
        if (tag.contains("BattleFormat")) {
            this.entityData.set(BATTLE_FORMAT, tag.getString("BattleFormat"));
        }
        if (tag.contains("Configured")) {
            this.entityData.set(CONFIGURED, tag.getBoolean("Configured"));
        }
        // The level-limit switch is read from the key "Level50Forced", matching what
        // addAdditionalSaveData writes.
        if (tag.contains("Level50Forced")) {
            levelLimitEnabled = tag.getBoolean("Level50Forced");
            this.entityData.set(LEVEL_LIMIT_ENABLED, levelLimitEnabled);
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
        // Loaded ranges are clamped to 1..32 the same way as in configure.
        if (tag.contains("LineOfSightBattleRange")) {
            lineOfSightBattleRange = Math.max(1, Math.min(32, tag.getInt("LineOfSightBattleRange")));
            this.entityData.set(LINE_OF_SIGHT_BATTLE_RANGE, lineOfSightBattleRange);
        }
        if (tag.contains("RandomWalkingEnabled")) {
            randomWalkingEnabled = tag.getBoolean("RandomWalkingEnabled");
            this.entityData.set(RANDOM_WALKING_ENABLED, randomWalkingEnabled);
        }
        if (tag.contains("RandomWalkingRadius")) {
            randomWalkingRadius = Math.max(1, Math.min(RANDOM_WALKING_MAX_RADIUS, tag.getInt("RandomWalkingRadius")));
            this.entityData.set(RANDOM_WALKING_RADIUS, randomWalkingRadius);
        }
        // The anchor is taken only when all three parts are present; otherwise the anchor set
        // earlier is kept.
        if (tag.contains("RandomWalkingAnchorX")
            && tag.contains("RandomWalkingAnchorY")
            && tag.contains("RandomWalkingAnchorZ")) {
            randomWalkingAnchorX = tag.getDouble("RandomWalkingAnchorX");
            randomWalkingAnchorY = tag.getDouble("RandomWalkingAnchorY");
            randomWalkingAnchorZ = tag.getDouble("RandomWalkingAnchorZ");
        }
        // Co-op is read after line-of-sight, so a tag enabling both ends with co-op on and
        // line-of-sight off.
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
            teamSizeLimit = tag.getInt("TeamSizeLimit");
            this.entityData.set(TEAM_SIZE_LIMIT, teamSizeLimit);
        }
        if (tag.contains("RequireRewards")) {
            requireRewards = tag.getBoolean("RequireRewards");
            this.entityData.set(REQUIRE_REWARDS, requireRewards);
        }
        if (tag.contains("ForcedBattleLevel")) {
            this.entityData.set(FORCED_BATTLE_LEVEL, tag.getInt("ForcedBattleLevel"));
        }
        if (tag.contains("NoTera")) {
            noTera = tag.getBoolean("NoTera");
            this.entityData.set(NO_TERA, noTera);
        }
        if (tag.contains("NoDynamax")) {
            noDynamax = tag.getBoolean("NoDynamax");
            this.entityData.set(NO_DYNAMAX, noDynamax);
        }
        // Missing slot-restriction keys reset to off and empty, so older tags cannot leave
        // restrictions from a previous load in place.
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
        // Runs after the walking keys, so an anchorless tag takes the current position. A disabled
        // walker also gets its saved facing back.
        ensureRandomWalkingAnchorInitialized();
        if (!randomWalkingEnabled) {
            resetRandomWalkingTarget();
            applyCloneYaw(this.entityData.get(CLONE_YAW));
        }
        // getString returns "" for a missing key, so a tag without "LinkId" clears the link id.
        linkId = CloneLinkUtils.normalizeLinkId(tag.getString("LinkId"));
        this.entityData.set(LINK_ID, linkId);
        requiredDefeatLinkIds.clear();
        if (tag.contains("RequiredDefeatLinkIds")) {
            ListTag requiredIdsTag = tag.getList("RequiredDefeatLinkIds", Tag.TAG_STRING);
            List<String> rawRequiredIds = new ArrayList<>();
            for (int i = 0; i < requiredIdsTag.size(); i++) {
                rawRequiredIds.add(requiredIdsTag.getString(i));
            }
            requiredDefeatLinkIds.addAll(CloneLinkUtils.normalizeRequiredDefeatIds(rawRequiredIds, linkId));
        }
        this.entityData.set(REQUIRED_DEFEAT_LINK_IDS, String.join("\u001f", requiredDefeatLinkIds));
        requiredDefeatsLockedMessage = CloneLinkUtils.sanitizeLockMessage(
            tag.contains("RequiredDefeatsLockedMessage") ? tag.getString("RequiredDefeatsLockedMessage") : "");
        this.entityData.set(REQUIRED_DEFEATS_LOCKED_MESSAGE, requiredDefeatsLockedMessage);
        // Loaded commands go through the same trim and 512-character cut as the setters.
        if (tag.contains("RewardWinCommand")) {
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
        this.entityData.set(REWARD_WIN_COMMAND_ONE_PER_PLAYER, rewardWinCommandOnePerPlayer);
        // The awarded list is replaced only when the key is present, and malformed UUID strings
        // are skipped.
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
        // Dialogue JSON is parsed and then written back to synced data in normalized form.
        if (tag.contains("DialogueConfigJson")) {
            String dialogueJson = tag.getString("DialogueConfigJson");
            dialogueEntries.clear();
            dialogueEntries.addAll(CloneDialogueUtils.fromJson(dialogueJson));
            this.entityData.set(DIALOGUE_CONFIG_JSON, CloneDialogueUtils.toJson(dialogueEntries));
        } else {
            dialogueEntries.clear();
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
        // Start lines are clamped only now that both lists have been loaded.
        victoryDialogueStartLine = clampVictoryDialogueStartLine(victoryDialogueStartLine, dialogueEntries.size());
        this.entityData.set(VICTORY_DIALOGUE_START_LINE, victoryDialogueStartLine);
        lineOfSightVictoryDialogueStartLine =
            clampVictoryDialogueStartLine(lineOfSightVictoryDialogueStartLine, lineOfSightDialogueEntries.size());
        this.entityData.set(LINE_OF_SIGHT_VICTORY_DIALOGUE_START_LINE, lineOfSightVictoryDialogueStartLine);
        // Seen keys are loaded per player UUID; bad UUID keys and blank entries are skipped, then
        // pruneOncePerPlayerDialogueSeenKeys drops keys that match no current entry.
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
        pruneOncePerPlayerDialogueSeenKeys();
        if (tag.contains("CloneCustomName")) {
            this.entityData.set(CUSTOM_NAME, tag.getString("CloneCustomName"));
        }
        // "CustomNameStr" is read only when "CloneCustomName" is absent.
        if (!tag.contains("CloneCustomName") && tag.contains("CustomNameStr")) {
            this.entityData.set(CUSTOM_NAME, tag.getString("CustomNameStr"));
        }
        if (tag.contains("SelectedSkin")) {
            this.entityData.set(SELECTED_SKIN, tag.getString("SelectedSkin"));
        }
        if (tag.contains("RewardItem")) {
            rewardItem = ItemStack.parseOptional(this.level().registryAccess(), tag.getCompound("RewardItem"));
        }
        // Loaded entries overwrite only their own slots; slots absent from the list keep what they
        // held. At most ten entries are read, and out-of-range Slot bytes are ignored.
        if (tag.contains("RewardInventory")) {
            ListTag rewardList = tag.getList("RewardInventory", Tag.TAG_COMPOUND);
            for (int i = 0; i < rewardList.size() && i < 10; i++) {
                CompoundTag itemTag = rewardList.getCompound(i);
                if (itemTag.contains("Slot")) {
                    int slot = itemTag.getByte("Slot");
                    if (slot >= 0 && slot < 10) {
                        rewardInventory.setItem(slot, ItemStack.parseOptional(this.level().registryAccess(), itemTag));
                    }
                }
            }
        }
        // Keys that are not valid UUIDs are skipped; the map is replaced whenever the key is
        // present.
        if (tag.contains("BattleCooldowns")) {
            CompoundTag cooldownsTag = tag.getCompound("BattleCooldowns");
            battleCooldowns.clear();
            for (String key : cooldownsTag.getAllKeys()) {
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
        // Teams with no JSON are skipped. Unnamed teams get "Team N" from their position in the
        // tag.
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
                
                if (!teamJson.isEmpty()) {
                    savedTeamPoolJson.add(teamJson);
                    String teamName = teamTag.contains("Name") ? teamTag.getString("Name") : ("Team " + (i + 1));
                    savedTeamPoolNames.add(teamName);
                }
            }
            this.entityData.set(RANDOM_SAVED_TEAM_POOL_NAMES, String.join("\u001f", savedTeamPoolNames));
            
        }
        // The team size is restored from the tag rather than counted, and the gimmick slots are
        // pruned against it.
        if (tag.contains("TeamSize")) {
            teamSize = tag.getInt("TeamSize");
            pruneGimmickSlotSelections();
        }
        // Present in full saves and files but stripped from copied configurations, so pastes keep
        // the target's name.
        if (tag.contains("DisplayName")) {
            this.entityData.set(DISPLAY_NAME, tag.getString("DisplayName"));
        }
        if (tag.contains("OwnerTextureValue")) {
            this.entityData.set(OWNER_TEXTURE_VALUE, tag.getString("OwnerTextureValue"));
            
        }
        if (tag.contains("OwnerTextureSignature")) {
            this.entityData.set(OWNER_TEXTURE_SIGNATURE, tag.getString("OwnerTextureSignature"));
            
        }
        // The saved yaw is applied at once so the first render after load faces correctly.
        if (tag.contains("CloneYaw")) {
            float yaw = tag.getFloat("CloneYaw");
            this.entityData.set(CLONE_YAW, yaw);
            applyCloneYaw(yaw);
        }
        // Rebuilds the team from per-Pokémon JSON without healing. Undecodable entries are logged
        // and skipped, and a non-empty result rebuilds the trainer.
        if (tag.contains("ClonedTeam")) {
            ListTag pokemonListTag = tag.getList("ClonedTeam", Tag.TAG_COMPOUND);
            clonedTeam.clear();
            for (int i = 0; i < pokemonListTag.size(); i++) {
                CompoundTag pokemonTag = pokemonListTag.getCompound(i);
                if (pokemonTag.contains("PokemonJSON")) {
                    String jsonString = pokemonTag.getString("PokemonJSON");
                    try {
                        JsonObject jsonObj = JsonParser.parseString(jsonString).getAsJsonObject();
                        Pokemon pokemon = Pokemon.Companion.loadFromJSON(level().registryAccess(), jsonObj);
                        if (pokemon != null) {
                            clonedTeam.add(pokemon);
                        } else {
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
            if (!clonedTeam.isEmpty()) {
                pruneGimmickSlotSelections();
                createTrainer();
            }
        }
    }

    /**
     * Writes the whole state. Owner, locked message, custom name, skin, reward item, reward
     * inventory, saved pool, texture and team are written only when present. Everything else is
     * always written, so a copy or file always carries a full set of keys.
     */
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
        tag.putBoolean("Level50Forced", levelLimitEnabled);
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
        // Makes sure no NaN anchor is written; an unset anchor is saved as the current position.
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
        // Link id and required ids are normalized again on save, so the tag always holds canonical
        // values.
        tag.putString("LinkId", CloneLinkUtils.normalizeLinkId(linkId));
        ListTag requiredDefeatIdsTag = new ListTag();
        for (String requiredId : CloneLinkUtils.normalizeRequiredDefeatIds(requiredDefeatLinkIds, linkId)) {
            requiredDefeatIdsTag.add(StringTag.valueOf(requiredId));
        }
        tag.put("RequiredDefeatLinkIds", requiredDefeatIdsTag);
        // A blank locked message is left out; the load path then sanitizes "" for a missing key.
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

        // Players with no seen keys are left out, and each player's list is keyed by the UUID
        // string.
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
            tag.put("RewardItem", rewardItem.save(level().registryAccess()));
        }

        // Only non-empty slots are written, each tagged with its index as a byte for the load
        // path.
        ListTag rewardList = new ListTag();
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
        // Cooldown end times are written even after they have expired.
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
            // Each Pokémon is written as a JSON string inside its own compound, matching what the
            // load path expects under "PokemonJSON".
            ListTag pokemonListTag = new ListTag();
            for (int i = 0; i < clonedTeam.size(); i++) {
                Pokemon pokemon = clonedTeam.get(i);
                CompoundTag pokemonTag = new CompoundTag();
                // Convert Pokemon to JSON
                JsonObject jsonObject = new JsonObject();
                jsonObject = pokemon.saveToJSON(level().registryAccess(), jsonObject);
                pokemonTag.putString("PokemonJSON", jsonObject.toString());
                pokemonListTag.add(pokemonTag);
            }
            tag.put("ClonedTeam", pokemonListTag);
        }
    }
    
    /**
     * Each tick the saved yaw is applied on both sides. On the server it then retries skin
     * caching, registers the config file once, may convert to a walker, advances victory dialogue
     * timers and scans for line-of-sight challengers.
     */
    @Override
    public void tick() {
        super.tick();

        try {
            // Non-finite yaw values are ignored so a corrupt value cannot spin the model; any
            // exception here is swallowed.
            float yaw = entityData.get(CLONE_YAW);
            if (Float.isFinite(yaw)) {
                setYRot(yaw);
                setYHeadRot(yaw);
                setYBodyRot(yaw);
                yRotO = yaw;
            }
        } catch (Throwable ignored) {}

        // The retry fires only at ticks 100 and 200, and only while the texture is blank and the
        // owner is online.
        if (!level().isClientSide) {
            // Retry caching the owner's skin every 100 ticks during the first 200 ticks
            if (tickCount <= 200 && tickCount % 100 == 0) {
                String skinVal = entityData.get(OWNER_TEXTURE_VALUE);
                if (skinVal == null || skinVal.isBlank()) {
                    UUID ownerUUID = getOwnerUUID();
                    if (ownerUUID != null && level() instanceof ServerLevel sl) {
                        ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(ownerUUID);
                        if (owner != null) cacheOwnerTextureProperty(owner);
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

        // The stored file config is applied before the first notification, so the file's settings
        // win over the loaded entity state on the first tick.
        if (!cloneConfigFileRegistered) {
            BattleCloneConfigFileManager.applyStoredConfigIfPresent(this);
            BattleCloneConfigFileManager.onCloneUpdated(this);
            cloneConfigFileRegistered = true;
        }

        // The countdown runs before the conversion check, so a value of 1 allows conversion on
        // this same tick.
        if (randomWalkingResumeCooldownTicks > 0) {
            randomWalkingResumeCooldownTicks--;
        }

        // Returns right away because this entity is discarded during conversion; nothing after it
        // should run.
        if (randomWalkingEnabled && entityData.get(CONFIGURED) && randomWalkingResumeCooldownTicks <= 0 && !hasActiveBattleNow()) {
            convertToWalkingClone(serverLevel);
            return;
        }

        // Victory dialogue timers advance before the scan, so a winner whose dialogue opens this
        // tick is skipped by activeDialogueSteps.
        tickPendingVictoryDialogueQueue(serverLevel);
        tryStartLineOfSightBattle(serverLevel);
    }

    /**
     * Finds a player standing in a strip in front of the clone: within range, ahead of it and
     * within 0.8 blocks sideways, with no blocks in between. It then starts line-of-sight
     * dialogue, interaction dialogue or a direct battle, for at most one player per tick.
     */
    private void tryStartLineOfSightBattle(ServerLevel serverLevel) {
        if (!lineOfSightBattleEnabled || !entityData.get(CONFIGURED) || trainer == null || clonedTeam.isEmpty()) {
            return;
        }

        if (currentBattleId != null) {
            PokemonBattle activeBattle = 
                Cobblemon.INSTANCE.getBattleRegistry().getBattle(currentBattleId);
            if (activeBattle != null) {
                return;
            }
            currentBattleId = null;
        }

        // Clamped again here so loaded or legacy values still stay within 1..32.
        int range = Math.max(1, Math.min(32, lineOfSightBattleRange));
        double rangeSqr = range * range;
        long now = serverLevel.getGameTime();
        // Retry entries expire by game time; expired ones are removed before players are checked.
        lineOfSightRetryTicks.entrySet().removeIf(entry -> entry.getValue() <= now);

        UUID ownerUuid = getOwnerUUID();
        Vec3 clonePos = position();
        Vec3 forward = getCloneForward();
        // right is forward turned a quarter turn in the horizontal plane: yaw 0 gives forward
        // (0,0,1) and right (1,0,0).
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
            // A player almost exactly at the clone's position is skipped, as is anyone farther
            // away than range.
            if (horizontal.lengthSqr() <= 0.0001 || horizontal.lengthSqr() > rangeSqr) {
                continue;
            }

            // Only players ahead of the clone count. At yaw 0 and range 6, an offset of (0.5, y,
            // 4) gives a forward distance of 4 and a sideways offset of 0.5, so it triggers.
            double forwardDistance = horizontal.dot(forward);
            if (forwardDistance <= 0.0 || forwardDistance > range) {
                continue;
            }

            // The strip is 1.6 blocks wide in total, 0.8 on each side of the facing line.
            double lateralOffset = Math.abs(horizontal.dot(right));
            if (lateralOffset > LINE_OF_SIGHT_HALF_WIDTH) {
                continue;
            }

            if (!hasClearLineOfSightTo(player)) {
                continue;
            }

            // A 40-tick pause is set before any further checks, so one player triggers at most
            // once every two seconds; a failed link check lengthens it to 100 ticks.
            lineOfSightRetryTicks.put(player.getUUID(), now + 40L);
            if (!canPlayerStartLinkedBattle(player, true)) {
                lineOfSightRetryTicks.put(player.getUUID(), now + 100L);
                continue;
            }

            // Line-of-sight dialogue comes first, then interaction dialogue, both with the battle
            // forced once it ends; otherwise a direct battle starts.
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

            // A failed direct start leaves currentBattleId null, so the scan moves on to the next
            // player.
            String format = entityData.get(BATTLE_FORMAT);
            if (format != null && !format.isBlank()) {
                startBattle(player, format, true);
                if (currentBattleId != null) {
                    return;
                }
            }
        }
    }

    /**
     * Converts yaw to a horizontal direction in Minecraft's convention: yaw 0 points to +Z, and
     * yaw 90 gives (-1, 0, 0).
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

    /**
     * Ray from 1.5 blocks above the clone's feet to the player's eyes that tests only block
     * collision shapes; fluids are ignored. A MISS means no block is in the way.
     */
    private boolean hasClearLineOfSightTo(ServerPlayer player) {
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

    /**
     * Deletes the config file only for removals that destroy the entity, and never during walker
     * conversion. Unloads keep it.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (level() != null && !level().isClientSide && reason.shouldDestroy() && !suppressConfigFileRemoval) {
            BattleCloneConfigFileManager.onCloneRemoved(this);
        }
        super.remove(reason);
        // The battle-name registration is removed for every removal reason, including unloads.
        CobblemonSecretBaseTrainer.unregisterBattleClone(getBattleName());
    }

    /**
     * Pickable so players can aim at it and right-click it.
     */
    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return true;
    }
}
