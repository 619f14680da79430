// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public class EventObservable<T> {
    private final List<ObservableSubscription<T>> subscriptions = new ArrayList<>();

    public synchronized ObservableSubscription<T> subscribe(Priority priority, Function1<T, Unit> handler) {
        ObservableSubscription<T> subscription = new ObservableSubscription<>(this, priority, handler);
        int index = 0;
        while (index < subscriptions.size() && subscriptions.get(index).getPriority().ordinal() <= priority.ordinal()) {
            index++;
        }
        subscriptions.add(index, subscription);
        return subscription;
    }

    /** Runs the handlers for each value in priority order; a value stops once {@link #isStopped} says so. */
    @SafeVarargs
    public final void emit(T... values) {
        List<ObservableSubscription<T>> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(subscriptions);
        }
        for (T value : values) {
            for (ObservableSubscription<T> subscription : snapshot) {
                if (isStopped(value)) {
                    break;
                }
                subscription.getHandler().invoke(value);
            }
        }
    }

    protected boolean isStopped(T value) {
        return false;
    }
}
