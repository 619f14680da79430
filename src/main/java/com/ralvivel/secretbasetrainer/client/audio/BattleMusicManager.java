/*
 * Keeps one Track per battle id. registerBattleMusic records the music value. startBattleMusic
 * resolves that value to a sound id and either plays it or asks the server for the file.
 * receiveMusicFromServer saves a received file and restarts the tracks that were waiting for it.
 * clientTickGuard, each tick, replays, ends or drops tracks, and unregisterBattleMusic stops a
 * track's sound and removes the track. The map and Track fields change under the class lock, while
 * calls to the sound manager are queued onto the client thread through Minecraft.execute.
 */
package com.ralvivel.secretbasetrainer.client.audio;

import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.Constants;
import com.ralvivel.secretbasetrainer.audio.MusicFileIndex;
import com.ralvivel.secretbasetrainer.network.RequestMusicPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Plays a clone battle's music on this client. The music value is either a file name in
 * config/cobblemon_secret_base_trainer/music (played through the music pack as
 * "cobblemon_secret_base_trainer:music/...") or a sound id such as "minecraft:music/x". A file this
 * client lacks is requested from the server once and played when it arrives.
 *
 * Start and register may come twice for one battle (the integrated server's battle event and the
 * music packet), so both are idempotent; all state is guarded by the class lock. Sounds are started
 * and stopped on the client thread.
 */
public final class BattleMusicManager {

    private static final String NAMESPACE = "cobblemon_secret_base_trainer";
    private static final Path MUSIC_DIR = Paths.get("config", NAMESPACE, "music");
    /**
     * 10 MiB. A received file larger than this is dropped without being saved.
     */
    private static final int MAX_FILE_BYTES = 10 * 1024 * 1024;
    /** Ticks a started sound may take to show up as active before it counts as finished. */
    private static final int START_GRACE_TICKS = 40;

    private static final Map<UUID, Track> TRACKS = new HashMap<>();
    /**
     * File names requested from the server and not yet answered. The set is shared across battles,
     * so each file is requested only once.
     */
    private static final Set<String> REQUESTED_FILES = new HashSet<>();

    private static final class Track {
        final String music;
        /**
         * Set by play, so startBattleMusic never plays the same Track twice.
         */
        boolean started;
        /**
         * True from the server request until the file arrives; receiveMusicFromServer restarts
         * only tracks with this flag set.
         */
        boolean waitingForFile;
        SoundInstance sound;
        /**
         * Ticks since the sound was last played, compared with START_GRACE_TICKS.
         */
        int ticksPlaying;

        Track(String music) {
            this.music = music;
        }
    }

    private BattleMusicManager() {
    }

    public static Path getMusicDirectory() {
        return MUSIC_DIR;
    }

    public static synchronized void registerBattleMusic(UUID battleId, String musicFileName) {
        if (battleId == null || musicFileName == null || musicFileName.isBlank()) {
            return;
        }
        Track existing = TRACKS.get(battleId);
        // Registering the same music again does nothing, so the running sound keeps playing.
        // Different music stops the old sound and replaces the Track with a fresh one that has not
        // started.
        if (existing != null && existing.music.equals(musicFileName)) {
            return;
        }
        if (existing != null) {
            stopSound(existing);
        }
        TRACKS.put(battleId, new Track(musicFileName));
    }

    public static synchronized void startBattleMusic(UUID battleId) {
        Track track = TRACKS.get(battleId);
        // Unregistered battles and tracks that already started are ignored, so a duplicate start
        // call does nothing.
        if (track == null || track.started) {
            return;
        }
        ResourceLocation soundId = resolveSoundId(track.music);
        if (soundId != null) {
            play(track, soundId);
            return;
        }
        // A missing file is asked for once, whichever battle needs it.
        track.waitingForFile = true;
        // add returns false when the name is already pending, so a second battle waiting for the
        // same file only sets its own flag.
        if (REQUESTED_FILES.add(track.music)) {
            Constants.LOGGER.info("Requesting battle music from server: {}", track.music);
            NetworkHelper.sendToServer(new RequestMusicPacket(battleId, track.music));
        }
    }

    /** Stops the battle's music and forgets it. */
    public static synchronized void unregisterBattleMusic(UUID battleId) {
        Track track = TRACKS.remove(battleId);
        if (track != null) {
            stopSound(track);
        }
    }

