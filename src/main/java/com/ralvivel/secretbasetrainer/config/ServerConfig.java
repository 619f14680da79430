/*
 * Holds four server settings in one shared instance and persists them as pretty-printed JSON in
 * <configDir>/cobblemon_secret_base_trainer/server_config.json. save copies the live fields into a
 * boxed Data object and writes it in one go. load reads a Data object and pushes each present
 * value through the setters, so values from the file get the same clamping as values from packets.
 * Both methods take the config directory as an argument and resolve the file path inside it.
 */
package com.ralvivel.secretbasetrainer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvivel.secretbasetrainer.Constants;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Server-wide settings, one instance per JVM. On an integrated server the client screen and the
 * server thread share it, so the fields are volatile. Setters clamp to the ranges the config
 * screen offers, because packet values arrive unchecked.
 */
public final class ServerConfig {

    private static final String FOLDER_NAME = "cobblemon_secret_base_trainer";
    private static final String FILE_NAME = "server_config.json";
    /**
     * Pretty printing keeps the file readable for editing by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ServerConfig INSTANCE = new ServerConfig();

    /**
     * These defaults hold until load sets a value, and they stay for any key the file omits.
     */
    private volatile double cloneBattleXpMultiplier = 1.0;
    private volatile boolean stuckBattleTimeoutEnabled = true;
    private volatile int stuckBattleTimeoutSeconds = 90;
    private volatile boolean adminsCanEditOtherClones = true;

    private ServerConfig() {
    }

    public static ServerConfig get() {
        return INSTANCE;
    }

    public double getCloneBattleXpMultiplier() {
        return cloneBattleXpMultiplier;
    }

    /** Clamped to 0.0–1.0; NaN is ignored. */
    public void setCloneBattleXpMultiplier(double multiplier) {
        // Math.max and Math.min pass NaN through (Math.min(1.0, NaN) is NaN), so without this
        // return the field would become NaN; infinities are clamped to 1.0 or 0.0 instead.
        if (Double.isNaN(multiplier)) {
            return;
        }
        cloneBattleXpMultiplier = Math.max(0.0, Math.min(1.0, multiplier));
    }

    public boolean isStuckBattleTimeoutEnabled() {
        return stuckBattleTimeoutEnabled;
    }

    public void setStuckBattleTimeoutEnabled(boolean enabled) {
        stuckBattleTimeoutEnabled = enabled;
    }

    public int getStuckBattleTimeoutSeconds() {
        return stuckBattleTimeoutSeconds;
    }

    /** Clamped to 10–3600 seconds. */
    public void setStuckBattleTimeoutSeconds(int seconds) {
        // For example, 5 becomes 10, 7200 becomes 3600, and any negative value becomes 10.
        stuckBattleTimeoutSeconds = Math.max(10, Math.min(3600, seconds));
    }

    public boolean canAdminsEditOtherClones() {
        return adminsCanEditOtherClones;
    }

    public void setAdminsCanEditOtherClones(boolean enabled) {
        adminsCanEditOtherClones = enabled;
    }

    private static Path configFile(Path configDir) {
        return configDir.resolve(FOLDER_NAME).resolve(FILE_NAME);
    }

    /** Writes the current values; a failure is logged and the values stay in memory. */
    public static void save(Path configDir) {
        ServerConfig config = get();
        // Copying into Data means Gson serialises just these four values, not the singleton object
        // itself.
        Data data = new Data();
        data.cloneBattleXpMultiplier = config.cloneBattleXpMultiplier;
        data.stuckBattleTimeoutEnabled = config.stuckBattleTimeoutEnabled;
        data.stuckBattleTimeoutSeconds = config.stuckBattleTimeoutSeconds;
        data.adminsCanEditOtherClones = config.adminsCanEditOtherClones;
        Path file = configFile(configDir);
        try {
            Files.createDirectories(file.getParent());
            // Opened with default options, which create the file or truncate an existing one.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            Constants.LOGGER.error("Failed to save server config to {}", file, e);
        }
    }

    /**
     * Reads the file if present. A missing or unreadable file changes nothing; keys missing from
     * the file keep their current values.
     */
    public static void load(Path configDir) {
        Path file = configFile(configDir);
        if (!Files.isRegularFile(file)) {
            return;
        }
        Data data;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, which the check below handles.
            data = GSON.fromJson(reader, Data.class);
        } catch (Exception e) {
            Constants.LOGGER.warn("Could not read server config {}, keeping current values: {}", file, e.getMessage());
            return;
        }
        // An empty file therefore changes nothing, like a missing one.
        if (data == null) {
            return;
        }
        ServerConfig config = get();
        // Going through the setters clamps edited values, so a "stuckBattleTimeoutSeconds": 1 in
        // the file loads as 10.
        if (data.cloneBattleXpMultiplier != null) config.setCloneBattleXpMultiplier(data.cloneBattleXpMultiplier);
        if (data.stuckBattleTimeoutEnabled != null) config.setStuckBattleTimeoutEnabled(data.stuckBattleTimeoutEnabled);
        if (data.stuckBattleTimeoutSeconds != null) config.setStuckBattleTimeoutSeconds(data.stuckBattleTimeoutSeconds);
        if (data.adminsCanEditOtherClones != null) config.setAdminsCanEditOtherClones(data.adminsCanEditOtherClones);
    }

    // The file layout. Boxed so that absent keys can be told apart from false or 0.
    private static final class Data {
        Double cloneBattleXpMultiplier;
        Boolean stuckBattleTimeoutEnabled;
        Integer stuckBattleTimeoutSeconds;
        Boolean adminsCanEditOtherClones;
    }
}
