/*
 * Applies open and close screen packets on the client. Opening updates the current challenge
 * screen in place when it belongs to the same entity, and otherwise replaces whatever screen is
 * shown. Closing clears the screen only when the open challenge screen matches the packet's
 * entity, so a close meant for another clone is ignored.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.network.CloseCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneBattleScreenPacket;

import net.minecraft.client.Minecraft;

public final class BattleCloneChallengeScreenHandler {
    private BattleCloneChallengeScreenHandler() {
    }

    public static void openBattleScreen(OpenCloneBattleScreenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        // Reusing the screen keeps the player's open panel instead of constructing and
        // initialising a fresh one.
        if (mc.screen instanceof BattleCloneChallengeScreen challengeScreen && challengeScreen.isForEntity(packet.entityId())) {
            challengeScreen.updateState(packet);
            return;
        }
        mc.setScreen(new BattleCloneChallengeScreen(packet));
    }

    public static void closeBattleScreen(CloseCloneBattleScreenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        if (mc.screen instanceof BattleCloneChallengeScreen challengeScreen && challengeScreen.isForEntity(packet.entityId())) {
            mc.setScreen(null);
        }
    }
}
