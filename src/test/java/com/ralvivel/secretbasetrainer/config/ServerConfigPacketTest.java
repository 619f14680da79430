/*
 * Sends UpdateServerConfigPacket through the server and checks that a level-2 player changes the
 * ServerConfig singleton and its server_config.json. A level-1 player is refused and nothing
 * changes. Switching off admin editing is shown to block another op's next click and config packet
 * at once. ServerConfig.get() is one shared instance and the file persists between tests, so
 * remember and restore snapshot the four values and the file text around every test.
 */
package com.ralvivel.secretbasetrainer.config;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneConfigPacket;
import com.ralvivel.secretbasetrainer.network.UpdateServerConfigPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerConfigPacketTest {
    // Tests run in target/test-run, where the mod's config dir is "config".
    private static final Path FILE = Path.of("config", "cobblemon_secret_base_trainer", "server_config.json");
    /**
     * The packet record is reused only as a holder for the four values taken before each test.
     */
    private UpdateServerConfigPacket before;
    private String fileBefore;

    @BeforeEach
    void remember() throws Exception {
        ServerConfig c = ServerConfig.get();
        before = new UpdateServerConfigPacket(c.getCloneBattleXpMultiplier(), c.isStuckBattleTimeoutEnabled(),
                c.getStuckBattleTimeoutSeconds(), c.canAdminsEditOtherClones());
        // null records that no file existed, so restore deletes the file the test creates instead
        // of writing text back.
        fileBefore = Files.exists(FILE) ? Files.readString(FILE) : null;
    }

    @AfterEach
    void restore() throws Exception {
        ServerConfig c = ServerConfig.get();
        c.setCloneBattleXpMultiplier(before.cloneBattleXpMultiplier());
        c.setStuckBattleTimeoutEnabled(before.stuckBattleTimeoutEnabled());
        c.setStuckBattleTimeoutSeconds(before.stuckBattleTimeoutSeconds());
        c.setAdminsCanEditOtherClones(before.adminsCanEditOtherClones());
        if (fileBefore == null) {
            Files.deleteIfExists(FILE);
        } else {
            Files.writeString(FILE, fileBefore);
        }
    }

    @Test
    void opChangesAndSavesTheServerConfigAndLowerLevelsAreRefused() throws Exception {
        ServerPlayer op = join("Op", 2, 30);
        // 0.25 and 120 come back unchanged, so both lie inside the ranges the setters clamp to.
        send(op, new UpdateServerConfigPacket(0.25, false, 120, false));
        ServerConfig config = ServerConfig.get();
        assertEquals(0.25, config.getCloneBattleXpMultiplier());
        assertFalse(config.isStuckBattleTimeoutEnabled());
        assertEquals(120, config.getStuckBattleTimeoutSeconds());
        assertFalse(config.canAdminsEditOtherClones());
        // The JSON keys match the setting names. The saved text is kept so the refused packet
        // below can be shown to leave the file byte-identical.
        String saved = Files.readString(FILE);
        JsonObject json = JsonParser.parseString(saved).getAsJsonObject();
        assertEquals(0.25, json.get("cloneBattleXpMultiplier").getAsDouble());
        assertEquals(120, json.get("stuckBattleTimeoutSeconds").getAsInt());
        assertFalse(json.get("adminsCanEditOtherClones").getAsBoolean());

        ServerPlayer helper = join("Helper", 1, 30);
        send(helper, new UpdateServerConfigPacket(1.0, true, 300, true));
        // The refusal is the only chat line the helper gets. It carries a § colour code, and the
        // stored timeout stays 120 rather than 300.
        assertEquals(List.of("§cYou need operator level 2 to change server config."), messages(helper));
        assertEquals(120, config.getStuckBattleTimeoutSeconds());
        assertEquals(saved, Files.readString(FILE));
    }

    @Test
    void turningOffAdminEditingLocksOtherOpsOutAtOnce() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        ServerPlayer admin = join("Admin", 2, 30, "squirtle");
        // Admin editing is left on here, so the admin's click on a clone they do not own opens the
        // config screen.
        send(admin, new UpdateServerConfigPacket(1.0, true, 90, true));
        click(admin, clone);
        assertEquals(1, received(admin, OpenCloneConfigPacket.class).size());

        // With the flag off, the next click sends no second screen packet and the config packet is
        // refused. The only chat is the unconfigured notice from the click plus the permission
        // refusal.
        send(admin, new UpdateServerConfigPacket(1.0, true, 90, false));
        click(admin, clone);
        send(admin, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, false, false,
                false, false, false, "", 100, "medium", 0, false, 6, false, "", "", 0, false, false, false, List.of(),
                false, List.of(), false, false, false, List.of(), List.of(), "", "", List.of(), "", false, 6, false, 4));
        assertEquals(1, received(admin, OpenCloneConfigPacket.class).size());
        assertFalse(clone.isConfigured());
        assertEquals(List.of("This Battle Clone hasn't been configured yet!",
                "You don't have permission to configure this Battle Clone!"), messages(admin));
    }
}
