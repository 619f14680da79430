/*
 * Scans the music folder into an ordered map from sound path to file entry, and rebuilds it from
 * scratch on every rebuild call. BattleMusicManager uses it to turn a file name into a sound id.
 * MusicResourcePackManager uses it to list sounds and to find the file behind a requested sound.
 * Both scan the same folder with the same rules, so the same folder contents give the same paths
 * in both places.
 */
package com.ralvivel.secretbasetrainer.audio;

import com.ralvivel.secretbasetrainer.Constants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Lists the files directly inside the music folder and gives each one a sound path, a valid
 * ResourceLocation path such as "music/my_song" (used as "cobblemon_secret_base_trainer:" + path).
 * The index is empty until rebuild() is called.
 */
public class MusicFileIndex {

    /**
     * fileName is the name inside the folder, extension is lowercase without the dot ("" if
     * none), soundPath is unique within the index.
     */
    public record Entry(String fileName, String extension, String soundPath) {
    }

    private final Path musicDir;
    /**
     * The LinkedHashMap keeps insertion order, which is the sorted scan order, so iteration
     * follows the order in which suffixes were handed out.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public MusicFileIndex(Path musicDir) {
        this.musicDir = musicDir;
    }

    /**
     * Rescans the folder. A missing or unreadable folder leaves the index empty. .ogg files are
     * handled first, so they keep the plain sound path when another file has the same name; both
     * groups are in file-name order. Clashing paths get a "_2", "_3", ... suffix.
     */
    public void rebuild() {
        // Cleared first, so a missing folder or a failed listing leaves no entries from an earlier
        // scan.
        entries.clear();
        if (!Files.isDirectory(musicDir)) {
            return;
        }
        List<String> fileNames = new ArrayList<>();
        try (Stream<Path> files = Files.list(musicDir)) {
            // Only regular files directly in the folder are listed; subfolders are not entered.
            files.filter(Files::isRegularFile).forEach(file -> fileNames.add(file.getFileName().toString()));
        } catch (IOException | UncheckedIOException e) {
            Constants.LOGGER.warn("Could not list music folder {}: {}", musicDir, e.getMessage());
            return;
        }
        // In this comparator, false sorts before true, so .ogg names come first. Example: with
        // song.mp3 and song.ogg in the folder, song.ogg gets music/song and song.mp3 gets
        // music/song_2.
        fileNames.sort(Comparator.comparing((String name) -> !"ogg".equals(extensionOf(name)))
                .thenComparing(Comparator.naturalOrder()));
        for (String fileName : fileNames) {
            int dot = fileName.lastIndexOf('.');
            // The extension is cut at the last dot. Example: "My Song!.ogg" has the base name "My
            // Song!", which becomes the slug "my_song_".
            String slug = toPathSegment(dot < 0 ? fileName : fileName.substring(0, dot));
            String soundPath = "music/" + slug;
            // Tries _2, _3, and so on until a free path is found. Example: A.ogg and a.ogg both
            // give the slug a; 'A' sorts first, so A.ogg gets music/a and a.ogg gets music/a_2.
            for (int n = 2; entries.containsKey(soundPath); n++) {
                soundPath = "music/" + slug + "_" + n;
            }
            entries.put(soundPath, new Entry(fileName, extensionOf(fileName), soundPath));
        }
    }

    /** Entries keyed by sound path. */
    public Map<String, Entry> getEntries() {
        // Read-only view of the live map, so a later rebuild changes what an existing caller sees.
        return Collections.unmodifiableMap(entries);
    }

    private static String extensionOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    // Lowercases and replaces every character a ResourceLocation path does not allow with '_'.
    private static String toPathSegment(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
            builder.append(allowed ? c : '_');
        }
        // A file named ".ogg" has an empty base name. It gets the slug "_", giving the path
        // music/_, so the path never ends after the slash.
        return builder.length() == 0 ? "_" : builder.toString();
    }
}
