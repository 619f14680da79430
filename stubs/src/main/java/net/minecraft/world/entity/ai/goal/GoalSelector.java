// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

// Each tick: running goals that may not continue are stopped; then, by priority (lower first),
// goals that can use and whose flags are free, or held by a worse-priority interruptable goal,
// start (stopping that goal); then every running goal ticks.
public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locks = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        // Entries stay sorted by priority, equal priorities in insertion order; Minecraft iterates
        // in insertion order and compares priorities only when a flag is contested.
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void tick() {
        for (Entry e : new ArrayList<>(entries)) {
            if (e.running && !e.goal.canContinueToUse()) {
                stop(e);
            }
        }
        for (Entry e : new ArrayList<>(entries)) {
            if (e.running || !flagsAvailable(e) || !e.goal.canUse()) {
                continue;
            }
            for (Goal.Flag flag : e.goal.getFlags()) {
                Entry holder = locks.get(flag);
                if (holder != null && holder.running) {
                    stop(holder);
                }
                locks.put(flag, e);
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : new ArrayList<>(entries)) {
            if (e.running) {
                e.goal.tick();
            }
        }
    }

    private boolean flagsAvailable(Entry e) {
        for (Goal.Flag flag : e.goal.getFlags()) {
            Entry holder = locks.get(flag);
            if (holder != null && holder.running && (holder.priority <= e.priority || !holder.goal.isInterruptable())) {
                return false;
            }
        }
        return true;
    }

    private void stop(Entry e) {
        e.running = false;
        e.goal.stop();
        locks.values().removeIf(holder -> holder == e);
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
