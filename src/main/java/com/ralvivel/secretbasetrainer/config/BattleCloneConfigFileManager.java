/*
 * Keeps one file per battle clone in step with that clone. onCloneUpdated serialises the clone's
 * file tag and swaps it in through a temporary sibling file, and onCloneRemoved deletes it.
 * applyStoredConfigIfPresent parses the file and hands the tag back to the clone. Two static
 * collections, shared across threads, link these steps: APPLYING blocks writes while a file is
 * being applied, and LAST_WRITTEN skips writes whose text has not changed.
 * applyFileConfigToLoadedClones runs an apply and then a forced write for each loaded clone, so
 * each file ends up holding the clone's state after the apply.
 */
package com.ralvivel.secretbasetrainer.config;

import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Mirrors every clone's configuration to its own SNBT file,
 * {@code <config>/cobblemon_secret_base_trainer/clones/<entity uuid>.snbt}. The file is rewritten
 * whenever the clone changes and deleted when the clone is destroyed. An edited file is read back
 * on the clone's first tick, on server start and on /reload. The walking form keeps the static
 * clone's UUID, so a clone keeps its file through every conversion.
 */
public final class BattleCloneConfigFileManager {

    private static final String FILE_SUFFIX = ".snbt";

    // Clones being filled from their file: the apply marks them dirty, which must not write the
    // half-applied state back.
    private static final Set<UUID> APPLYING = ConcurrentHashMap.newKeySet();
    // Last text written per clone, so unchanged state is not written again on every setter call.
    private static final Map<UUID, String> LAST_WRITTEN = new ConcurrentHashMap<>();

    private BattleCloneConfigFileManager() {
    }

    /** The clone files' folder, or null before the mod knows its config directory. */
    public static Path getClonesDirectory() {
        Path modDir = CobblemonSecretBaseTrainer.getModConfigDir();
        // A null result makes every caller below return without touching the disk.
        return modDir == null ? null : modDir.resolve("clones");
    }

    private static Path fileFor(BattleCloneEntity clone) {
        Path dir = getClonesDirectory();
        return dir == null ? null : dir.resolve(clone.getUUID() + FILE_SUFFIX);
    }

    /** Writes the clone's current configuration to its file. Server side only. */
    public static void onCloneUpdated(BattleCloneEntity clone) {
        // Only the server copy of a clone writes files; client copies return here.
        if (clone == null || clone.level() == null || clone.level().isClientSide()) {
            return;
        }
        UUID id = clone.getUUID();
        // Applying a file calls the clone's setters, which lead back here; returning keeps the
        // half-applied state off the disk.
        if (APPLYING.contains(id)) {
            return;
        }
        Path file = fileFor(clone);
        if (file == null) {
            return;
        }
        String text = clone.createPersistentConfigurationTagForFile().toString();
        // Equal text alone does not skip the write: if the file was deleted by hand, isRegularFile
        // fails and the same text is written again.
        if (text.equals(LAST_WRITTEN.get(id)) && Files.isRegularFile(file)) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            // The new text goes to "<uuid>.snbt.tmp" first and replaces the real file with a
            // single move, so a failed write leaves the previous file in place.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            // The cache is updated only after the move succeeds, so a failed write is tried again
            // on the next update even when the text is the same.
            LAST_WRITTEN.put(id, text);
        } catch (IOException e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Could not write clone config file {}", file, e);
        }
    }

    /** Deletes the clone's file. Called only when the clone is destroyed, not unloaded. */
    public static void onCloneRemoved(BattleCloneEntity clone) {
        if (clone == null) {
            return;
        }
        // The cache entry is dropped before the directory check, so it is cleared even when no
        // file can be located.
        LAST_WRITTEN.remove(clone.getUUID());
        Path file = fileFor(clone);
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Could not delete clone config file {}", file, e);
        }
    }

    /**
     * Applies the clone's file if there is one. A missing file changes nothing; an unreadable one
     * is logged and ignored, and the next update overwrites it with the clone's state.
     */
    public static void applyStoredConfigIfPresent(BattleCloneEntity clone) {
        if (clone == null || clone.level() == null || clone.level().isClientSide()) {
            return;
        }
        Path file = fileFor(clone);
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        CompoundTag tag;
        try {
            // Read errors and SNBT parse errors both land in this handler and leave the clone
            // unchanged.
            tag = TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.warn("Ignoring unreadable clone config file {}: {}", file, e.getMessage());
            return;
        }
        UUID id = clone.getUUID();
        // The id is removed in the finally block, so a failing apply cannot leave the clone unable
        // to write its file.
        APPLYING.add(id);
        try {
            clone.applyPersistentConfigurationTagFromFile(tag);
        } catch (RuntimeException e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Could not apply clone config file {}", file, e);
        } finally {
            APPLYING.remove(id);
        }
    }

    /**
     * Re-reads the files of every loaded clone in every level, then writes each back in its
     * normalised form. Runs on the server thread.
     */
    public static void applyFileConfigToLoadedClones(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Clones are gathered into a list first, so the apply and write steps run after the loops
        // over each level's entities have finished.
        List<BattleCloneEntity> clones = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof BattleCloneEntity clone && !clone.isRemoved()) {
                    clones.add(clone);
                }
            }
        }
        for (BattleCloneEntity clone : clones) {
            // The apply runs before the write below, so the written text is the clone's state
            // after taking the file's values, or its old state if the file was unreadable.
            applyStoredConfigIfPresent(clone);
            // The file may differ from the last text written (edited or broken): write it anyway.
            LAST_WRITTEN.remove(clone.getUUID());
            onCloneUpdated(clone);
        }
        // Nothing is logged when no clones are loaded.
        if (!clones.isEmpty()) {
            CobblemonSecretBaseTrainer.LOGGER.info("Applied config files to {} loaded battle clone(s)", clones.size());
        }
    }
}
