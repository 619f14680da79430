/*
 * Follows a clone's configuration from the owner's click through the BattleConfigPacket into the
 * clone's fields. It then follows that configuration into the clone's NBT save and into the
 * per-clone SNBT file that /reload reads back. config builds one fixed packet whose distinctive
 * values assertConfigured checks, so both must agree: name aside, callers pass 50 and 12. The
 * tests edit or break the file on disk between reloads and tick the server once after /reload
 * before asserting. The last test checks who may configure at all, toggling the shared
 * ServerConfig.
 */
package com.ralvivel.secretbasetrainer.config;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneConfigPacket;
import com.ralvivel.secretbasetrainer.registry.ModContent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import org.junit.jupiter.api.Test;

class CloneConfigJobsTest {
    /**
     * Only the clone's identity, the name, the level limit and the line-of-sight range vary. Every
     * other positional slot is fixed, including triples, the "hard" option, a 5-minute cooldown
     * and the "Cave Gym" string.
     */
    private static BattleConfigPacket config(BattleCloneEntity clone, String name, int levelLimit, int losRange) {
        return new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_TRIPLES, false, true,
                false, false, true, "", levelLimit, "hard", 5, true, 2, false, name, "", 0, false, false, false,
                List.of(), false, List.of(), false, false, false, List.of(), List.of(), "", "Cave Gym",
                List.of(), "", true, losRange, false, 4);
    }

    private static Path file(BattleCloneEntity clone) {
        // The file is named after the clone's UUID plus ".snbt" inside the clones directory. That
        // lets the test find it without asking the clone.
        return BattleCloneConfigFileManager.getClonesDirectory().resolve(clone.getUUID() + ".snbt");
    }

    /**
     * Both the custom name and the display name must equal the given name, so the custom name also
     * drives what is displayed. The 50 and 12 here are hard-coded, which is why every caller
     * passes those numbers.
     */
    private static void assertConfigured(BattleCloneEntity clone, String name) {
        assertTrue(clone.isConfigured());
        assertEquals("GEN_9_TRIPLES", clone.getBattleFormat());
        assertEquals(name, clone.getCloneCustomName());
        assertEquals(name, clone.getCloneDisplayName());
        assertEquals(50, clone.getLevelLimit());
        assertEquals(5, clone.getBattleCooldownMinutes());
        assertEquals(12, clone.getLineOfSightBattleRange());
        assertTrue(clone.isLineOfSightBattleEnabled());
    }

    @Test
    void ownerConfiguresTheCloneAndTheSettingsSurviveSaveFileAndReload() throws Exception {
        ServerPlayer owner = join("Owner", 0, 30, "charmander", "squirtle");
        BattleCloneEntity clone = placeClone(owner);
        // The owner's click succeeds and sends exactly one OpenCloneConfigPacket, carrying the
        // clone's entity id.
        assertEquals(InteractionResult.SUCCESS, click(owner, clone));
        assertEquals(List.of(clone.getId()), received(owner, OpenCloneConfigPacket.class).stream()
                .map(OpenCloneConfigPacket::entityId).toList());

        send(owner, config(clone, "Ace", 50, 12));
        assertTrue(messages(owner).contains("Battle Clone configured successfully!"));
        assertConfigured(clone, "Ace");

        // The save is loaded into a fresh entity made from the registered type, so the fields must
        // round-trip through NBT alone. The owner UUID and team size come back as well.
        CompoundTag saved = clone.saveWithoutId(new CompoundTag());
        BattleCloneEntity loaded = ModContent.BATTLE_CLONE_ENTITY.get().create(owner.serverLevel());
        loaded.load(saved);
        assertConfigured(loaded, "Ace");
        assertEquals(owner.getUUID(), loaded.getOwnerUUID());
        assertEquals(2, loaded.getCloneTeamSize());

        String text = Files.readString(file(clone));
        assertTrue(text.contains("\"Ace\""), text);
        // The quotes are part of the search text, so only the stored string value is rewritten,
        // not other text that merely contains Ace.
        Files.writeString(file(clone), text.replace("\"Ace\"", "\"Edited\""));
        ServerPlayer op = join("Op", 2, 30);
        launcher().runCommand(op, "/reload");
        // One tick after /reload lets the reload's effect reach the clone before it is checked.
        // Afterwards the file is expected to still hold the edited value.
        launcher().tick(1);
        assertConfigured(clone, "Edited");
        assertTrue(Files.readString(file(clone)).contains("\"Edited\""));
    }

    @Test
    void reloadIgnoresABrokenOrMissingFileAndWritesTheCloneBack() throws Exception {
        // The owner joins at level 2 here because this test runs /reload as the owner.
        ServerPlayer owner = join("Owner", 2, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        send(owner, config(clone, "Keep", 50, 12));
        String good = Files.readString(file(clone));

        // The text is cut off mid-value and cannot parse. After the reload the clone keeps its
        // values and the file is written back byte-for-byte as before.
        Files.writeString(file(clone), "{CustomName:\"Broken\", LevelLimit:");
        launcher().runCommand(owner, "/reload");
        launcher().tick(1);
        assertConfigured(clone, "Keep");
        assertEquals(good, Files.readString(file(clone)));

        // A deleted file is recreated with the same content the clone produced originally.
        Files.delete(file(clone));
        launcher().runCommand(owner, "/reload");
        launcher().tick(1);
        assertEquals(good, Files.readString(file(clone)));
    }

    @Test
    void onlyTheOwnerOrAnAllowedOpMayConfigure() {
        ServerPlayer owner = join("Owner", 0, 30, "pikachu");
        ServerPlayer stranger = join("Stranger", 1, 30, "bulbasaur");
        ServerPlayer op = join("Op", 2, 30, "snorlax");
        BattleCloneEntity clone = placeClone(owner);

        // The level-1 stranger's click fails and no screen packet is sent. Sending the config
        // packet anyway is refused too, so the server checks the packet itself and not only the
        // click.
        assertEquals(InteractionResult.FAIL, click(stranger, clone));
        assertTrue(received(stranger, OpenCloneConfigPacket.class).isEmpty());
        send(stranger, config(clone, "Hijack", 50, 12));
        assertTrue(messages(stranger).contains("You don't have permission to configure this Battle Clone!"));
        assertFalse(clone.isConfigured());

        ServerConfig.get().setAdminsCanEditOtherClones(false);
        // The setting lives in the shared ServerConfig, so the finally block turns it back on even
        // if an assertion fails. The op's later click relies on that.
        try {
            send(op, config(clone, "Admin", 50, 12));
            assertTrue(messages(op).contains("You don't have permission to configure this Battle Clone!"));
            assertFalse(clone.isConfigured());
        } finally {
            ServerConfig.get().setAdminsCanEditOtherClones(true);
        }
        assertEquals(InteractionResult.SUCCESS, click(op, clone));
        send(op, config(clone, "Admin", 50, 12));
        assertConfigured(clone, "Admin");
        // An op configuring someone else's clone leaves the owner UUID unchanged.
        assertEquals(owner.getUUID(), clone.getOwnerUUID());
    }
}
