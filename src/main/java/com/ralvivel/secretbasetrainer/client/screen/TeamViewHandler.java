/*
 * Turns a raw team reply into typed summaries and routes it. A pending gimmick-slot request takes
 * it first. Otherwise an open team view of the same clone is refreshed, and failing that a new
 * team view opens on top of the current screen.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.network.TeamInfoPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Client entry point for TeamInfoPacket (found by reflection, so the list parameter is raw).
 */
public final class TeamViewHandler {
    private TeamViewHandler() {
    }

    @SuppressWarnings("rawtypes")
    public static void handleTeamInfo(int entityId, List team) {
        // Elements that are not PokemonSummary are dropped.
        List<TeamInfoPacket.PokemonSummary> summaries = new ArrayList<>();
        for (Object element : team) {
            if (element instanceof TeamInfoPacket.PokemonSummary summary) {
                summaries.add(summary);
            }
        }
        // Checked first, so a pending gimmick request wins even when a team view of that clone is
        // open.
        if (GimmickSelectionScreenHandler.openIfPrepared(entityId, summaries)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // A reply for the clone already shown refreshes that view and keeps its parent.
        if (minecraft.screen instanceof TeamViewScreen view && view.isForEntity(entityId)) {
            view.update(summaries);
            return;
        }
        // The current screen, possibly null during play, becomes the new view's parent, which it
        // returns to on close.
        minecraft.setScreen(new TeamViewScreen(minecraft.screen, entityId, summaries));
    }
}
