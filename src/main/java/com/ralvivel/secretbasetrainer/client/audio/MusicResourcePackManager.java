/*
 * Builds the client resource pack that exposes the music folder's .ogg files as sounds. The pack
 * answers only client-resource requests in its own namespace. sounds.json is generated from a
 * fresh MusicFileIndex scan, and a sounds/<soundPath>.ogg request is matched against another scan
 * and streamed from the file. BattleMusicManager resolves sound ids with the same index, so a file
 * name maps to the same sound path in both places.
 */
package com.ralvivel.secretbasetrainer.client.audio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvivel.secretbasetrainer.audio.MusicFileIndex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.resources.ResourceLocation;

/**
 * A client resource pack made from the music folder: every .ogg file is the sound
 * "cobblemon_secret_base_trainer:<soundPath>" (see MusicFileIndex), listed in a sounds.json that
 * is generated from the folder each time it is read.
 */
public final class MusicResourcePackManager {

    public static final String PACK_ID = "cobblemon_secret_base_trainer_music";
    private static final String NAMESPACE = "cobblemon_secret_base_trainer";

    private MusicResourcePackManager() {
    }

    public static Pack buildClientPack() {
        // The lambda creates a MusicPackResources over the music folder each time it is called.
        return new Pack(PACK_ID, Component.literal("Secret Base Trainer Music"),
                () -> new MusicPackResources(BattleMusicManager.getMusicDirectory()));
    }

    /** The generated sounds.json for the folder's current .ogg files. */
    public static String buildSoundsJson(Path musicDir) {
        JsonObject sounds = new JsonObject();
        for (MusicFileIndex.Entry entry : oggEntries(musicDir)) {
            JsonObject sound = new JsonObject();
            // The sound name carries no extension. For music/my_song the game loads
            // sounds/music/my_song.ogg from this namespace, which getResource serves.
            sound.addProperty("name", NAMESPACE + ":" + entry.soundPath());
            // stream true tells the game to stream the file rather than load it fully into memory.
            sound.addProperty("stream", true);
            JsonArray list = new JsonArray();
            list.add(sound);
            JsonObject event = new JsonObject();
            event.add("sounds", list);
            // Example entry: key "music/my_song" maps to a sounds array with name
            // "cobblemon_secret_base_trainer:music/my_song" and stream true.
            sounds.add(entry.soundPath(), event);
        }
        return sounds.toString();
    }

    private static Iterable<MusicFileIndex.Entry> oggEntries(Path musicDir) {
        MusicFileIndex index = new MusicFileIndex(musicDir);
        index.rebuild();
        return index.getEntries().values().stream().filter(entry -> "ogg".equals(entry.extension())).toList();
    }

    private static final class MusicPackResources implements PackResources {
        private final Path musicDir;

        MusicPackResources(Path musicDir) {
            this.musicDir = musicDir;
        }

        @Override
        public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
            // Any other pack type or namespace returns null, which tells the caller this pack has
            // no such resource.
            if (type != PackType.CLIENT_RESOURCES || !NAMESPACE.equals(location.getNamespace())) {
                return null;
            }
            String path = location.getPath();
            if (path.equals("sounds.json")) {
                // The JSON is built once per request and captured, so every stream opened from
                // this supplier gives the same bytes.
                byte[] json = buildSoundsJson(musicDir).getBytes(StandardCharsets.UTF_8);
                return () -> new ByteArrayInputStream(json);
            }
            if (!path.startsWith("sounds/") || !path.endsWith(".ogg")) {
                return null;
            }
            // Example: the path sounds/music/my_song.ogg gives the soundPath music/my_song.
            String soundPath = path.substring("sounds/".length(), path.length() - ".ogg".length());
            for (MusicFileIndex.Entry entry : oggEntries(musicDir)) {
                if (entry.soundPath().equals(soundPath)) {
                    Path file = musicDir.resolve(entry.fileName());
                    // The file is opened only when the supplier runs. A file deleted in the
                    // meantime fails at that point with an IOException.
                    return () -> Files.newInputStream(file);
                }
            }
            return null;
        }

        @Override
        public Set<String> getNamespaces(PackType type) {
            return type == PackType.CLIENT_RESOURCES ? Set.of(NAMESPACE) : Set.of();
        }

        @Override
        public String packId() {
            return PACK_ID;
        }

        /**
         * Nothing is held open: each resource opens its own stream, and whoever reads that stream
         * closes it.
         */
        @Override
        public void close() {
        }
    }
}
