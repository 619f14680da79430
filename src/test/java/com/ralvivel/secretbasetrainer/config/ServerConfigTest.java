/*
 * Checks ServerConfig on its own: the setters clamp out-of-range values, and save and load write
 * and read cobblemon_secret_base_trainer/server_config.json under a JUnit temporary directory. A
 * malformed file leaves the current values untouched. Both tests act on the same instance returned
 * by get().
 */
package com.ralvivel.secretbasetrainer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {

    @TempDir
    Path configDir;

    @Test
    void settersClampAndValuesSurviveSaveAndLoad() {
        ServerConfig config = ServerConfig.get();
        config.setCloneBattleXpMultiplier(2.5);
        // 2.5 comes back as 1.0 and 5 seconds as 10, the bounds on those two settings.
        assertEquals(1.0, config.getCloneBattleXpMultiplier());
        config.setStuckBattleTimeoutSeconds(5);
        assertEquals(10, config.getStuckBattleTimeoutSeconds());

        config.setCloneBattleXpMultiplier(0.3);
        config.setStuckBattleTimeoutEnabled(false);
        config.setStuckBattleTimeoutSeconds(4000);
        config.setAdminsCanEditOtherClones(false);
        ServerConfig.save(configDir);
        assertTrue(Files.isRegularFile(configDir.resolve("cobblemon_secret_base_trainer/server_config.json")));

        // Every value is changed after saving, so the assertions below can only pass if load
        // restores them from the file.
        config.setCloneBattleXpMultiplier(1.0);
        config.setStuckBattleTimeoutEnabled(true);
        config.setStuckBattleTimeoutSeconds(90);
        config.setAdminsCanEditOtherClones(true);
        ServerConfig.load(configDir);

        assertEquals(0.3, config.getCloneBattleXpMultiplier());
        assertFalse(config.isStuckBattleTimeoutEnabled());
        // 4000 was stored as 3600, so the timeout's upper bound survives the save and load.
        assertEquals(3600, config.getStuckBattleTimeoutSeconds());
        assertFalse(config.canAdminsEditOtherClones());
    }

    @Test
    void badFileKeepsCurrentValues() throws Exception {
        ServerConfig config = ServerConfig.get();
        config.setStuckBattleTimeoutSeconds(120);
        Path file = configDir.resolve("cobblemon_secret_base_trainer/server_config.json");
        Files.createDirectories(file.getParent());
        // The text is cut off and puts a string where a number belongs. Load keeps the 120 set
        // above instead of applying anything from it.
        Files.writeString(file, "{\"stuckBattleTimeoutSeconds\": \"soon\", ");

        ServerConfig.load(configDir);

        assertEquals(120, config.getStuckBattleTimeoutSeconds());
    }
}
