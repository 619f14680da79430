/*
 * Scans every Java source of the project for translation keys in the mod's three namespaces and
 * fails if en_us.json lacks any of them or gives one blank text. Full key literals are taken as
 * they are. A key built by joining a prefix, given as a literal or as a named constant, with a
 * literal suffix is taken whole. A key joined with a variable is expanded through the word
 * literals passed to the method that owns that parameter, or else through a String[] in the same
 * file. Two keys that exist only as such joins must be found, so a broken pattern cannot pass by
 * finding nothing.
 */
package com.ralvivel.secretbasetrainer.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LanguageKeysTest {
    private static final String NS = "(?:gui\\.cobblemon-secret-base-trainer\\.|message\\.cobblemon-secret-base-trainer\\.|entity\\.cobblemon_secret_base_trainer\\.)";
    /**
     * A complete key is the namespace plus text that does not end in a dot, so a prefix such as
     * "gui.cobblemon-secret-base-trainer.config.ai." is left to the join patterns.
     */
    private static final Pattern KEY = Pattern.compile("\"(" + NS + "[^\"]*[^.\"])\"");
    /**
     * Captures a name assigned a literal prefix ending in a dot, which lets joins that use the
     * name be resolved.
     */
    private static final Pattern PREFIX_CONSTANT = Pattern.compile("(\\w+)\\s*=\\s*\"(" + NS + "[^\"]*\\.)\"");
    /**
     * Captures a prefix, either a name or a dotted literal, followed by + and then either a
     * literal suffix (group 2) or a name (group 3).
     */
    private static final Pattern JOINED = Pattern.compile("(\\w+|\"" + NS + "[^\"]*\\.\")\\s*\\+\\s*(?:\"([^\"]*)\"|(\\w+))");
    private static final Pattern WORD = Pattern.compile("\"([a-z_]+)\"");
    private static final Pattern STRING_ARRAY = Pattern.compile("String\\[\\]\\s*\\w+\\s*=\\s*\\{([^}]*)\\}");

    private static Path projectRoot() {
        Path dir = Path.of("").toAbsolutePath();
        // Climbs from the working directory to the first ancestor that contains src/main/java, so
        // the test also works when started from a subfolder.
        while (!Files.isDirectory(dir.resolve("src/main/java"))) {
            dir = dir.getParent();
        }
        return dir;
    }

    /** Suffixes a prefix is joined with through a parameter: the word literals its method is called with, else a String[] of the file. */
    private static Set<String> suffixesOf(String source, String parameter) {
        Set<String> words = new TreeSet<>();
        // Finds each method that has a String parameter of this name, then every call to it; the
        // declaration's own match is skipped, and word literals in the calls become suffixes. For
        // example, label(String tier) called as label("extreme") gives "extreme".
        Matcher method = Pattern.compile("(\\w+)\\s*\\([^()]*\\bString\\s+" + parameter + "\\b").matcher(source);
        while (method.find()) {
            Matcher call = Pattern.compile("\\b" + method.group(1) + "\\(([^;]*)").matcher(source);
            while (call.find()) {
                if (!call.group(1).matches("(?s)[^()]*\\bString\\s+" + parameter + "\\b.*")) {
                    WORD.matcher(call.group(1)).results().forEach(r -> words.add(r.group(1)));
                }
            }
        }
        // When no call passes literals, the lowercase word literals of every String[] initializer
        // in the file are used instead.
        if (words.isEmpty()) {
            STRING_ARRAY.matcher(source).results().forEach(a -> WORD.matcher(a.group(1)).results().forEach(r -> words.add(r.group(1))));
        }
        return words;
    }

    @Test
    void everyTranslationKeyTheCodeUsesHasEnglishText() throws IOException {
        Path root = projectRoot();
        JsonObject lang = JsonParser.parseString(Files.readString(
                root.resolve("src/main/resources/assets/cobblemon_secret_base_trainer/lang/en_us.json"))).getAsJsonObject();
        Set<String> used = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root.resolve("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                KEY.matcher(source).results().forEach(r -> used.add(r.group(1)));
                Map<String, String> prefixes = new HashMap<>();
                PREFIX_CONSTANT.matcher(source).results().forEach(r -> prefixes.put(r.group(1), r.group(2)));
                Matcher joined = JOINED.matcher(source);
                while (joined.find()) {
                    String head = joined.group(1);
                    String prefix = head.startsWith("\"") ? head.substring(1, head.length() - 1) : prefixes.get(head);
                    // A name that is not a known prefix constant belongs to some other string join
                    // and is skipped.
                    if (prefix == null) {
                        continue;
                    }
                    Set<String> suffixes = joined.group(2) != null ? Set.of(joined.group(2)) : suffixesOf(source, joined.group(3));
                    // A join with a known prefix but no suffixes found fails here, so those keys
                    // cannot go unchecked.
                    assertFalse(suffixes.isEmpty(), "cannot tell the keys of " + joined.group() + " in " + file.getFileName());
                    suffixes.forEach(s -> used.add(prefix + s));
                }
            }
        }
        assertTrue(used.containsAll(Set.of("gui.cobblemon-secret-base-trainer.config.ai.extreme", "gui.cobblemon-secret-base-trainer.gimmick.dynamax")));
        Set<String> missing = new TreeSet<>(used);
        // Removes keys that are present with non-blank text; comparing what is left to an empty
        // set prints every missing key at once.
        missing.removeIf(key -> lang.has(key) && !lang.get(key).getAsString().isBlank());
        assertEquals(Set.of(), missing);
    }
}
