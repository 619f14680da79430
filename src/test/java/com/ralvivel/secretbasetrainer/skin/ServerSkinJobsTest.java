/*
 * Tests skin uploads through packets. An accepted PNG is written as name.png under the world's
 * skins folder, selected on the clone, and sent to players tracking the clone. Uploads that are
 * too large, of the wrong size, not PNG, path-escaping, or from a player who may not configure the
 * clone are refused. A player who comes into range gets a given upload once, and only a new upload
 * under that name sends it again.
 */
package com.ralvivel.secretbasetrainer.skin;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.SyncSkinPacket;
import com.ralvivel.secretbasetrainer.network.UpdateSkinPacket;
import com.ralvivel.secretbasetrainer.network.UploadSkinPacket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

class ServerSkinJobsTest {
    /**
     * Width and height are the only variables; 64x64 and 64x32 are accepted and 32x32 is refused.
     * One coloured pixel keeps the image from being fully blank.
     */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 1, 0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Path skinDir() {
        return launcher().getServer().getWorldPath(LevelResource.ROOT).resolve("cobblemon_secret_base_trainer").resolve("skins");
    }

    /**
     * The skin bytes this player has received under that name, in arrival order.
     */
    private static List<byte[]> skinsSent(ServerPlayer player, String name) {
        return received(player, SyncSkinPacket.class).stream().filter(p -> p.skinName().equals(name))
                .map(SyncSkinPacket::skinData).toList();
    }

    @Test
    void uploadedSkinIsStoredSelectedAndSentToTrackingPlayers() throws IOException {
        ServerPlayer owner = join("SkinOwner", 0, 20, "bulbasaur");
        BattleCloneEntity clone = placeClone(owner);
        ServerPlayer watcher = join("SkinWatcher", 0, 20, "pikachu");
        // Puts the watcher 5 blocks from the clone and ticks twice, so it is tracking the clone
        // before the upload.
        watcher.setPos(clone.getX() + 5, clone.getY(), clone.getZ());
        launcher().tick(2);

        byte[] skin = png(64, 64);
        send(owner, new UploadSkinPacket(clone.getId(), "knight", skin));
        assertTrue(messages(owner).contains("§aSkin uploaded and synced!"), messages(owner).toString());
        assertArrayEquals(skin, Files.readAllBytes(skinDir().resolve("knight.png")));
        assertEquals("knight", clone.getSelectedSkin());
        List<byte[]> sent = skinsSent(watcher, "knight");
        assertEquals(1, sent.size());
        assertArrayEquals(skin, sent.get(0));

        // An empty name clears the selection, and a stored skin can be selected again without
        // another upload.
        send(owner, new UpdateSkinPacket(clone.getId(), ""));
        assertEquals("", clone.getSelectedSkin());
        send(owner, new UpdateSkinPacket(clone.getId(), "knight"));
        assertEquals("knight", clone.getSelectedSkin());
    }

    @Test
    void uploadsThatAreTooLargeNotSkinsOrNotAllowedAreRefused() throws IOException {
        ServerPlayer owner = join("SkinRefused", 0, 20, "bulbasaur");
        BattleCloneEntity clone = placeClone(owner);

        // Pads a valid PNG with zeros to 16,385 bytes, one over 16 KiB. Its message comes first,
        // so the size check runs before decoding.
        byte[] big = Arrays.copyOf(png(64, 64), 16 * 1024 + 1);
        send(owner, new UploadSkinPacket(clone.getId(), "big", big));
        send(owner, new UploadSkinPacket(clone.getId(), "small", png(32, 32)));
        send(owner, new UploadSkinPacket(clone.getId(), "text", "not a png at all, just some words here".getBytes()));
        send(owner, new UploadSkinPacket(clone.getId(), "../escape", png(64, 64)));
        assertEquals(List.of("§cSkin file too large! Max 16KB.", "§cFailed to save skin. Invalid format?",
                "§cFailed to save skin. Invalid format?", "§cFailed to save skin. Invalid format?"),
                messages(owner).stream().filter(m -> m.startsWith("§c")).toList());
        for (String name : List.of("big.png", "small.png", "text.png")) {
            assertFalse(Files.exists(skinDir().resolve(name)), name);
        }
        assertFalse(Files.exists(skinDir().resolveSibling("escape.png")));
        assertEquals("", clone.getSelectedSkin());

        // A player who may not configure the clone changes nothing and is told nothing.
        ServerPlayer stranger = join("SkinStranger", 0, 20, "pikachu");
        send(stranger, new UploadSkinPacket(clone.getId(), "stranger", png(64, 64)));
        send(stranger, new UpdateSkinPacket(clone.getId(), "stranger"));
        assertEquals("", clone.getSelectedSkin());
        assertFalse(Files.exists(skinDir().resolve("stranger.png")));
        assertTrue(messages(stranger).isEmpty(), messages(stranger).toString());
    }

    @Test
    void aPlayerComingIntoRangeGetsTheSkinOnceUntilItIsUploadedAgain() throws IOException {
        ServerPlayer owner = join("SkinLater", 0, 20, "bulbasaur");
        BattleCloneEntity clone = placeClone(owner);
        send(owner, new UploadSkinPacket(clone.getId(), "ranger", png(64, 64)));
        ServerPlayer visitor = join("SkinVisitor", 0, 20, "pikachu");
        // At 500 blocks the visitor is out of tracking range, so the upload made earlier is not
        // sent.
        visitor.setPos(clone.getX() + 500, clone.getY(), clone.getZ());
        launcher().tick(1);
        assertTrue(skinsSent(visitor, "ranger").isEmpty());

        for (int i = 0; i < 2; i++) {
            visitor.setPos(clone.getX() + 5, clone.getY(), clone.getZ());
            launcher().tick(1);
            visitor.setPos(clone.getX() + 500, clone.getY(), clone.getZ());
            launcher().tick(1);
        }
        assertEquals(1, skinsSent(visitor, "ranger").size());

        byte[] second = png(64, 32);
        // Uploading under the same name again lets the next entry into range send the new 64x32
        // bytes.
        send(owner, new UploadSkinPacket(clone.getId(), "ranger", second));
        visitor.setPos(clone.getX() + 5, clone.getY(), clone.getZ());
        launcher().tick(1);
        List<byte[]> sent = skinsSent(visitor, "ranger");
        assertEquals(2, sent.size());
        assertArrayEquals(second, sent.get(1));
    }
}
