/*
 * Shows the clone's team summaries as numbered two-line rows. Players who pass the client's copy
 * of the configure rule also get save, saved-team choice and load buttons. Saving only asks the
 * server for the full team; the reply reaches FullTeamDataHandler, which stores it and calls
 * update(null). Loading sends the chosen team's JSON and then re-requests the summary, whose reply
 * comes back through TeamViewHandler. Widgets are rebuilt on every update, so state that must
 * survive lives in fields such as savedTeamIndex.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.client.SavedTeamsManager;
import com.ralvivel.secretbasetrainer.config.ServerConfig;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.LoadTeamPacket;
import com.ralvivel.secretbasetrainer.network.RequestFullTeamPacket;
import com.ralvivel.secretbasetrainer.network.RequestTeamPacket;
import com.ralvivel.secretbasetrainer.network.TeamInfoPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * The clone's team as the server summarised it. A player who may configure the clone can also
 * save the team on this client (the server sends the full data) and load a saved team into it.
 */
public class TeamViewScreen extends ClonePanelScreen {
    private static final String KEY = "gui.cobblemon-secret-base-trainer.team_view.";

    private final int entityId;
    private List<TeamInfoPacket.PokemonSummary> team;
    /**
     * Index into the saved-team list. It survives rebuilds and is reset to 0 when the list has
     * shrunk below it.
     */
    private int savedTeamIndex;

    public TeamViewScreen(Screen parent, int entityId, List<TeamInfoPacket.PokemonSummary> team) {
        super(Component.translatable(KEY + "title"), parent, 320, 220);
        this.entityId = entityId;
        // An unmodifiable copy, so later changes to the caller's list do not show here. getTeam
        // hands out this same copy.
        this.team = List.copyOf(team);
    }

    public boolean isForEntity(int entityId) {
        return this.entityId == entityId;
    }

    public Screen getParent() {
        return parent;
    }

    public List<TeamInfoPacket.PokemonSummary> getTeam() {
        return team;
    }

    /** New data for the same clone, or a changed saved-team list: the widgets are rebuilt. */
    public void update(List<TeamInfoPacket.PokemonSummary> newTeam) {
        // A null argument keeps the current team and is used when only the saved-team list
        // changed.
        if (newTeam != null) {
            this.team = List.copyOf(newTeam);
        }
        // Before the screen has a Minecraft instance there are no widgets yet to rebuild.
        if (minecraft != null) {
            init(minecraft, width, height);
        }
    }

    @Override
    protected void buildWidgets() {
        int bottomY = panelY + panelHeight - 22;
        int x = panelX + 8;
        int inner = panelWidth - 16;
        if (canConfigure(entityId)) {
            // The saved list is read once per rebuild. The button listeners capture this snapshot,
            // so a save made later is seen only after the next rebuild.
            List<SavedTeamsManager.SavedTeam> saved = SavedTeamsManager.getSavedTeams();
            if (savedTeamIndex >= saved.size()) {
                savedTeamIndex = 0;
            }
            // Three columns with 4-pixel gaps. For an inner width of 304, w is 98 and the choice
            // button starts at +102. The load button starts at +204 and is 100 wide, taking the
            // rounding remainder.
            int w = (inner - 8) / 3;
            int rowY = bottomY - 20;
            addButton(x, rowY, w, 16, Component.translatable(KEY + "save_team"),
                    button -> NetworkHelper.sendToServer(new RequestFullTeamPacket(entityId)));
            CobblemonStyledButton choice = addButton(x + w + 4, rowY, w, 16, savedTeamLabel(saved), button -> {
                // The index wraps around; for example, with three saves, index 2 goes to 0.
                // Math.max(1, ...) avoids a modulo by zero when the list is empty.
                savedTeamIndex = (savedTeamIndex + 1) % Math.max(1, saved.size());
                button.setMessage(savedTeamLabel(saved));
            });
            // Cycling is only offered when there are at least two saves to choose between.
            choice.active = saved.size() > 1;
            CobblemonStyledButton load = addButton(x + 2 * (w + 4), rowY, inner - 2 * (w + 4), 16,
                    Component.translatable(KEY + "load_team"), button -> {
                        // The index is always below the snapshot's size, because it is reset in
                        // buildWidgets and wrapped on each press. Load is disabled on an empty
                        // list.
                        SavedTeamsManager.SavedTeam savedTeam = saved.get(savedTeamIndex);
                        NetworkHelper.sendToServer(new LoadTeamPacket(entityId, savedTeam.pokemonJson));
                        // The summary is requested again right after the load, so this view can
                        // show the new team.
                        NetworkHelper.sendToServer(new RequestTeamPacket(entityId));
                    });
            load.active = !saved.isEmpty();
        }
        addButton(x, bottomY, inner, 16, Component.translatable("gui.cobblemon-secret-base-trainer.config.close"), button -> onClose());
    }

