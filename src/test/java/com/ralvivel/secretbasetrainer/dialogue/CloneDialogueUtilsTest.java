/*
 * Checks CloneDialogueUtils without a server. sanitize removes null entries and options without a
 * visible label, and fills null fields with empty values. It also trims oversized dialogue until
 * its JSON fits a 32767-character limit. toJson and fromJson round-trip the cleaned list, and
 * fromJson returns an empty list for null or malformed input.
 */
package com.ralvivel.secretbasetrainer.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CloneDialogueUtilsTest {

    @Test
    void sanitizeDropsNullsAndBlankOptionsAndSurvivesJsonRoundTrip() {
        // Arrays.asList is used because List.of rejects the null elements sanitize must drop.
        List<CloneDialogueEntry> raw = Arrays.asList(
                null,
                new CloneDialogueEntry("Hi \"there\" <3", Arrays.asList(
                        new CloneDialogueOption("  ", "say skipped", true, 1),
                        null,
                        new CloneDialogueOption("Fight!", "/give %player% apple", true, 0)), true),
                new CloneDialogueEntry(null, null, false));

        List<CloneDialogueEntry> clean = CloneDialogueUtils.sanitize(raw);

        assertEquals(List.of(
                new CloneDialogueEntry("Hi \"there\" <3",
                        List.of(new CloneDialogueOption("Fight!", "/give %player% apple", true, 0)), true),
                new CloneDialogueEntry("", List.of(), false)), clean);
        // Quotes and angle brackets in the text survive the JSON round trip unchanged.
        assertEquals(clean, CloneDialogueUtils.fromJson(CloneDialogueUtils.toJson(clean)));
        assertEquals("[]", CloneDialogueUtils.toJson(List.of()));
    }

    @Test
    void sanitizeKeepsJsonUnderStringLimit() {
        // Quotes are escaped, so each one takes two characters in the JSON.
        String quotes = "\"".repeat(2000);
        List<CloneDialogueOption> options = new ArrayList<>();
        // One entry alone is far over the limit. Its text needs 4000 JSON characters and each of
        // its 10 options 8000 more, about 84000 in all, so the first entry itself must be cut.
        for (int i = 0; i < 10; i++) {
            options.add(new CloneDialogueOption(quotes, quotes, false, -1));
        }
        List<CloneDialogueEntry> raw = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            raw.add(new CloneDialogueEntry(quotes, options, false));
        }

        List<CloneDialogueEntry> clean = CloneDialogueUtils.sanitize(raw);

        // The result keeps some entries but fewer than 100, and within the first entry both the
        // options and the text are shortened.
        assertTrue(!clean.isEmpty() && clean.size() < raw.size());
        assertTrue(clean.get(0).options().size() < options.size());
        assertTrue(clean.get(0).text().length() < quotes.length());
        assertTrue(CloneDialogueUtils.toJson(clean).length() < 32767);
    }

    @Test
    void fromJsonReturnsEmptyListForBadInput() {
        // Both cut-off JSON and a number where a list of options belongs give an empty list rather
        // than an exception.
        assertEquals(List.of(), CloneDialogueUtils.fromJson("[{\"text\": \"a\", \"options\": 5"));
        assertEquals(List.of(), CloneDialogueUtils.fromJson("[{\"text\": \"a\", \"options\": 5}]"));
        assertEquals(List.of(), CloneDialogueUtils.fromJson(null));
    }
}
