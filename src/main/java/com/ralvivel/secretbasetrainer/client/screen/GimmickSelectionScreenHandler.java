/*
 * Holds at most one pending gimmick-slot request, stored as a parent screen plus a clone entity id
 * in static state shared by the config screen and the team-reply handler. prepare must run before
 * the team request goes out. openIfPrepared consumes the request once, and a later prepare
 * overwrites an earlier one.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.network.TeamInfoPacket;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Routes the team reply of a gimmick-slot request. The config screen prepares the handler just
 * before it asks for the team; the next team reply for that clone then opens the slot screen
 * instead of the plain team view.
 */
public final class GimmickSelectionScreenHandler {
    private static BattleCloneConfigScreen pendingParent;
    /**
     * A value of -1 together with a null parent means nothing is pending.
     */
    private static int pendingEntityId = -1;

    private GimmickSelectionScreenHandler() {
    }

    /**
     * All three methods synchronize on the class, so a reader never pairs one request's parent
     * with another request's id.
     */
    public static synchronized void prepare(BattleCloneConfigScreen parent, int entityId) {
        pendingParent = parent;
        pendingEntityId = entityId;
    }

    public static synchronized boolean isPreparedFor(int entityId) {
        return pendingParent != null && pendingEntityId == entityId;
    }

    /** Opens the slot screen when one was prepared for this clone; false leaves the reply to the team view. */
    public static synchronized boolean openIfPrepared(int entityId, List<TeamInfoPacket.PokemonSummary> team) {
        if (!isPreparedFor(entityId)) {
            return false;
        }
        BattleCloneConfigScreen parent = pendingParent;
        // The request is cleared before the screen opens, so a second reply for the same clone
        // goes to the plain team view.
        pendingParent = null;
        pendingEntityId = -1;
        Minecraft.getInstance().setScreen(new GimmickSelectionScreen(parent, team));
        return true;
    }
}
