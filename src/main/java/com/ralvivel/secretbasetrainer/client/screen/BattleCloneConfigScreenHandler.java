/*
 * Looks up the packet's entity id in the client's current level and opens that clone's config
 * screen only when the id resolves to a BattleCloneEntity; in every other case nothing happens.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.OpenCloneConfigPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Client entry point for OpenCloneConfigPacket (found by reflection): opens the config screen of
 * the clone with that entity id, if this client has it loaded.
 */
public final class BattleCloneConfigScreenHandler {
    private BattleCloneConfigScreenHandler() {
    }

    public static void openConfigScreen(OpenCloneConfigPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level there is no entity to resolve, so the packet is dropped.
        if (minecraft.level == null) {
            return;
        }
        Entity entity = minecraft.level.getEntity(packet.entityId());
        // An unknown id, or an entity of another type, opens no screen.
        if (entity instanceof BattleCloneEntity clone) {
            minecraft.setScreen(new BattleCloneConfigScreen(clone));
        }
    }
}
