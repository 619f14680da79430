/*
 * Stores a clone's full team, received as a list of JSON strings, among the client's saved teams.
 * It reports the outcome in the action bar and refreshes an open team view so its saved-team
 * chooser shows the new entry.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.client.SavedTeamsManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client entry point for FullTeamDataPacket (found by reflection): the clone's full team is kept
 * in SavedTeamsManager under the clone's name, replacing an older copy of that name.
 */
public final class FullTeamDataHandler {
    private FullTeamDataHandler() {
    }

    @SuppressWarnings("rawtypes")
    public static void handleFullTeamData(int entityId, String cloneName, List pokemonJsonList) {
        // The list arrives raw, so each element is checked. Non-string and empty entries are
        // dropped.
        List<String> pokemonJson = new ArrayList<>();
        for (Object element : pokemonJsonList) {
            if (element instanceof String json && !json.isEmpty()) {
                pokemonJson.add(json);
            }
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is saved when every entry was dropped.
        if (pokemonJson.isEmpty()) {
            message(minecraft, Component.translatable("gui.cobblemon-secret-base-trainer.team_view.nothing_to_save"));
            return;
        }
        // A blank or missing name falls back to the entity id; for example, entity 42 is saved as
        // "Team 42".
        String name = cloneName == null || cloneName.isBlank() ? "Team " + entityId : cloneName;
        SavedTeamsManager.saveTeam(name, pokemonJson);
        message(minecraft, Component.translatable("gui.cobblemon-secret-base-trainer.team_view.saved", name));
        if (minecraft.screen instanceof TeamViewScreen view) {
            // Null keeps the shown team and only rebuilds the widgets against the updated saved
            // list.
            view.update(null);
        }
    }

    /**
     * Passing true shows the text in the action bar rather than chat. Without a player the message
     * is skipped.
     */
    private static void message(Minecraft minecraft, Component text) {
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(text, true);
        }
    }
}
