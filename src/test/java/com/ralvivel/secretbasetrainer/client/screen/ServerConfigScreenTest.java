/*
 * Opens the server settings screen the way the mod list does and presses its stepper, value and
 * toggle buttons, checking the shared `ServerConfig`, the written JSON file and any refusals from
 * the server. `useDefaults` snapshots the four settings, sets them to 1.0, true, 90 and true, and
 * hands back a task that restores them and rewrites the file; each test runs that task in
 * `finally`. `buttons` matches on label prefix, so steppers and value buttons are told apart by
 * their index in render order.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.config.ServerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerConfigScreenTest {
    /**
     * The exact refusal line, including its formatting-code prefix.
     */
    private static final String REFUSED = "§cYou need operator level 2 to change server config.";

    private static List<Button> buttons(String label) {
        return Minecraft.getInstance().screen.renderables().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getString().startsWith(label)).toList();
    }

    private static String text(String key) {
        return Component.translatable("gui.cobblemon-secret-base-trainer.server_config." + key).getString();
    }

    /** Opens the screen the mod list would open, from the mod's config-screen extension point, over a parent. */
    private static Screen openFromModList(Screen parent) {
        Minecraft.getInstance().setScreen(parent);
        // The factory comes from the mod's registered config-screen extension point, so this is
        // the same screen the mod list would build.
        Screen screen = ModLoadingContext.get().getExtensionPoint(IConfigScreenFactory.class).orElseThrow().createScreen(null, parent);
        Minecraft.getInstance().setScreen(assertInstanceOf(ServerConfigScreen.class, screen));
        return screen;
    }

    private static void set(double xp, boolean timeout, int seconds, boolean admins) {
        ServerConfig.get().setCloneBattleXpMultiplier(xp);
        ServerConfig.get().setStuckBattleTimeoutEnabled(timeout);
        ServerConfig.get().setStuckBattleTimeoutSeconds(seconds);
        ServerConfig.get().setAdminsCanEditOtherClones(admins);
    }

    /** Sets the shared settings to their defaults; the returned task puts them (and their file) back. */
    private static Runnable useDefaults() {
        ServerConfig c = ServerConfig.get();
        // Boxed into an `Object[]` so the restore lambda can cast each value back to its type.
        Object[] old = {c.getCloneBattleXpMultiplier(), c.isStuckBattleTimeoutEnabled(), c.getStuckBattleTimeoutSeconds(), c.canAdminsEditOtherClones()};
        set(1.0, true, 90, true);
        return () -> {
            set((double) old[0], (boolean) old[1], (int) old[2], (boolean) old[3]);
            // Rewrites the file, since the screen saves its edits to disk.
            ServerConfig.save(CobblemonSecretBaseTrainer.getConfigDir());
        };
    }

    @AfterEach
    void closeScreen() {
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void modListConfigScreenEditsTheSettingsSavesThemAndSendsThemToTheServer() throws IOException {
        ServerPlayer op = joinLocal("SettingsOp", 2, 30);
        Screen parent = new Screen(Component.literal("Mods")) { };
        Runnable restore = useDefaults();
        try {
            openFromModList(parent);
            // The first "◀" steps XP from 1.0 to 0.9, and the second "▶" steps the timeout from 90
            // to 95; the two toggles then turn off admin editing and the timeout, giving 0.9,
            // false, 95, false.
            buttons("◀").get(0).onPress();
            buttons("▶").get(1).onPress();
            buttons(text("admins_edit_other_clones")).get(0).onPress();
            buttons(text("forfeit_timeout")).get(0).onPress();

            ServerConfig config = ServerConfig.get();
            assertEquals(List.of(0.9, false, 95, false), List.of(config.getCloneBattleXpMultiplier(),
                    config.isStuckBattleTimeoutEnabled(), config.getStuckBattleTimeoutSeconds(), config.canAdminsEditOtherClones()));
            // The multiplier is shown as a percentage: 0.9 reads "90%".
            assertTrue(buttons(text("clone_battle_xp_multiplier")).get(0).getMessage().getString().endsWith("90%"));
            // With the timeout turned off, its seconds button is inactive.
            assertFalse(buttons("95s").get(0).active);
            assertFalse(messages(op).contains(REFUSED), messages(op).toString());
            String file = Files.readString(CobblemonSecretBaseTrainer.getConfigDir().resolve("cobblemon_secret_base_trainer/server_config.json"));
            // The file is pretty-printed JSON with a space after each colon.
            assertTrue(file.contains("\"cloneBattleXpMultiplier\": 0.9") && file.contains("\"adminsCanEditOtherClones\": false"), file);

            buttons(CommonComponents.GUI_DONE.getString()).get(0).onPress();
            // Done returns to the screen it was opened over.
            assertSame(parent, Minecraft.getInstance().screen);
        } finally {
            restore.run();
        }
    }

    @Test
    void steppersStayInBoundsValueButtonsResetAndTheServerRefusesNonOps() {
        ServerPlayer player = joinLocal("SettingsUser", 0, 30);
        Runnable restore = useDefaults();
        try {
            openFromModList(null);
            // 1.0 is the upper bound: "▶" leaves it unchanged.
            buttons("▶").get(0).onPress();
            assertEquals(1.0, ServerConfig.get().getCloneBattleXpMultiplier());
            buttons("◀").get(0).onPress();
            // The value button resets 0.9 back to 1.0.
            buttons(text("clone_battle_xp_multiplier")).get(0).onPress();
            assertEquals(1.0, ServerConfig.get().getCloneBattleXpMultiplier());

            ServerConfig.get().setStuckBattleTimeoutSeconds(12);
            buttons("◀").get(1).onPress();
            buttons("◀").get(1).onPress();
            // 10 is the floor: from 12, the first "◀" ends at 10 and the second stays there.
            assertEquals(10, ServerConfig.get().getStuckBattleTimeoutSeconds());
            buttons("10s").get(0).onPress();
            // The "10s" value button resets the timeout to 90.
            assertEquals(90, ServerConfig.get().getStuckBattleTimeoutSeconds());

            // Six presses give six refusals: each press, even one that changed nothing, sends an
            // update, while setting 12 directly sent none.
            assertEquals(6, messages(player).stream().filter(REFUSED::equals).count(), messages(player).toString());
        } finally {
            restore.run();
        }
    }
}
