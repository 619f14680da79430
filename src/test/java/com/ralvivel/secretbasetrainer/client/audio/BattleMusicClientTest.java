/*
 * Runs the mod's battle music through the in-process client. An owner picks a music file on the
 * clone's config screen, a local challenger starts the battle, and the tests read what the
 * client's sound manager plays and what the mod's client resource pack serves. A file the server
 * no longer has is delivered later with MusicFilePacket. A BattleMusicPacket can instead name any
 * sound id directly. Music is expected to stop when its battle ends by a win or a flight, or when
 * it belongs to no battle being tracked.
 */
package com.ralvivel.secretbasetrainer.client.audio;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleMusicPacket;
import com.ralvivel.secretbasetrainer.network.MusicFilePacket;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class BattleMusicClientTest {
    /**
     * A relative path, so it resolves against the working directory.
     */
    private static final Path MUSIC = Path.of("config/cobblemon_secret_base_trainer/music");

    /** The owner picks the file on the config screen and saves singles; a local challenger clicks the clone. */
    private static PokemonBattle battleWithMusic(String file, byte[] data, boolean removeBeforeBattle) throws Exception {
        Files.createDirectories(MUSIC);
        Files.write(MUSIC.resolve(file), data);
        ServerPlayer owner = joinLocal("Composer", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        click(owner, clone);
        widget(Button.class, "Extras").onPress();
        // The button shows the file name without its four-character extension, so "H5 Victory.ogg"
        // gives the label "Music: H5 Victory".
        String label = "Music: " + file.substring(0, file.length() - 4);
        // Presses the music button until it shows the file, up to 30 times; the getBattleMusic
        // assert below catches a file that was never reached.
        for (int i = 0; i < 30 && !widget(Button.class, "Music: ").getMessage().getString().equals(label); i++) {
            widget(Button.class, "Music: ").onPress();
        }
        widget(Button.class, "General").onPress();
        widget(Button.class, "Singles").onPress();
        widget(Button.class, "Save").onPress();
        assertEquals(file, clone.getBattleMusic());
        // Deleting the file after saving leaves the clone naming a file the server can no longer
        // read, which the second test relies on.
        if (removeBeforeBattle) {
            Files.delete(MUSIC.resolve(file));
        }
        // joinLocal makes the challenger the client's player, so the music plays on the same
        // client that configured the clone.
        ServerPlayer challenger = joinLocal("Listener", 0, 30, "squirtle");
        challenge(challenger, clone);
        // One tick lets the client handle the music packet before the battle is looked up by the
        // clone's battle id.
        launcher().tick(1);
        return Cobblemon.INSTANCE.getBattleRegistry().getBattle(clone.getCurrentBattleId());
    }

    private static String read(PackResources resources, String path) throws Exception {
        try (InputStream in = resources.getResource(PackType.CLIENT_RESOURCES,
                ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", path)).get()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> playing() {
        return Minecraft.getInstance().getSoundManager().getPlaying().stream().map(s -> s.getLocation().toString()).toList();
    }

    @Test
    void clonesMusicPlaysAtBattleStartStopsAtVictoryAndTheMusicPackServesTheFile() throws Exception {
        PokemonBattle battle = battleWithMusic("H5 Victory.ogg", "OggS h5 victory theme".getBytes(StandardCharsets.UTF_8), false);
        // Exactly one copy plays, under a sound id made from the file name lowercased with its
        // space turned into an underscore.
        assertEquals(1, Collections.frequency(playing(), "cobblemon_secret_base_trainer:music/h5_victory"), playing().toString());

        Pack pack = Minecraft.getInstance().getClientPacks().stream()
                .filter(p -> p.getId().equals(MusicResourcePackManager.PACK_ID)).findFirst().orElseThrow();
        try (PackResources resources = pack.open()) {
            // The pack's sounds.json maps the event to a sound of the same name, and the .ogg
            // under sounds/ serves the file's bytes unchanged.
            assertTrue(read(resources, "sounds.json")
                    .contains("\"music/h5_victory\":{\"sounds\":[{\"name\":\"cobblemon_secret_base_trainer:music/h5_victory\""));
            assertEquals("OggS h5 victory theme", read(resources, "sounds/music/h5_victory.ogg"));
        }

        battle.declareWinner(battle.getSide1());
        launcher().tick(1);
        assertFalse(playing().contains("cobblemon_secret_base_trainer:music/h5_victory"));
    }

    @Test
    void fileMissingOnTheClientIsRequestedPlaysWhenItArrivesAndStopsWhenThePlayerFlees() throws Exception {
        byte[] ogg = "OggS h5 away theme".getBytes(StandardCharsets.UTF_8);
        PokemonBattle battle = battleWithMusic("h5away.ogg", ogg, true);
        // The client's player is the challenger that battleWithMusic joined last.
        ServerPlayer challenger = (ServerPlayer) Minecraft.getInstance().player.getServerPlayer();
        // The server reports the missing file in chat, and nothing plays for it.
        assertTrue(messages(challenger).contains("\u00a7cMusic file not found on server: h5away.ogg"));
        assertTrue(playing().stream().noneMatch(s -> s.endsWith("music/h5away")));

        // Delivers the bytes as the server would; the client saves them into the music folder and,
        // after one tick, plays the track.
        PacketDistributor.sendToPlayer(challenger, new MusicFilePacket(battle.getBattleId(), "h5away.ogg", ogg));
        assertArrayEquals(ogg, Files.readAllBytes(MUSIC.resolve("h5away.ogg")));
        launcher().tick(1);
        assertTrue(playing().contains("cobblemon_secret_base_trainer:music/h5away"), playing().toString());

        battle.flee();
        launcher().tick(1);
        assertTrue(playing().stream().noneMatch(s -> s.endsWith("music/h5away")));
    }

    @Test
    void soundIdPlaysWithoutAFileAFileNamedOutsideTheFolderIsNotWrittenAndMusicOfNoTrackedBattleStops() {
        ServerPlayer player = joinLocal("Tuner", 0, 30, "pikachu");
        UUID battleId = UUID.randomUUID();
        // A value with a namespace is played as a sound id, with no file behind it.
        PacketDistributor.sendToPlayer(player, new BattleMusicPacket(battleId, "minecraft:music/h5_menu", false));
        launcher().tick(1);
        assertEquals(1, Collections.frequency(playing(), "minecraft:music/h5_menu"), playing().toString());

        // A file name that points into the folder's parent is not written there; the random battle
        // id matches no battle, so after the next tick its music has stopped.
        PacketDistributor.sendToPlayer(player, new MusicFilePacket(battleId, "../h5evil.ogg", new byte[] {1, 2}));
        assertFalse(Files.exists(MUSIC.resolveSibling("h5evil.ogg")));
        launcher().tick(1);
        assertFalse(playing().contains("minecraft:music/h5_menu"));
    }
}
