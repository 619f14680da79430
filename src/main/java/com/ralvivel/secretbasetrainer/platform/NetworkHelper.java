/*
 * Static entry point that common code uses to send payloads to the server, to one player, or to
 * everyone tracking an entity. Each method forwards directly to NetworkHelperImpl, so null
 * handling and delivery rules are those of that class.
 */
package com.ralvivel.secretbasetrainer.platform;

import com.ralvivel.secretbasetrainer.platform.neoforge.NetworkHelperImpl;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Packet sending for common code. This build has one platform, so every call goes straight to the
 * NeoForge implementation.
 */
public final class NetworkHelper {

    /**
     * Only static methods exist, so the class is never instantiated.
     */
    private NetworkHelper() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        NetworkHelperImpl.sendToServer(payload);
    }

    /**
     * A null player is ignored by the implementation rather than raising an error.
     */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        NetworkHelperImpl.sendToClient(player, payload);
    }

    /** Sends to every player tracking the entity (not to the entity itself). */
    public static void sendToPlayersTracking(Entity entity, CustomPacketPayload payload) {
        NetworkHelperImpl.sendToPlayersTracking(entity, payload);
    }
}
