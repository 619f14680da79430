// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.pokemon.properties;

public final class UncatchableProperty {
    public static final UncatchableProperty INSTANCE = new UncatchableProperty();

    private UncatchableProperty() {
    }

    public FlagProperty uncatchable() {
        return new FlagProperty("uncatchable", true);
    }
}
