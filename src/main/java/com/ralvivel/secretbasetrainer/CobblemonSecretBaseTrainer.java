/*
 * Keeps the mod's static state for the server. This covers the config path set by initWithConfig,
 * two lookups of battle clones (one by trainer name, one by battle id), and the settings a clone
 * records for its battle when that battle starts. Every register method for a per-battle setting
 * also adds the battle to TRACKED_BATTLES, so isTrackedBattle means "some setting exists".
 * untrackBattle clears all of these settings in one call. On an integrated server,
 * BattleMusicManager polls isTrackedBattle to stop music for battles that are over. The two clone
 * lookups are cleared only by their own unregister calls.
 */
package com.ralvivel.secretbasetrainer;

import com.ralvivel.secretbasetrainer.config.ServerConfig;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Common entry point: holds the config directory and the server-wide lookups of clones and of the
 * per-battle settings a clone hands over when its battle starts. Maps are concurrent because the
 * client side (battle music) reads them on an integrated server.
 */
public final class CobblemonSecretBaseTrainer {

    public static final Logger LOGGER = Constants.LOGGER;
    public static final String MOD_ID = "cobblemon_secret_base_trainer";

    /**
     * Volatile so that a path written by initWithConfig is visible to other threads that call
     * getConfigDir without locking.
     */
    private static volatile Path configDir;

    // Clones by battle (trainer) name and by the id of the battle they are in.
    private static final Map<String, BattleCloneEntity> CLONES_BY_NAME = new ConcurrentHashMap<>();
    /**
     * Nulls are never stored here, because each register and lookup method checks for null first;
     * ConcurrentHashMap would reject a null key or value anyway.
     */
    private static final Map<UUID, BattleCloneEntity> CLONES_BY_BATTLE = new ConcurrentHashMap<>();

    // Per-battle data, written when a clone battle starts and dropped by untrackBattle.
    private static final Set<UUID> TRACKED_BATTLES = ConcurrentHashMap.newKeySet();
    /**
     * This map holds only non-null values, because registerBattleDifficulty removes the entry
     * instead of storing null.
     */
    private static final Map<UUID, String> BATTLE_DIFFICULTY = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> BATTLE_NO_TERA = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> BATTLE_NO_DYNAMAX = new ConcurrentHashMap<>();
    private static final Map<UUID, GimmickSlotRestrictions> BATTLE_GIMMICK_SLOTS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> BATTLE_MUSIC = new ConcurrentHashMap<>();

    /**
     * Which of the clone's Pokémon (by UUID, 1-based party slot) may use Tera or Dynamax in one
     * battle. The sets are copies taken at battle start.
     */
    public record GimmickSlotRestrictions(Map<UUID, Integer> clonePokemonSlots, boolean teraRestricted,
                                          Set<Integer> allowedTeraSlots, boolean dynamaxRestricted,
                                          Set<Integer> allowedDynamaxSlots) {
    }

    private CobblemonSecretBaseTrainer() {
    }

    /**
     * The directory is stored even when it is null. In that case no config is loaded and
     * getModConfigDir keeps returning null.
     */
    public static void initWithConfig(Path configDirectory) {
        configDir = configDirectory;
        if (configDirectory != null) {
            ServerConfig.load(configDirectory);
        }
        LOGGER.info("Cobblemon Secret Base Trainer initialised (config dir {})", configDirectory);
    }

    /** The root config directory (the mod's folder is below it), or null before init. */
    public static Path getConfigDir() {
        return configDir;
    }

    /** The mod's own folder below the config directory, or null before init. */
    public static Path getModConfigDir() {
        // The volatile field is read once into a local, so the null check and the resolve use the
        // same value.
        Path dir = configDir;
        return dir == null ? null : dir.resolve(MOD_ID);
    }

    /**
     * Creates the music and clones subfolders. It does nothing before init, and an IOException is
     * logged rather than thrown, so the caller carries on without the folders.
     */
    public static void ensureConfigDirectories() {
        Path modDir = getModConfigDir();
        if (modDir == null) {
            return;
        }
        try {
            // createDirectories also creates the mod folder and skips folders that already exist,
            // so repeated calls leave existing content alone.
            Files.createDirectories(modDir.resolve("music"));
            Files.createDirectories(modDir.resolve("clones"));
        } catch (IOException e) {
            LOGGER.error("Could not create config directories under {}", modDir, e);
        }
    }

    // Clone lookup by battle name

    public static void registerBattleClone(String battleName, BattleCloneEntity clone) {
        // A null name or null clone is ignored. A second clone registered under the same name
        // replaces the first one.
        if (battleName != null && clone != null) {
            CLONES_BY_NAME.put(battleName, clone);
        }
    }

