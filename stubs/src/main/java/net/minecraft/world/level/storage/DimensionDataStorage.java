// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.level.storage;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Saved data of one dimension: <dir>/<name>.dat, written as SNBT text {DataVersion, data}.
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private static final int DATA_VERSION = 3955;
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this(dataFolder, RegistryAccess.EMPTY);
    }

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public Path getDataFile(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T found = get(factory, name);
        if (found != null) {
            return found;
        }
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = read(factory, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            // The stored DataVersion and the factory's fix type are ignored; the real storage runs
            // old data through the data fixer before deserializing.
            CompoundTag root = TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8));
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException | CommandSyntaxException e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    // Writes every dirty entry and marks it clean.
    public synchronized void save() {
        cache.forEach((name, data) -> {
            if (data != null && data.isDirty()) {
                CompoundTag root = new CompoundTag();
                root.put("data", data.save(new CompoundTag(), registries));
                root.putInt("DataVersion", DATA_VERSION);
                try {
                    Files.createDirectories(dataFolder);
                    Files.writeString(getDataFile(name), root.toString(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    LOGGER.error("Could not save data {}", name, e);
                    return;
                }
                data.setDirty(false);
            }
        });
    }
}