    /** Reply to RequestMusicPacket: keeps the file and starts every battle that waited for it. */
    public static synchronized void receiveMusicFromServer(UUID battleId, String fileName, byte[] data) {
        // A null name, null data, or data longer than MAX_FILE_BYTES is dropped before anything is
        // written.
        if (fileName == null || data == null || data.length > MAX_FILE_BYTES) {
            return;
        }
        // Cleared before the checks below, so a later start can request the same name again even
        // if this reply is rejected.
        REQUESTED_FILES.remove(fileName);
        Path target = MUSIC_DIR.resolve(fileName).normalize();
        // Names that contain a path separator, or that normalize to somewhere outside the music
        // folder (such as ".."), are refused.
        if (fileName.contains("/") || fileName.contains("\\") || !target.startsWith(MUSIC_DIR.normalize())) {
            Constants.LOGGER.warn("Ignoring music file with an unsafe name: {}", fileName);
            return;
        }
        try {
            Files.createDirectories(MUSIC_DIR);
            Files.write(target, data);
        } catch (IOException e) {
            Constants.LOGGER.error("Could not save music file {}: {}", fileName, e.getMessage());
            return;
        }
        // startBattleMusic neither adds nor removes map entries, so iterating over TRACKS while
        // calling it leaves the map unchanged. A waiting track has started set to false, so the
        // restart goes ahead.
        for (Map.Entry<UUID, Track> entry : TRACKS.entrySet()) {
            Track track = entry.getValue();
            if (track.waitingForFile && track.music.equals(fileName)) {
                track.waitingForFile = false;
                startBattleMusic(entry.getKey());
            }
        }
    }

    /**
     * Runs every client tick. Without a player everything stops. When the server runs in this
     * process, music whose battle the mod no longer tracks stops and music of a running battle
     * loops; otherwise (a remote server, which sends no stop) a battle's music ends with its track.
     */
    public static synchronized void clientTickGuard() {
        if (TRACKS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            // The keys are copied first because unregisterBattleMusic removes entries from TRACKS
            // during the loop.
            for (UUID battleId : new ArrayList<>(TRACKS.keySet())) {
                unregisterBattleMusic(battleId);
            }
            return;
        }
        // Non-null only when the server runs in this process. With a remote server, the mod's
        // tracked-battle set is never consulted.
        MinecraftServer localServer = ServerLifecycleHooks.getCurrentServer();
        List<UUID> finished = new ArrayList<>();
        for (Map.Entry<UUID, Track> entry : TRACKS.entrySet()) {
            UUID battleId = entry.getKey();
            Track track = entry.getValue();
            // Example: on an integrated server after untrackBattle, battleRunning is false, so the
            // track is collected for stopping.
            boolean battleRunning = localServer != null && CobblemonSecretBaseTrainer.isTrackedBattle(battleId);
            if (localServer != null && !battleRunning) {
                finished.add(battleId);
                continue;
            }
            // Tracks still waiting for a file have no sound yet and are skipped.
            if (track.sound == null) {
                continue;
            }
            track.ticksPlaying++;
            // The grace period keeps a sound the engine has not started yet from looking finished.
            // Example: at tick 41 with the sound inactive, a running battle replays the same
            // instance and resets the count; otherwise the track ends.
            if (track.ticksPlaying > START_GRACE_TICKS && !minecraft.getSoundManager().isActive(track.sound)) {
                if (battleRunning) {
                    SoundInstance again = track.sound;
                    track.ticksPlaying = 0;
                    minecraft.getSoundManager().play(again);
                } else {
                    finished.add(battleId);
                }
            }
        }
        // Removal happens after the loop so TRACKS is not changed while it is being iterated.
        for (UUID battleId : finished) {
            unregisterBattleMusic(battleId);
        }
    }

    // A local .ogg file maps to the pack's sound id; a value with a namespace is a sound id itself.
    // Null means the file is missing here.
    private static ResourceLocation resolveSoundId(String music) {
        // The index is rebuilt on each call so files received or added since the last lookup are
        // found. It uses the same index rules as the music pack, so it yields the pack's sound
        // path.
        MusicFileIndex index = new MusicFileIndex(MUSIC_DIR);
        index.rebuild();
        for (MusicFileIndex.Entry entry : index.getEntries().values()) {
            if ("ogg".equals(entry.extension()) && entry.fileName().equals(music)) {
                return ResourceLocation.fromNamespaceAndPath(NAMESPACE, entry.soundPath());
            }
        }
        // An .ogg name that is not in the folder counts as a missing file, not a sound id.
        // Returning null makes the caller request the file.
        if (music.toLowerCase(Locale.ROOT).endsWith(".ogg")) {
            return null;
        }
        try {
            // Any other value is parsed as a sound id. Example: "minecraft:music/x" becomes that
            // id, while characters a ResourceLocation rejects throw an exception and are logged.
            return ResourceLocation.parse(music);
        } catch (RuntimeException e) {
            Constants.LOGGER.warn("Battle music is neither a file nor a sound id: {}", music);
            return null;
        }
    }

    private static void play(Track track, ResourceLocation soundId) {
        SoundInstance sound = SimpleSoundInstance.forMusic(SoundEvent.createVariableRangeEvent(soundId));
        // State changes here at once under the lock, while the actual play call runs later on the
        // client thread.
        track.started = true;
        track.sound = sound;
        track.ticksPlaying = 0;
        Constants.LOGGER.info("Playing battle music {}", soundId);
        onClientThread(() -> Minecraft.getInstance().getSoundManager().play(sound));
    }

    private static void stopSound(Track track) {
        SoundInstance sound = track.sound;
        // Cleared before the stop is queued, so tick checks treat the track as having no sound
        // from this point on.
        track.sound = null;
        if (sound != null) {
            onClientThread(() -> Minecraft.getInstance().getSoundManager().stop(sound));
        }
    }

    private static void onClientThread(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.execute(task);
        }
    }
}
