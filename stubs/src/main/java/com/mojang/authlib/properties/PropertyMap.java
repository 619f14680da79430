// Stand-in for the host's (Mojang's authlib) class (a plain multimap here, not Guava's); see README, "stubs/".
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public Collection<Property> get(String key) {
        List<Property> values = map.get(key);
        // Read-only copy here; Guava's get returns a live writable view.
        return values == null ? List.of() : List.copyOf(values);
    }

    public boolean put(String key, Property value) {
        return map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }
}
