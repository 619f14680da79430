/*
 * Tests the battle-music packets. When a challenger starts a battle against a clone configured
 * with a music id, the server sends a packet naming the file on disk. The file's bytes are
 * returned on request, and the list of available music is returned on request too. Requests that
 * leave the music folder, name a missing file, or exceed 10 MiB produce only a chat error and no
 * file packet. The music folder is a path relative to the working directory, and the tests write
 * into it.
 */
package com.ralvivel.secretbasetrainer.neoforge;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.BattleMusicPacket;
import com.ralvivel.secretbasetrainer.network.MusicFilePacket;
import com.ralvivel.secretbasetrainer.network.MusicListPacket;
import com.ralvivel.secretbasetrainer.network.RequestMusicListPacket;
import com.ralvivel.secretbasetrainer.network.RequestMusicPacket;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class MusicPacketsTest {
    private static final Path MUSIC = Path.of("config/cobblemon_secret_base_trainer/music");

    /**
     * Only the first four bytes resemble an Ogg header. The test only checks that the bytes come
     * back unchanged, so nothing decodes them.
     */
    private static byte[] music(String fileName) throws IOException {
        Files.createDirectories(MUSIC);
        byte[] data = ("OggS fake stream of " + fileName).getBytes();
        Files.write(MUSIC.resolve(fileName), data);
        return data;
    }

    private static void configure(ServerPlayer owner, BattleCloneEntity clone, String battleMusic) {
        send(owner, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, false, false,
                false, false, false, "", 100, "medium", 0, false, 6, false, "", "", 0, false, false, false, List.of(),
                false, List.of(), false, false, false, List.of(), List.of(), battleMusic, "", List.of(), "", false, 8,
                false, 8));
    }

    @Test
    void cloneBattleSendsItsMusicAndTheFileAndListAreServed() throws IOException {
        byte[] data = music("Boss Theme.ogg");
        music("readme.txt");
        ServerPlayer owner = join("MusicOwner", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        configure(owner, clone, "cobblemon_secret_base_trainer:music/boss_theme");
        ServerPlayer challenger = join("MusicChallenger", 0, 30, "squirtle");
        challenge(challenger, clone);

        PokemonBattle battle = Cobblemon.INSTANCE.getBattleRegistry().getBattleByParticipatingPlayer(challenger);
        assertNotNull(battle, messages(challenger).toString());
        // Exactly one music packet reaches the challenger when the battle starts, and its flag is
        // false.
        assertEquals(List.of(new BattleMusicPacket(battle.getBattleId(), "Boss Theme.ogg", false)),
                received(challenger, BattleMusicPacket.class));

        // Asks for the file by the name the server announced, together with the battle id.
        send(challenger, new RequestMusicPacket(battle.getBattleId(), "Boss Theme.ogg"));
        List<MusicFilePacket> files = received(challenger, MusicFilePacket.class);
        assertEquals(1, files.size());
        assertEquals(battle.getBattleId(), files.get(0).battleId());
        assertEquals("Boss Theme.ogg", files.get(0).fileName());
        assertArrayEquals(data, files.get(0).fileData());

        send(challenger, new RequestMusicListPacket());
        List<String> listed = received(challenger, MusicListPacket.class).get(0).fileNames();
        assertTrue(listed.contains("Boss Theme.ogg"), listed.toString());
        // The listing leaves out readme.txt, which lies in the same folder as the .ogg file.
        assertFalse(listed.contains("readme.txt"), listed.toString());
        battle.end();
    }

    @Test
    void filesOutsideTheFolderMissingOrTooLargeAreNotSent() throws IOException {
        Files.createDirectories(MUSIC);
        // Places a real file in the music folder's parent, so "../secret.ogg" would reach it if
        // the path were followed.
        Files.write(MUSIC.resolveSibling("secret.ogg"), new byte[] {1, 2, 3});
        ServerPlayer player = join("MusicAsker", 0, 30, "squirtle");
        UUID battleId = UUID.randomUUID();
        try (RandomAccessFile big = new RandomAccessFile(MUSIC.resolve("huge.ogg").toFile(), "rw")) {
            // The file is one byte over 10 MiB (10,485,761 bytes), made with setLength and no data
            // written. All three requests go out before the finally block deletes it.
            big.setLength(10 * 1024 * 1024 + 1);
            for (String name : List.of("../secret.ogg", "missing.ogg", "huge.ogg")) {
                send(player, new RequestMusicPacket(battleId, name));
            }
        } finally {
            Files.delete(MUSIC.resolve("huge.ogg"));
        }
        assertTrue(received(player, MusicFilePacket.class).isEmpty());
        // The traversal request is reported as "not found", the same as a missing file. The
        // messages arrive in request order.
        assertEquals(List.of("§cMusic file not found on server: ../secret.ogg",
                "§cMusic file not found on server: missing.ogg", "§cMusic file too large: huge.ogg"), messages(player));
    }
}