    private Component savedTeamLabel(List<SavedTeamsManager.SavedTeam> saved) {
        // An empty list shows a translated placeholder instead of a name.
        return saved.isEmpty()
                ? Component.translatable(KEY + "no_saved")
                : Component.literal(saved.get(savedTeamIndex).name);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        // Each team member takes 22 pixels: the name line at y and the details line at y + 10.
        int y = panelY + 26;
        if (team.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable(KEY + "empty"), panelX + panelWidth / 2, y, TEXT_DIM);
            return;
        }
        for (int i = 0; i < team.size(); i++) {
            TeamInfoPacket.PokemonSummary pokemon = team.get(i);
            graphics.drawString(font, (i + 1) + ". " + displayName(pokemon), panelX + 8, y, TEXT_PRIMARY, false);
            graphics.drawString(font, "   " + details(pokemon), panelX + 8, y + 10, TEXT_DIM, false);
            y += 22;
        }
    }

    /** "Nickname (Species) Lv. 50", or "Species Lv. 50" without a nickname. */
    static String displayName(TeamInfoPacket.PokemonSummary pokemon) {
        String species = pokemon.species();
        // A nickname identical to the species counts as no nickname. For example, a nickname equal
        // to the species prints as just "Species Lv. 50".
        String name = pokemon.nickname() == null || pokemon.nickname().isEmpty() || pokemon.nickname().equals(species)
                ? species
                : pokemon.nickname() + " (" + species + ")";
        return name + " Lv. " + pokemon.level();
    }

    // Types, then held item and ability where present.
    private static String details(TeamInfoPacket.PokemonSummary pokemon) {
        // The primary type is always printed, and the other parts only when not empty. A full
        // result looks like "A/B - Item - Ability", while a single-typed member with neither item
        // nor ability gives just "A".
        StringBuilder builder = new StringBuilder(pokemon.primaryType());
        if (!pokemon.secondaryType().isEmpty()) {
            builder.append('/').append(pokemon.secondaryType());
        }
        if (!pokemon.heldItem().isEmpty()) {
            builder.append(" - ").append(pokemon.heldItem());
        }
        if (!pokemon.ability().isEmpty()) {
            builder.append(" - ").append(pokemon.ability());
        }
        return builder.toString();
    }

    /** The server's rule: the owner, or an operator while admins may edit other clones. */
    static boolean canConfigure(int entityId) {
        // This check only decides whether the save and load buttons appear. With no player or
        // level it returns false.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return false;
        }
        // The clone must be loaded in the client's level. An unknown id or any other entity type
        // gives false.
        Entity entity = minecraft.level.getEntity(entityId);
        if (!(entity instanceof BattleCloneEntity clone)) {
            return false;
        }
        // Permission level 2 is the same level the /battleclone admin subcommands require.
        return minecraft.player.getUUID().equals(clone.getOwnerUUID())
                || (minecraft.player.hasPermissions(2) && ServerConfig.get().canAdminsEditOtherClones());
    }
}
