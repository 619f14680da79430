// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.types;

public final class ElementalType {
    private final String name;

    public ElementalType(String name) {
        this.name = name;
    }

    /** Lower-case type name, e.g. "fire". */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
