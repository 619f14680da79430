/*
 * Opens, refreshes or closes the clone dialogue screen in answer to the server's dialogue packets,
 * matching on the packet's entity id. Both methods look only at the screen currently shown.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.network.CloseDialoguePacket;
import com.ralvivel.secretbasetrainer.network.OpenDialoguePacket;

import net.minecraft.client.Minecraft;

/**
 * Client entry points for the dialogue packets (found by reflection).
 */
public final class DialogueScreenHandler {
    private DialogueScreenHandler() {
    }

    public static void openDialogue(OpenDialoguePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // The next step of the same clone's dialogue updates the open screen in place.
        if (minecraft.screen instanceof CloneDialogueScreen dialogue && dialogue.isForEntity(packet.entityId())) {
            dialogue.update(packet);
            return;
        }
        // Any other screen, including a dialogue for a different clone, is replaced by a fresh
        // dialogue screen.
        minecraft.setScreen(new CloneDialogueScreen(packet));
    }

    public static void closeDialogue(CloseDialoguePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only this clone's dialogue is closed; any other screen stays open.
        if (minecraft.screen instanceof CloneDialogueScreen dialogue && dialogue.isForEntity(packet.entityId())) {
            // Setting a null screen returns the player to the game with nothing open.
            minecraft.setScreen(null);
        }
    }
}
