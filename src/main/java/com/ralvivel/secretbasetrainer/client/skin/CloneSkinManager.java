/*
 * Keeps two texture caches keyed by skin file name: one for images the server sent, and one for
 * files read lazily from the skin folder. A third set records local names that failed, so they are
 * not read again on every lookup. getSkinTexture checks the server cache, then the local cache,
 * then the failure set, and only then reads and registers the file. refreshSkinList rescans the
 * folder and empties the local cache and failure set. Server textures stay until another receive
 * for the same name replaces them. init must run first so the folder exists and the list is
 * filled.
 */
package com.ralvivel.secretbasetrainer.client.skin;

import com.mojang.blaze3d.platform.NativeImage;
import com.ralvivel.secretbasetrainer.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Custom clone skins. Local skins are the .png files in config/cobblemon_secret_base_trainer/skins;
 * skins the server sends are kept in memory only. Each skin becomes a dynamic texture the first
 * time it is needed, and a skin sent by the server wins over a local file of the same name.
 */
public final class CloneSkinManager {

    private static final String NAMESPACE = "cobblemon_secret_base_trainer";
    /**
     * The path is relative to the working directory.
     */
    private static final Path SKIN_DIR = Paths.get("config", NAMESPACE, "skins");

    /**
     * The field is replaced with a whole immutable list on each refresh, and volatile publishes
     * the new reference to other threads.
     */
    private static volatile List<String> availableSkins = List.of();
    /**
     * The concurrent maps and key set allow reads and writes without extra locking.
     */
    private static final Map<String, ResourceLocation> SERVER_TEXTURES = new ConcurrentHashMap<>();
    private static final Map<String, ResourceLocation> LOCAL_TEXTURES = new ConcurrentHashMap<>();
    /** Local files that did not decode; tried again after the next refresh. */
    private static final Set<String> UNREADABLE = ConcurrentHashMap.newKeySet();

    private CloneSkinManager() {
    }

    public static void init() {
        try {
            Files.createDirectories(SKIN_DIR);
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not create skin folder {}: {}", SKIN_DIR, e.getMessage());
        }
        refreshSkinList();
    }

    /** Rescans the folder. A file that changed is decoded again on its next use. */
    public static void refreshSkinList() {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(SKIN_DIR)) {
            // The stream is closed by try-with-resources. The extension check ignores case, so
            // "SKIN.PNG" is listed. Sorting uses plain string order.
            try (Stream<Path> files = Files.list(SKIN_DIR)) {
                files.filter(Files::isRegularFile)
                        .map(file -> file.getFileName().toString())
                        .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".png"))
                        .sorted()
                        .forEach(names::add);
            } catch (IOException e) {
                Constants.LOGGER.warn("Could not list skin folder {}: {}", SKIN_DIR, e.getMessage());
            }
        }
        // A failed listing still publishes whatever was collected, which may be empty.
        availableSkins = List.copyOf(names);
        // After clearing, the next lookup of a name reads and decodes the file again and registers
        // it under the same location.
        LOCAL_TEXTURES.clear();
        UNREADABLE.clear();
    }

    /** File names, with their .png extension, in name order. */
    public static List<String> getAvailableSkins() {
        return availableSkins;
    }

    /** The raw file, or null when the name is not a file in the skin folder. */
    public static byte[] getSkinBytes(String skinName) {
        // The name is not checked against availableSkins. Any plain file name present in the
        // folder is read.
        Path file = resolveLocal(skinName);
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not read skin {}: {}", skinName, e.getMessage());
            return null;
        }
    }

    /** The texture for a skin name, or null when neither the server nor the folder has it. */
    public static ResourceLocation getSkinTexture(String skinName) {
        if (skinName == null || skinName.isEmpty()) {
            return null;
        }
        ResourceLocation fromServer = SERVER_TEXTURES.get(skinName);
        if (fromServer != null) {
            return fromServer;
        }
        ResourceLocation local = LOCAL_TEXTURES.get(skinName);
        if (local != null) {
            return local;
        }
        // A name in the failure set returns null without touching the disk or logging again.
        if (UNREADABLE.contains(skinName)) {
            return null;
        }
        byte[] data = getSkinBytes(skinName);
        // A missing file and an undecodable image both end up in the failure set until the next
        // refresh.
        ResourceLocation registered = data == null ? null : register("local", skinName, data);
        if (registered != null) {
            LOCAL_TEXTURES.put(skinName, registered);
        } else {
            UNREADABLE.add(skinName);
        }
        return registered;
    }

    /** Handler for SyncSkinPacket. */
    public static void receiveSkinFromServer(String skinName, byte[] data) {
        if (skinName == null || skinName.isEmpty() || data == null) {
            return;
        }
        // A repeated send for the same name registers again at the same location and replaces the
        // map entry. A failed decode leaves any earlier entry in place.
        ResourceLocation registered = register("server", skinName, data);
        if (registered != null) {
            SERVER_TEXTURES.put(skinName, registered);
        }
    }

    private static ResourceLocation register(String source, String skinName, byte[] data) {
        try {
            // Unreadable image data surfaces as an exception, which is caught below. Runtime
            // exceptions are caught too, so one bad image never escapes to the caller.
            NativeImage image = NativeImage.read(new ByteArrayInputStream(data));
            // The "local" or "server" prefix keeps a folder file and a server skin of the same
            // name at different texture locations.
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(NAMESPACE,
                    "clone_skins/" + source + "/" + toPathSegment(skinName));
            Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
            return location;
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not load skin {}: {}", skinName, e.getMessage());
            return null;
        }
    }

    // Only plain file names inside the skin folder are accepted.
    private static Path resolveLocal(String skinName) {
        if (skinName == null || skinName.isEmpty() || skinName.contains("/") || skinName.contains("\\")
                || skinName.contains("..")) {
            return null;
        }
        // A name with no matching file still yields a path, so callers check isRegularFile.
        return SKIN_DIR.resolve(skinName);
    }

    // A valid ResourceLocation path; the hash keeps names that differ only in dropped characters apart.
    private static String toPathSegment(String name) {
        StringBuilder builder = new StringBuilder();
        // Letters are lowercased, and anything outside a-z, 0-9, underscore, hyphen and dot
        // becomes an underscore. The hex hash of the original name is then appended. For example,
        // "My Skin.png" becomes "my_skin.png_" plus that hash, and "A.png" and "a.png" get
        // different segments.
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            builder.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        return builder + "_" + Integer.toHexString(name.hashCode());
    }
}
