// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ObservableSubscription<T> {
    /**
     * Kept but unused, since this stub offers no unsubscribe, unlike Cobblemon's subscription.
     */
    private final EventObservable<T> observable;
    private final Priority priority;
    private final Function1<T, Unit> handler;

    ObservableSubscription(EventObservable<T> observable, Priority priority, Function1<T, Unit> handler) {
        this.observable = observable;
        this.priority = priority;
        this.handler = handler;
    }

    public Priority getPriority() {
        return priority;
    }

    public Function1<T, Unit> getHandler() {
        return handler;
    }
}
