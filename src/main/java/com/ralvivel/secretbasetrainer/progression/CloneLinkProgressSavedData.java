/*
 * World-saved record of which clone link ids each player has earned. grant adds an id after a win
 * and marks the data dirty only when the id is new. getMissingRequiredIds compares a clone's
 * required ids against that set, and save and load convert the map to and from NBT. A single
 * instance lives in the overworld's data storage and is reached through get.
 */
package com.ralvivel.secretbasetrainer.progression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Which link ids each player has earned by beating linked clones. Saved with the world in the
 * overworld's data storage. Ids are kept normalised (CloneLinkUtils.normalizeLinkId).
 */
public class CloneLinkProgressSavedData extends SavedData {

    /**
     * The name under which the game's data storage keeps this data.
     */
    private static final String DATA_NAME = "cobblemon_secret_base_trainer_link_progress";
    private static final String PLAYERS_KEY = "Players";

    /**
     * Keyed by player UUID, with each set in insertion order. Every stored id is normalised and
     * non-blank, and a player with no ids has no entry.
     */
    private final Map<UUID, Set<String>> defeatedLinkIds = new HashMap<>();

    public CloneLinkProgressSavedData() {
    }

    /**
     * The null third argument means no DataFixTypes, so saved data is loaded as-is with no data
     * fixing.
     */
    public static SavedData.Factory<CloneLinkProgressSavedData> factory() {
        return new SavedData.Factory<>(CloneLinkProgressSavedData::new, CloneLinkProgressSavedData::load, null);
    }

    public static CloneLinkProgressSavedData get(MinecraftServer server) {
        // Loads the data from disk the first time, or creates an empty instance if none exists,
        // and returns the same cached instance afterwards.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), DATA_NAME);
    }

    /** The required ids the player has not earned yet, normalised, without duplicates or blanks. */
    public List<String> getMissingRequiredIds(UUID player, List<String> requiredIds) {
        List<String> missing = new ArrayList<>();
        if (requiredIds == null || requiredIds.isEmpty()) {
            return missing;
        }
        // A null player or a player with no entry counts as having earned nothing, so every valid
        // required id is reported as missing.
        Set<String> earned = player == null ? Set.of() : defeatedLinkIds.getOrDefault(player, Set.of());
        Set<String> seen = new LinkedHashSet<>();
        for (String id : requiredIds) {
            String normalized = CloneLinkUtils.normalizeLinkId(id);
            // Blank ids are skipped, and seen filters duplicates after normalising. For example,
            // required [" Gym A", "gym_a", "B"] with earned {"b"} yields ["gym_a"].
            if (!normalized.isBlank() && seen.add(normalized) && !earned.contains(normalized)) {
                missing.add(normalized);
            }
        }
        return missing;
    }

    /** Records that the player beat a clone with this link id. Blank ids grant nothing. */
    public void grant(UUID player, String linkId) {
        String normalized = CloneLinkUtils.normalizeLinkId(linkId);
        if (player == null || normalized.isBlank()) {
            return;
        }
        // setDirty runs only when the id is new, so repeat wins do not schedule needless saves.
        if (defeatedLinkIds.computeIfAbsent(player, id -> new LinkedHashSet<>()).add(normalized)) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Stored as a compound keyed by the UUID string, with each value a list of string tags in
        // insertion order.
        CompoundTag players = new CompoundTag();
        for (Map.Entry<UUID, Set<String>> entry : defeatedLinkIds.entrySet()) {
            ListTag ids = new ListTag();
            for (String id : entry.getValue()) {
                ids.add(StringTag.valueOf(id));
            }
            players.put(entry.getKey().toString(), ids);
        }
        tag.put(PLAYERS_KEY, players);
        return tag;
    }

    public static CloneLinkProgressSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        CloneLinkProgressSavedData data = new CloneLinkProgressSavedData();
        CompoundTag players = tag.getCompound(PLAYERS_KEY);
        // Keys that are not valid UUIDs are skipped rather than failing the whole load.
        for (String key : players.getAllKeys()) {
            UUID player;
            try {
                player = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // Asking for TAG_STRING gives an empty list if the entry holds another type, so
            // malformed data is ignored.
            ListTag ids = players.getList(key, Tag.TAG_STRING);
            Set<String> earned = new LinkedHashSet<>();
            for (int i = 0; i < ids.size(); i++) {
                // Ids are normalised again on load so the in-memory invariant holds whatever the
                // file contains. This may merge entries that normalise to the same id.
                String normalized = CloneLinkUtils.normalizeLinkId(ids.getString(i));
                if (!normalized.isBlank()) {
                    earned.add(normalized);
                }
            }
            // Players left with no valid ids get no entry, which matches what grant would produce.
            if (!earned.isEmpty()) {
                data.defeatedLinkIds.put(player, earned);
            }
        }
        return data;
    }
}
