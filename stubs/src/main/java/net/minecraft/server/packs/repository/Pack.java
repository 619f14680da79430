// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server.packs.repository;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;

public class Pack {
    private final String id;
    private final Component title;
    private final Supplier<PackResources> resources;

    public Pack(String id, Component title, Supplier<PackResources> resources) {
        this.id = id;
        this.title = title;
        this.resources = resources;
    }

    public String getId() {
        return id;
    }

    // A new view of the pack's files; the caller closes it.
    public PackResources open() {
        return resources.get();
    }
}
