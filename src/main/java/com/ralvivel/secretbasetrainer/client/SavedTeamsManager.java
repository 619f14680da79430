/*
 * Stores named teams on this client in a JSON file. The file is read lazily on first use, and the
 * list stays in memory afterwards. saveTeam edits the cached list and then rewrites the whole
 * file, and getSavedTeams hands out a copy of the list. Both public methods are synchronized on
 * the class, and load and write are called only from them, so the cache and the file are used by
 * one thread at a time.
 */
package com.ralvivel.secretbasetrainer.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ralvivel.secretbasetrainer.Constants;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Teams copied from clones, kept on this client in config/cobblemon_secret_base_trainer/saved_teams.json.
 * A team is a name and one Pokémon JSON string per party member; saving under a name that exists
 * replaces that team in place.
 */
public final class SavedTeamsManager {

    /**
     * This is a relative path, so it resolves against the process's working directory.
     */
    private static final Path FILE = Paths.get("config", "cobblemon_secret_base_trainer", "saved_teams.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<SavedTeam>>() { }.getType();

    /**
     * Null until the first load. After that it is the single in-memory list that write serializes.
     */
    private static List<SavedTeam> teams;

    /**
     * Gson reads and writes this class through its public fields and uses the no-argument
     * constructor when parsing.
     */
    public static class SavedTeam {
        public String name;
        public List<String> pokemonJson;

        public SavedTeam() {
        }

        public SavedTeam(String name, List<String> pokemonJson) {
            this.name = name;
            this.pokemonJson = pokemonJson;
        }
    }

    private SavedTeamsManager() {
    }

    /** A copy of the saved teams, in the order they were first saved. */
    public static synchronized List<SavedTeam> getSavedTeams() {
        // Only the list is copied. The SavedTeam objects are shared with the cache, so changing
        // one changes the stored team.
        return new ArrayList<>(load());
    }

    /** Stores the team and writes the file; a blank name or an empty team is ignored. */
    public static synchronized void saveTeam(String name, List<String> pokemonJson) {
        if (name == null || name.isBlank() || pokemonJson == null || pokemonJson.isEmpty()) {
            return;
        }
        // The name is trimmed before it is compared and stored, so " Team " replaces an existing
        // "Team". The party list is copied so later changes by the caller do not reach the stored
        // team.
        SavedTeam team = new SavedTeam(name.trim(), new ArrayList<>(pokemonJson));
        List<SavedTeam> current = load();
        for (int i = 0; i < current.size(); i++) {
            // Names are compared exactly, so case matters; a match keeps the team's original
            // position in the list.
            if (current.get(i).name.equals(team.name)) {
                current.set(i, team);
                write();
                return;
            }
        }
        current.add(team);
        write();
    }

    // Read once; a missing or broken file gives no teams, and entries without a name are dropped.
    private static List<SavedTeam> load() {
        if (teams != null) {
            return teams;
        }
        // Assigned before the file is read, so a failed read still leaves an empty cached list and
        // the file is not read again this session.
        teams = new ArrayList<>();
        if (Files.isRegularFile(FILE)) {
            try {
                List<SavedTeam> read = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), LIST_TYPE);
                if (read != null) {
                    for (SavedTeam team : read) {
                        if (team != null && team.name != null && !team.name.isBlank()) {
                            // A stored team without a party gets an empty list, so callers can
                            // iterate over it without checking for null.
                            if (team.pokemonJson == null) {
                                team.pokemonJson = new ArrayList<>();
                            }
                            teams.add(team);
                        }
                    }
                }
            } catch (IOException | JsonParseException e) {
                Constants.LOGGER.warn("Could not read saved teams from {}: {}", FILE, e.getMessage());
            }
        }
        return teams;
    }

    private static void write() {
        try {
            // Replaces the whole file with the current list. On an error the change is logged as
            // not written but stays in memory.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(teams, LIST_TYPE), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Constants.LOGGER.error("Could not write saved teams to {}: {}", FILE, e.getMessage());
        }
    }
}
