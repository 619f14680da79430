/*
 * Checks the link-id helpers. Ids are lowercased, each run of spaces, commas or control characters
 * becomes one underscore, the ends are trimmed, and the length is capped at 64. Required ids are
 * deduplicated in first-seen order, with null and blank entries dropped and the clone's own id
 * excluded. A blank lock template yields an empty string.
 */
package com.ralvivel.secretbasetrainer.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CloneLinkUtilsTest {

    @Test
    void normalizeLinkId() {
        assertEquals("gym_leader_1", CloneLinkUtils.normalizeLinkId("  Gym  Leader,\u001f 1 "));
        assertEquals("", CloneLinkUtils.normalizeLinkId(null));
        assertEquals(64, CloneLinkUtils.normalizeLinkId("x".repeat(100)).length());
    }

    @Test
    void requiredIdsAreDedupedAndExcludeOwnId() {
        List<String> raw = Arrays.asList("B", null, " ", "a", "b ", "Own Id");
        // "B" and "b " both normalise to "b", and "Own Id" matches the own id "own id" after
        // normalising, so only "b" and "a" remain.
        assertEquals(List.of("b", "a"), CloneLinkUtils.normalizeRequiredDefeatIds(raw, "own id"));
    }

    @Test
    void lockTemplate() {
        assertEquals("", CloneLinkUtils.applyLockMessageTemplate(" ", "Red", List.of("a")));
        assertEquals("Red needs a, b",
                CloneLinkUtils.applyLockMessageTemplate("%clone% needs %missing%", "Red", List.of("a", "b")));
    }
}
