/*
 * Client-to-server toggle for the clone's co-op queue. It carries only the entity id, so whether
 * this means joining or leaving is decided entirely from the server's state.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sent from the challenge screen to join or leave the clone's co-op queue. The server decides which.
 */
public record ToggleCloneCoopQueuePacket(int entityId) implements CustomPacketPayload {

    public static final Type<ToggleCloneCoopQueuePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "toggle_clone_coop_queue"));

    /**
     * One VarInt field; a second click sends an identical packet, and the server state makes it
     * the opposite action.
     */
    public static final StreamCodec<ByteBuf, ToggleCloneCoopQueuePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    ToggleCloneCoopQueuePacket::entityId,
                    ToggleCloneCoopQueuePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
