// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.types;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ElementalTypes {
    private static final Map<String, ElementalType> BY_NAME = new LinkedHashMap<>();
    /**
     * Only seven types are defined here, and BY_NAME cannot be read from outside; Cobblemon's
     * ElementalTypes covers all eighteen types and can look them up by name.
     */
    public static final ElementalType NORMAL = register("normal");
    public static final ElementalType FIRE = register("fire");
    public static final ElementalType WATER = register("water");
    public static final ElementalType GRASS = register("grass");
    public static final ElementalType ELECTRIC = register("electric");
    public static final ElementalType POISON = register("poison");
    public static final ElementalType PSYCHIC = register("psychic");

    private ElementalTypes() {
    }

    private static ElementalType register(String name) {
        ElementalType type = new ElementalType(name);
        BY_NAME.put(name, type);
        return type;
    }
}
