/*
 * Drives the clone configuration screen through its own widgets as a locally joined owner would,
 * then checks what reached the clone and the owner's chat. Each test opens the screen by clicking
 * the clone, finds widgets on whatever screen is current by their translated label, and presses
 * them in the order a player would. Save is what copies the screen's choices onto the clone, so
 * the assertions come after it. All helpers read the single shared
 * `Minecraft.getInstance().screen`, which is why it is reset after every test.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.OpenCloneConfigPacket;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigScreenJobsTest {
    private static final String CFG = "gui.cobblemon-secret-base-trainer.config.";
    private static final String GIMMICK = "gui.cobblemon-secret-base-trainer.gimmick.";

    private static String text(String key) {
        // Drops one trailing colon so a field caption and its key compare equal; for example, a
        // translation ending in ":" becomes the bare text that `widgets` then matches exactly or
        // as the "text: " prefix.
        return Component.translatable(CFG + key).getString().replaceAll(":$", "");
    }

    /** The widgets of the open screen labelled with the text ("Label: ON" for a toggle), in order. */
    private static <T extends AbstractWidget> List<T> widgets(Class<T> type, String label) {
        // A widget matches either on its exact message or on the label followed by ": ", so
        // toggles whose message carries their current value are found by the bare label.
        List<T> found = Minecraft.getInstance().screen.renderables().stream().filter(type::isInstance).map(type::cast)
                .filter(w -> w.getMessage().getString().equals(label) || w.getMessage().getString().startsWith(label + ": ")).toList();
        // An empty result fails right here and names the open screen, rather than failing later
        // with an index error.
        assertFalse(found.isEmpty(), "no " + label + " on " + Minecraft.getInstance().screen);
        return found;
    }

    private static <T extends AbstractWidget> T widget(Class<T> type, String label) {
        // The first match in render order; `tab` relies on this to reach the tab rather than a
        // same-named action button.
        return widgets(type, label).get(0);
    }

    private static void tab(String key) {
        widget(Button.class, text(key)).onPress();
    }

    /** Presses the last button with the key's label (the action "Battle" comes after the "Battle" tab). */
    private static void press(String key) {
        List<Button> buttons = widgets(Button.class, text(key));
        // The last match in render order, which is the action button whenever a tab shares its
        // label.
        buttons.get(buttons.size() - 1).onPress();
    }

    private static BattleCloneConfigScreen openConfig(ServerPlayer owner, BattleCloneEntity clone) {
        // The screen only exists after the click has been handled and the open packet reached the
        // client; `assertInstanceOf` checks its type and returns it cast.
        click(owner, clone);
        return assertInstanceOf(BattleCloneConfigScreen.class, Minecraft.getInstance().screen);
    }

    @AfterEach
    void closeScreen() {
        // Without this reset the next test's helpers would search the previous test's screen.
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void ownersClickOpensTheConfigScreenWhoseSaveConfiguresTheClone() {
        ServerPlayer owner = joinLocal("CfgOwner", 0, 30, "charmander", "squirtle");
        BattleCloneEntity clone = placeClone(owner);
        openConfig(owner, clone);
        // The open packet the owner received names this clone's id, which ties the screen to this
        // clone.
        assertEquals(clone.getId(), received(owner, OpenCloneConfigPacket.class).get(0).entityId());

        // No format yet: Save is greyed out, and pressing it only warns.
        assertFalse(widget(Button.class, text("save")).active);
        // `onPress` is called directly, so the handler runs even though the button is inactive;
        // that is how the warning path is reached.
        press("save");
        assertTrue(messages(owner).contains(text("select_format_warning")), messages(owner).toString());
        assertFalse(clone.isConfigured());

        widget(EditBox.class, text("name")).setValue("Gym Leader");
        press("double_battle");
        tab("tab.battle");
        press("no_legendary");
        // This box is found by raw text rather than a translation key.
        widget(EditBox.class, "Cooldown").setValue("15");
        press("save");
        assertTrue(messages(owner).containsAll(List.of("Battle Clone configured successfully!", text("saved"))), messages(owner).toString());
        // Packing every value into one list shows all mismatches in a single failure; the
        // double-battle toggle is expected to store the format "GEN_9_DOUBLES".
        assertEquals(List.of(true, "GEN_9_DOUBLES", "Gym Leader", true, 15), List.of(clone.isConfigured(), clone.getBattleFormat(),
                clone.getCloneCustomName(), clone.isNoLegendary(), clone.getBattleCooldownMinutes()));
    }

    @Test
    void actionButtonsOpenDialoguesTeamRewardsThenBattleAndRemove() {
        ServerPlayer owner = joinLocal("CfgActions", 2, 30, "bulbasaur", "pikachu");
        BattleCloneEntity clone = placeClone(owner);
        BattleCloneConfigScreen config = openConfig(owner, clone);

        // Looked up with the untrimmed translation, unlike `text`.
        widget(Button.class, Component.translatable(CFG + "dialogues").getString()).onPress();
        // Closing the editor must return to the same config screen instance, not a new one.
        assertInstanceOf(BattleCloneDialogueEditorScreen.class, Minecraft.getInstance().screen).onClose();
        assertSame(config, Minecraft.getInstance().screen);

        press("view_team");
        TeamViewScreen team = assertInstanceOf(TeamViewScreen.class, Minecraft.getInstance().screen);
        // The team view keeps the config screen as its parent and lists species in team order.
        assertSame(config, team.getParent());
        assertEquals(List.of("Bulbasaur", "Pikachu"), team.getTeam().stream().map(p -> p.species()).toList());
        team.onClose();

        press("rewards");
        // The rewards screen is only present after one tick.
        launcher().tick(1);
        assertInstanceOf(BattleCloneRewardsScreen.class, Minecraft.getInstance().screen);
        // Closing the container and ticking leaves no config screen, so the clone is clicked again
        // below.
        owner.closeContainer();
        launcher().tick(1);

        openConfig(owner, clone);
        press("single_battle");
        press("save");
        // `press` picks the last "Battle" button, the action, which closes the screen and puts the
        // clone in battle.
        press("battle");
        assertNull(Minecraft.getInstance().screen);
        assertTrue(clone.isInBattle(), messages(owner).toString());

        openConfig(owner, clone);
        // Remove closes the screen and removes the clone entity.
        press("remove");
        assertNull(Minecraft.getInstance().screen);
        assertTrue(clone.isRemoved());
    }

    @Test
    void gimmickSlotChoiceReturnsToTheConfigScreenAndGoesOutWithSave() {
        ServerPlayer owner = joinLocal("CfgGimmick", 0, 30, "charmander", "squirtle", "pikachu");
        BattleCloneEntity clone = placeClone(owner);
        BattleCloneConfigScreen config = openConfig(owner, clone);
        press("single_battle");
        tab("tab.battle");
        press("gimmick_slots");

        assertInstanceOf(GimmickSelectionScreen.class, Minecraft.getInstance().screen);
        List<Button> tera = widgets(Button.class, Component.translatable(GIMMICK + "tera").getString());
        List<Button> dynamax = widgets(Button.class, Component.translatable(GIMMICK + "dynamax").getString());
        // One toggle per team slot: three Pokémon give three tera buttons.
        assertEquals(3, tera.size());
        // Starting from all slots allowed, pressing index 1 clears tera slot 2, leaving {1, 3};
        // pressing dynamax indexes 0 and 2 clears slots 1 and 3, leaving {2}, as the final
        // assertion traces.
        tera.get(1).onPress();
        dynamax.get(0).onPress();
        dynamax.get(2).onPress();
        widget(Button.class, Component.translatable(GIMMICK + "done").getString()).onPress();

        assertSame(config, Minecraft.getInstance().screen);
        // The choice lives on the config screen until Save sends it to the clone.
        assertTrue(config.isTeraSlotRestrictionEnabled());
        press("save");
        assertEquals(List.of(true, Set.of(1, 3), true, Set.of(2)), List.of(clone.isTeraSlotRestrictionEnabled(),
                clone.getAllowedTeraSlots(), clone.isDynamaxSlotRestrictionEnabled(), clone.getAllowedDynamaxSlots()));
    }

    @Test
    void saveClampsTypedNumbersAndCoopForcesDoublesWithoutLineOfSight() {
        ServerPlayer owner = joinLocal("CfgClamp", 0, 30, "charmander", "squirtle");
        BattleCloneEntity clone = placeClone(owner);
        openConfig(owner, clone);
        press("single_battle");
        tab("tab.battle");
        press("limit_level");
        // Out-of-range entries are clamped on Save: level 150 becomes 100, size 0 becomes 1,
        // cooldown 9999 becomes 1440 and line-of-sight range 40 becomes 32.
        widget(EditBox.class, "Level").setValue("150");
        press("team_size");
        widget(EditBox.class, "Size").setValue("0");
        widget(EditBox.class, "Cooldown").setValue("9999");
        press("line_of_sight_battle");
        widget(EditBox.class, "LOS").setValue("40");
        press("save");
        assertEquals(List.of(true, 100, true, 1, 1440, true, 32, "GEN_9_SINGLES"), List.of(clone.isLevelLimitEnabled(), clone.getLevelLimit(),
                clone.isTeamSizeEnabled(), clone.getTeamSizeLimit(), clone.getBattleCooldownMinutes(),
                clone.isLineOfSightBattleEnabled(), clone.getLineOfSightBattleRange(), clone.getBattleFormat()));

        // Turning co-op on makes the next Save store doubles and switch line of sight off, even
        // though Singles was chosen before.
        press("coop_battle");
        press("save");
        assertEquals(List.of(true, "GEN_9_DOUBLES", false),
                List.of(clone.isCoopBattleEnabled(), clone.getBattleFormat(), clone.isLineOfSightBattleEnabled()));
    }
}
