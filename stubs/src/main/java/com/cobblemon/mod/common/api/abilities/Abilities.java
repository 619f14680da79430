// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.abilities;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Abilities {
    public static final Abilities INSTANCE = new Abilities();
    private final Map<String, AbilityTemplate> templates = new LinkedHashMap<>();

    private Abilities() {
    }

    /** The template with that name; the stand-in has no ability data, so unknown names are added on first use. */
    public synchronized AbilityTemplate get(String name) {
        // Cobblemon returns null for a name it does not know, but this stub never returns null.
        return templates.computeIfAbsent(name, AbilityTemplate::new);
    }
}
