/*
 * Static helpers for clone link ids and lock messages. normalizeLinkId is the single canonical
 * form used for granting, requiring and saving ids. normalizeRequiredDefeatIds cleans a clone's
 * requirement list, sanitizeLockMessage limits the text shown when a clone is locked, and
 * applyLockMessageTemplate fills that text with formatIdList's joined ids.
 */
package com.ralvivel.secretbasetrainer.progression;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Link ids tie clones together: beating a clone grants its link id, and a clone may require a set
 * of ids before it can be challenged. Ids are compared after normalizeLinkId.
 */
public final class CloneLinkUtils {

    /**
     * Both limits count UTF-16 chars after cleaning, because substring cuts by char index.
     */
    private static final int MAX_LINK_ID_LENGTH = 64;
    private static final int MAX_LOCK_MESSAGE_LENGTH = 256;
    private static final String CLONE_PLACEHOLDER = "%clone%";
    private static final String MISSING_PLACEHOLDER = "%missing%";

    private CloneLinkUtils() {
    }

    /**
     * Trims and lowercases, removes control characters and commas (ids are synced joined by
     * U+001F and typed comma-separated), turns whitespace runs into '_' and cuts to 64 characters.
     * Null gives ""; a blank result means "not linked". For example " Gym Leader 1 " gives
     * "gym_leader_1".
     */
    public static String normalizeLinkId(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The filtering runs before trimming, so a string such as "a,b" becomes "ab", and control
        // characters between words vanish without leaving a gap.
        for (char c : raw.toCharArray()) {
            if (!Character.isISOControl(c) && c != ',') {
                builder.append(c);
            }
        }
        // Trimming comes before the whitespace replacement, so an id never starts or ends with
        // '_'. Lowercasing uses Locale.ROOT, so the result does not depend on the server's locale.
        String normalized = builder.toString().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "_");
        // The cut comes last, so inserted '_' characters count toward the 64.
        return normalized.length() > MAX_LINK_ID_LENGTH ? normalized.substring(0, MAX_LINK_ID_LENGTH) : normalized;
    }

    /**
     * Normalizes each id and drops blanks, duplicates and the clone's own link id (a clone cannot
     * require itself). The first-seen order is kept.
     */
    public static List<String> normalizeRequiredDefeatIds(List<String> raw, String ownLinkId) {
        if (raw == null) {
            return new ArrayList<>();
        }
        // If the clone's own id normalises to blank, the equality test never removes anything,
        // because blank ids are already dropped.
        String own = normalizeLinkId(ownLinkId);
        Set<String> ids = new LinkedHashSet<>();
        for (String id : raw) {
            String normalized = normalizeLinkId(id);
            if (!normalized.isBlank() && !normalized.equals(own)) {
                ids.add(normalized);
            }
        }
        // Returns a new mutable list, and returns an empty mutable list for null input.
        return new ArrayList<>(ids);
    }

    /** Null gives ""; otherwise control characters are removed, then trimmed and cut to 256 characters. */
    public static String sanitizeLockMessage(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (char c : raw.toCharArray()) {
            // Unlike link ids, commas and inner whitespace are kept, because this is display text.
            if (!Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        String message = builder.toString().trim();
        return message.length() > MAX_LOCK_MESSAGE_LENGTH ? message.substring(0, MAX_LOCK_MESSAGE_LENGTH) : message;
    }

    /**
     * Fills %clone% with the clone's name and %missing% with the missing ids. Returns "" for a
     * null or blank template, so the caller can fall back to its translated message.
     */
    public static String applyLockMessageTemplate(String template, String cloneName, List<String> missingIds) {
        if (template == null || template.isBlank()) {
            return "";
        }
        // Every occurrence of each placeholder is replaced. For example, "Beat %missing% before
        // %clone%" with name "Ann" and ids [a, b] gives "Beat a, b before Ann".
        return template
                .replace(CLONE_PLACEHOLDER, cloneName == null ? "" : cloneName)
                .replace(MISSING_PLACEHOLDER, formatIdList(missingIds));
    }

    /** Joins the ids with ", " (the same separator the config screen shows); null gives "". */
    public static String formatIdList(List<String> ids) {
        if (ids == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String id : ids) {
            // Null and blank entries are dropped so the joined text has no empty items such as "a,
            // , b".
            if (id != null && !id.isBlank()) {
                parts.add(id);
            }
        }
        return String.join(", ", parts);
    }
}