    public static BattleCloneEntity getBattleClone(String actorName) {
        return actorName == null ? null : CLONES_BY_NAME.get(actorName);
    }

    public static void unregisterBattleClone(String battleName) {
        if (battleName != null) {
            CLONES_BY_NAME.remove(battleName);
        }
    }

    // Clone lookup by battle id

    public static void registerBattleCloneForBattle(UUID battleId, BattleCloneEntity clone) {
        // Same null rule as the name lookup. A later clone for the same battle id replaces the
        // earlier one.
        if (battleId != null && clone != null) {
            CLONES_BY_BATTLE.put(battleId, clone);
        }
    }

    public static BattleCloneEntity getBattleCloneForBattle(UUID battleId) {
        return battleId == null ? null : CLONES_BY_BATTLE.get(battleId);
    }

    public static void unregisterBattleCloneForBattle(UUID battleId) {
        if (battleId != null) {
            CLONES_BY_BATTLE.remove(battleId);
        }
    }

    // Per-battle data

    public static void registerBattleDifficulty(UUID battleId, String aiDifficulty) {
        if (battleId == null) return;
        // The battle is marked tracked even when the difficulty is null, so a battle without a
        // difficulty still counts as tracked.
        TRACKED_BATTLES.add(battleId);
        if (aiDifficulty == null) {
            BATTLE_DIFFICULTY.remove(battleId);
        } else {
            BATTLE_DIFFICULTY.put(battleId, aiDifficulty);
        }
    }

    public static void registerBattleNoTera(UUID battleId, boolean noTera) {
        if (battleId == null) return;
        TRACKED_BATTLES.add(battleId);
        // Both true and false are stored, so an explicit false is a different state from having no
        // entry.
        BATTLE_NO_TERA.put(battleId, noTera);
    }

    public static void registerBattleNoDynamax(UUID battleId, boolean noDynamax) {
        if (battleId == null) return;
        TRACKED_BATTLES.add(battleId);
        BATTLE_NO_DYNAMAX.put(battleId, noDynamax);
    }

    /** Copies the map and sets, so later edits of the clone do not reach a running battle. */
    public static void registerBattleGimmickSlotRestrictions(UUID battleId, Map<UUID, Integer> clonePokemonSlots,
                                                             boolean teraRestricted, Set<Integer> allowedTeraSlots,
                                                             boolean dynamaxRestricted, Set<Integer> allowedDynamaxSlots) {
        if (battleId == null) return;
        TRACKED_BATTLES.add(battleId);
        // Null arguments become empty collections, so readers of the record never see null.
        // Map.copyOf and Set.copyOf throw NullPointerException if the source contains null keys,
        // values or elements.
        BATTLE_GIMMICK_SLOTS.put(battleId, new GimmickSlotRestrictions(
                clonePokemonSlots == null ? Map.of() : Map.copyOf(clonePokemonSlots),
                teraRestricted,
                allowedTeraSlots == null ? Set.of() : Set.copyOf(allowedTeraSlots),
                dynamaxRestricted,
                allowedDynamaxSlots == null ? Set.of() : Set.copyOf(allowedDynamaxSlots)));
    }

    public static void registerBattleMusic(UUID battleId, String musicFileName) {
        if (battleId == null) return;
        TRACKED_BATTLES.add(battleId);
        // A null or empty name clears any earlier music entry, but the battle still stays tracked.
        if (musicFileName == null || musicFileName.isEmpty()) {
            BATTLE_MUSIC.remove(battleId);
        } else {
            BATTLE_MUSIC.put(battleId, musicFileName);
        }
    }

    /** The music file name for the battle, or null when it has none. */
    public static String getBattleMusic(UUID battleId) {
        return battleId == null ? null : BATTLE_MUSIC.get(battleId);
    }

    /** True once any per-battle data was registered for the battle, until untrackBattle. */
    public static boolean isTrackedBattle(UUID battleId) {
        return battleId != null && TRACKED_BATTLES.contains(battleId);
    }

    /**
     * Drops every per-battle setting. The battle-id clone lookup is left alone: the end handlers
     * still read it after the battle timer is gone and unregister it themselves.
     */
    public static void untrackBattle(UUID battleId) {
        if (battleId == null) return;
        // Once the id leaves this set, isTrackedBattle returns false. On an integrated server the
        // client tick then stops this battle's music.
        TRACKED_BATTLES.remove(battleId);
        BATTLE_DIFFICULTY.remove(battleId);
        BATTLE_NO_TERA.remove(battleId);
        BATTLE_NO_DYNAMAX.remove(battleId);
        BATTLE_GIMMICK_SLOTS.remove(battleId);
        BATTLE_MUSIC.remove(battleId);
    }
}
