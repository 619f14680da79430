/*
 * Server-side store for player-uploaded clone skins. saveSkin validates a PNG's header and size
 * and writes it under the world folder, and loadSkin reads it back with the same checks. The sync
 * methods push the bytes to clients in SyncSkinPacket and use SENT_SKINS to skip players who
 * already have a name. Entries are forgotten on re-sync and dropped for good through
 * clearPlayerCache, which must run on logout so the map does not grow without bound.
 */
package com.ralvivel.secretbasetrainer.skin;

import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.SyncSkinPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Custom clone skins uploaded by players. They are kept with the world in
 * {@code <world>/cobblemon_secret_base_trainer/skins/<name>.png} and sent to clients that see a
 * clone wearing them, once per player until that player logs out.
 */
public final class ServerSkinManager {

    /**
     * 16384 bytes; the limit is checked both on upload and when reading from disk.
     */
    public static final int MAX_SKIN_BYTES = 16 * 1024;

    /**
     * The standard 8-byte PNG file signature.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    // Letters, digits, space, '_', '-' and '.', not starting with a dot; ".png" is added if absent.
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_\\- ][A-Za-z0-9_\\-. ]{0,63}");

    // Skin names already sent to each player.
    private static final Map<UUID, Set<String>> SENT_SKINS = new ConcurrentHashMap<>();

    private ServerSkinManager() {
    }

    /**
     * Stores an uploaded skin. Refused (false) unless the name is a safe file name and the data is
     * a PNG of a player skin: 64×64 or legacy 64×32, at most 16 KiB.
     */
    public static boolean saveSkin(ServerLevel level, String skinName, byte[] data) {
        // Data is validated before any path is built, so invalid uploads never touch the disk.
        if (level == null || !isValidSkinPng(data)) {
            return false;
        }
        Path file = skinFile(level.getServer(), skinName);
        if (file == null) {
            return false;
        }
        try {
            Files.createDirectories(file.getParent());
            // The bytes are written in full to a sibling .tmp file and then moved over the target,
            // so the target is replaced only after a complete write.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(temp, data);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Could not save skin {}", file, e);
            return false;
        }
    }

    /**
     * Sends the clone's skin to everyone tracking it. A re-uploaded skin replaces the old bytes,
     * so the skin is first forgotten for every player: those out of range get it again when they
     * next see the clone.
     */
    public static void syncSkinToTracking(BattleCloneEntity clone) {
        String skinName = clone.getSelectedSkin();
        // A blank or unsafe name fails the SAFE_NAME check and gives null, so clones using the
        // owner's own skin send nothing.
        byte[] data = loadSkin(clone.getServer(), skinName);
        if (data == null) {
            return;
        }
        // Forgetting the name for everyone before sending makes syncSkinToPlayer resend the new
        // bytes to players outside tracking range later.
        for (Set<String> sent : SENT_SKINS.values()) {
            sent.remove(skinName);
        }
        NetworkHelper.sendToPlayersTracking(clone, new SyncSkinPacket(skinName, data));
    }

    /** Sends the clone's skin to the player unless it was sent to them already. */
    public static void syncSkinToPlayer(ServerPlayer player, BattleCloneEntity clone) {
        String skinName = clone.getSelectedSkin();
        if (player == null || skinName == null || skinName.isBlank()) {
            return;
        }
        // computeIfAbsent with a concurrent set gives each player one shared set, even if two
        // threads arrive at once.
        Set<String> sent = SENT_SKINS.computeIfAbsent(player.getUUID(), id -> ConcurrentHashMap.newKeySet());
        if (sent.contains(skinName)) {
            return;
        }
        byte[] data = loadSkin(player.server, skinName);
        if (data == null) {
            return;
        }
        NetworkHelper.sendToClient(player, new SyncSkinPacket(skinName, data));
        // The name is marked as sent only after a successful load and send call. A missing file is
        // therefore retried on the next sync.
        sent.add(skinName);
    }

    public static void clearPlayerCache(UUID playerId) {
        if (playerId != null) {
            SENT_SKINS.remove(playerId);
        }
    }

    /** The stored bytes of a skin, or null if the name is unsafe or nothing valid is stored. */
    private static byte[] loadSkin(MinecraftServer server, String skinName) {
        Path file = skinFile(server, skinName);
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            // Checking the size before reading avoids loading an oversized file into memory.
            if (Files.size(file) > MAX_SKIN_BYTES) {
                return null;
            }
            byte[] data = Files.readAllBytes(file);
            return isValidSkinPng(data) ? data : null;
        } catch (IOException e) {
            CobblemonSecretBaseTrainer.LOGGER.warn("Could not read skin {}: {}", file, e.getMessage());
            return null;
        }
    }

    private static Path skinFile(MinecraftServer server, String skinName) {
        // The regex limits names to 1–64 safe characters, and the ".." check rejects names such as
        // "a..png" that the regex would allow.
        if (server == null || skinName == null || !SAFE_NAME.matcher(skinName).matches() || skinName.contains("..")) {
            return null;
        }
        // The extension check ignores case, so "Skin.PNG" is used unchanged while "my skin"
        // becomes "my skin.png".
        String fileName = skinName.toLowerCase(Locale.ROOT).endsWith(".png") ? skinName : skinName + ".png";
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve(CobblemonSecretBaseTrainer.MOD_ID).resolve("skins");
        Path file = dir.resolve(fileName).normalize();
        // After normalising, the file must sit directly in the skins folder; any other resolved
        // parent gives null.
        return file.getParent().equals(dir.normalize()) ? file : null;
    }

    /** PNG signature, then an IHDR chunk giving a width of 64 and a height of 64 or 32. */
    static boolean isValidSkinPng(byte[] data) {
        // 24 bytes is the minimum needed: 8 for the signature, 4 for the chunk length, 4 for the
        // chunk type, and 4 each for width and height.
        if (data == null || data.length < 24 || data.length > MAX_SKIN_BYTES) {
            return false;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (data[i] != PNG_SIGNATURE[i]) {
                return false;
            }
        }
        // The first chunk must declare a length of 13 at offset 8 and the type IHDR at offsets 12
        // to 15.
        if (readInt(data, 8) != 13 || data[12] != 'I' || data[13] != 'H' || data[14] != 'D' || data[15] != 'R') {
            return false;
        }
        int width = readInt(data, 16);
        int height = readInt(data, 20);
        return width == 64 && (height == 64 || height == 32);
    }

    private static int readInt(byte[] data, int offset) {
        // Reads four bytes as a big-endian signed int; masking each with 0xFF stops sign extension
        // from corrupting the higher bits.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
