// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.storage;

/** Where a Pokémon is stored: the store object and a position in it (a slot index for parties). */
public class StoreCoordinates<T> {
    private final Object store;
    private final T position;

    public StoreCoordinates(Object store, T position) {
        this.store = store;
        this.position = position;
    }
}
