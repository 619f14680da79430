/*
 * Normalises clone dialogue lists and converts them to and from a JSON array. Each entry object
 * holds text, options and oncePerPlayer, and each option object holds text, command,
 * startBattleOnSelect and jumpToLine. sanitize enforces every limit, and fromJson always ends by
 * calling it. toJson writes whatever it is given, so callers that need a bounded string must
 * sanitize first. A sanitized list survives toJson then fromJson unchanged, because it already
 * meets every limit that sanitize applies.
 */
package com.ralvivel.secretbasetrainer.dialogue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Cleans dialogue lists and converts them to and from the JSON kept in NBT and in a synced
 * string (which must stay under 32767 characters).
 */
public final class CloneDialogueUtils {

    /**
     * Entry and option limits are counts per list: at most 20 entries, each with at most 4
     * options.
     */
    private static final int MAX_ENTRIES = 20;
    private static final int MAX_OPTIONS = 4;
    private static final int MAX_TEXT_LENGTH = 256;
    private static final int MAX_OPTION_TEXT_LENGTH = 64;
    private static final int MAX_COMMAND_LENGTH = 512;
    // Some room below the 32767-character string limit.
    private static final int MAX_JSON_LENGTH = 32000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private CloneDialogueUtils() {
    }

    /**
     * Returns a new list without null entries, null options and options with blank text (the
     * client only ever sees non-blank options, so option indices must match). Null strings become
     * "", lengths and counts are capped, and trailing entries are dropped while the JSON would be
     * too long.
     */
    public static List<CloneDialogueEntry> sanitize(List<CloneDialogueEntry> entries) {
        List<CloneDialogueEntry> result = new ArrayList<>();
        if (entries == null) {
            return result;
        }
        for (CloneDialogueEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            // This check comes after the null skip, so null entries do not count toward the 20.
            if (result.size() >= MAX_ENTRIES) {
                break;
            }
            List<CloneDialogueOption> options = new ArrayList<>();
            if (entry.options() != null) {
                for (CloneDialogueOption option : entry.options()) {
                    // Blank options are skipped before the count check, so with 6 options of which
                    // 2 are blank, the 4 non-blank ones are kept.
                    if (option == null || option.text() == null || option.text().isBlank()) {
                        continue;
                    }
                    if (options.size() >= MAX_OPTIONS) {
                        break;
                    }
                    // Text and command are cut to their limits and a null command becomes "", but
                    // jumpToLine is copied without any range check.
                    options.add(new CloneDialogueOption(
                            cap(option.text(), MAX_OPTION_TEXT_LENGTH),
                            cap(option.command(), MAX_COMMAND_LENGTH),
                            option.startBattleOnSelect(),
                            option.jumpToLine()));
                }
            }
            // An entry is kept even if its text is blank or it has no options left.
            result.add(new CloneDialogueEntry(cap(entry.text(), MAX_TEXT_LENGTH), options, entry.oncePerPlayer()));
        }
        // Escaping can make the JSON longer than the text itself, so the length is measured.
        while (!result.isEmpty() && toJson(result).length() > MAX_JSON_LENGTH) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /** Serialises the list as it is; a null or empty list gives "[]". */
    public static String toJson(List<CloneDialogueEntry> entries) {
        JsonArray array = new JsonArray();
        if (entries != null) {
            for (CloneDialogueEntry entry : entries) {
                if (entry == null) {
                    continue;
                }
                JsonObject entryJson = new JsonObject();
                // Nulls are written as "" so every key is present when the text is read back.
                entryJson.addProperty("text", entry.text() == null ? "" : entry.text());
                JsonArray optionsJson = new JsonArray();
                if (entry.options() != null) {
                    for (CloneDialogueOption option : entry.options()) {
                        if (option == null) {
                            continue;
                        }
                        JsonObject optionJson = new JsonObject();
                        optionJson.addProperty("text", option.text() == null ? "" : option.text());
                        optionJson.addProperty("command", option.command() == null ? "" : option.command());
                        optionJson.addProperty("startBattleOnSelect", option.startBattleOnSelect());
                        // jumpToLine is always written, so the -1 default in fromJson applies only
                        // to JSON built elsewhere.
                        optionJson.addProperty("jumpToLine", option.jumpToLine());
                        optionsJson.add(optionJson);
                    }
                }
                entryJson.add("options", optionsJson);
                entryJson.addProperty("oncePerPlayer", entry.oncePerPlayer());
                array.add(entryJson);
            }
        }
        // The output is compact, with no pretty printing, to keep the length down.
        return GSON.toJson(array);
    }

    /**
     * Parses JSON written by toJson and sanitizes the result. Never returns null: null, blank or
     * malformed input gives an empty list. A missing jumpToLine means "next line".
     */
    public static List<CloneDialogueEntry> fromJson(String json) {
        if (json == null || json.isBlank()) {
            return new ArrayList<>();
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonArray()) {
                return new ArrayList<>();
            }
            List<CloneDialogueEntry> entries = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray()) {
                // An element that is not an object makes getAsJsonObject throw, and the handler
                // below then returns an empty list for the whole input, not just without that
                // entry.
                JsonObject entryJson = element.getAsJsonObject();
                List<CloneDialogueOption> options = new ArrayList<>();
                if (entryJson.has("options")) {
                    for (JsonElement optionElement : entryJson.getAsJsonArray("options")) {
                        JsonObject optionJson = optionElement.getAsJsonObject();
                        options.add(new CloneDialogueOption(
                                getString(optionJson, "text"),
                                getString(optionJson, "command"),
                                optionJson.has("startBattleOnSelect") && optionJson.get("startBattleOnSelect").getAsBoolean(),
                                optionJson.has("jumpToLine") ? optionJson.get("jumpToLine").getAsInt() : -1));
                    }
                }
                entries.add(new CloneDialogueEntry(
                        getString(entryJson, "text"),
                        options,
                        entryJson.has("oncePerPlayer") && entryJson.get("oncePerPlayer").getAsBoolean()));
            }
            // Sanitizing here also applies the caps and the length limit to JSON that was edited
            // by hand.
            return sanitize(entries);
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A number or boolean comes back as its text, while an object value throws and fails the
        // whole parse.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String cap(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // For example, cap("abcdef", 4) gives "abcd", and a value within the limit is returned as
        // the same instance.
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
