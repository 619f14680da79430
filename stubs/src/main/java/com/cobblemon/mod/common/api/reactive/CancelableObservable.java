// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.events.Cancelable;

public class CancelableObservable<T extends Cancelable> extends EventObservable<T> {
    @Override
    protected boolean isStopped(T value) {
        return value.isCanceled();
    }
}
