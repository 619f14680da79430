/*
 * Checks that MusicFileIndex maps every regular file of a folder, whatever its extension, to a
 * unique "music/" sound path that is also the entry's key. It also checks that a folder that does
 * not exist gives an empty index.
 */
package com.ralvivel.secretbasetrainer.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusicFileIndexTest {

    @TempDir
    Path dir;

    @Test
    void indexesFilesWithUniqueValidSoundPaths() throws Exception {
        // All three theme names collapse to "boss_theme" once lowercased and with spaces turned
        // into underscores, and "notes" has no extension; the directory named like an ogg file
        // must be skipped, which the count of 4 checks.
        for (String name : new String[] {"Boss Theme.OGG", "boss theme.mp3", "boss_theme.ogg", "notes"}) {
            Files.writeString(dir.resolve(name), "x");
        }
        Files.createDirectory(dir.resolve("sub.ogg"));

        MusicFileIndex index = new MusicFileIndex(dir);
        index.rebuild();

        Map<String, MusicFileIndex.Entry> byFile = new HashMap<>();
        for (var entry : index.getEntries().entrySet()) {
            assertEquals(entry.getKey(), entry.getValue().soundPath());
            // Every key may hold only lowercase letters, digits, slash, dot, underscore and dash
            // after "music/".
            assertTrue(entry.getKey().matches("music/[a-z0-9/._-]+"), entry.getKey());
            byFile.put(entry.getValue().fileName(), entry.getValue());
        }
        assertEquals(4, byFile.size());
        assertEquals("ogg", byFile.get("Boss Theme.OGG").extension());
        assertEquals("", byFile.get("notes").extension());
        // .ogg files take the plain paths before other files with the same name.
        assertEquals("music/boss_theme", byFile.get("Boss Theme.OGG").soundPath());
        // When names collide, the other ogg file gets suffix _2 and the mp3 gets _3.
        assertEquals("music/boss_theme_2", byFile.get("boss_theme.ogg").soundPath());
        assertEquals("music/boss_theme_3", byFile.get("boss theme.mp3").soundPath());
    }

    @Test
    void missingFolderGivesEmptyIndex() {
        MusicFileIndex index = new MusicFileIndex(dir.resolve("absent"));
        index.rebuild();
        assertTrue(index.getEntries().isEmpty());
    }
}
