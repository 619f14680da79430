// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);

    // SI: prepare, then apply with its result.
    @Override
    public void reload(ResourceManager resourceManager) {
        T prepared = prepare(resourceManager, InactiveProfiler.INSTANCE);
        apply(prepared, resourceManager, InactiveProfiler.INSTANCE);
    }
}
