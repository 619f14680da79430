// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
