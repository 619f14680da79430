// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    // The file at assets|data/<namespace>/<path>, or null when the pack lacks it.
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    Set<String> getNamespaces(PackType type);

    String packId();

    @Override
    void close();
}
