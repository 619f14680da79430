/*
 * Loads the saved team names once in the constructor and works on a private copy of the caller's
 * selection, so the caller's set changes only if Done is pressed. Team buttons toggle their name
 * in that copy and update their own highlight without a rebuild, while the page arrows and Clear
 * rebuild the widgets. Done passes a further copy to the callback and returns to the parent
 * screen.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.client.SavedTeamsManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Chooses which saved teams a clone may pick from at random. No selection means every saved team.
 * Done hands the selection to the caller; Escape leaves it unchanged.
 */
public class CloneTeamPoolScreen extends ClonePanelScreen {
    private static final String KEY = "gui.cobblemon-secret-base-trainer.team_pool.";
    private static final int PER_PAGE = 8;

    private final Set<String> selection;
    private final Consumer<Set<String>> onDone;
    private final List<String> teamNames = new ArrayList<>();
    private int page;

    public CloneTeamPoolScreen(Screen parent, Set<String> currentSelection, Consumer<Set<String>> onDone) {
        super(Component.translatable(KEY + "title"), parent, 260, 230);
        this.selection = new LinkedHashSet<>(currentSelection);
        this.onDone = onDone;
        for (SavedTeamsManager.SavedTeam team : SavedTeamsManager.getSavedTeams()) {
            teamNames.add(team.name);
        }
    }

    @Override
    protected void buildWidgets() {
        int x = panelX + 8;
        int inner = panelWidth - 16;
        // Ceiling division with a floor of one page: 17 teams give 3 pages, and no teams still
        // give 1.
        int pages = Math.max(1, (teamNames.size() + PER_PAGE - 1) / PER_PAGE);
        // Keeps page on the last existing page; since pages is at least 1, page never drops below
        // 0.
        page = Math.min(page, pages - 1);
        int y = panelY + 36;
        for (int i = page * PER_PAGE; i < Math.min(teamNames.size(), (page + 1) * PER_PAGE); i++) {
            String name = teamNames.get(i);
            addRenderableWidget(new CobblemonStyledButton(x, y, inner, 16, Component.literal(name), button -> {
                // remove returns false when the name was absent, so one call decides between
                // deselecting and selecting.
                if (!selection.remove(name)) {
                    selection.add(name);
                }
                ((CobblemonStyledButton) button).setSelected(selection.contains(name));
            }, selection.contains(name)));
            y += 18;
        }
        int navY = panelY + panelHeight - 42;
        int third = (inner - 8) / 3;
        addButton(x, navY, third, 16, Component.literal("<"), button -> {
            // Wraps around: from page 0 of 3 this goes to page 2; adding pages - 1 instead of
            // subtracting 1 avoids a negative remainder.
            page = (page + pages - 1) % pages;
            rebuildWidgets();
        }).active = pages > 1;
        addButton(x + third + 4, navY, third, 16, Component.translatable(KEY + "clear"), button -> {
            selection.clear();
            rebuildWidgets();
        });
        addButton(x + 2 * (third + 4), navY, inner - 2 * (third + 4), 16, Component.literal(">"), button -> {
            page = (page + 1) % pages;
            rebuildWidgets();
        }).active = pages > 1;
        int half = (inner - 4) / 2;
        addButton(x, navY + 20, half, 16, Component.translatable(KEY + "done"), button -> {
            // A fresh copy is handed over, so later clicks here cannot change what the caller
            // received.
            onDone.accept(new LinkedHashSet<>(selection));
            onClose();
        });
        addButton(x + half + 4, navY + 20, inner - half - 4, 16, Component.translatable(KEY + "cancel"), button -> onClose());
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        // Names in the selection that are not among the saved teams still count toward
        // selection.size().
        Component status = teamNames.isEmpty()
                ? Component.translatable(KEY + "empty")
                : selection.isEmpty()
                        ? Component.translatable(KEY + "all_teams")
                        : Component.translatable(KEY + "selected", selection.size());
        graphics.drawCenteredString(font, status, panelX + panelWidth / 2, panelY + 24, TEXT_SECONDARY);
    }
}
