/*
 * Client-to-server request for a display summary of one clone's team, naming the clone by its
 * network entity id; the server answers with a TeamInfoPacket.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks for a summary of the clone's team. The server replies with a TeamInfoPacket.
 */
public record RequestTeamPacket(int entityId) implements CustomPacketPayload {

    public static final Type<RequestTeamPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "request_team"));

    /**
     * The entity id is written as a VarInt, which takes one to five bytes; for example, any id
     * below 128 fits in a single byte.
     */
    public static final StreamCodec<ByteBuf, RequestTeamPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    RequestTeamPacket::entityId,
                    RequestTeamPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
