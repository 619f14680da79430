// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.reactive;

public class SettableObservable<T> {
    private T value;

    public SettableObservable(T value) {
        this.value = value;
    }

    /**
     * This stub only stores the value and offers no way to subscribe or read it back, unlike
     * Cobblemon's SettableObservable, which emits the new value to its subscribers on set.
     */
    public void set(T value) {
        this.value = value;
    }
}
