/*
 * Carries only a clone's entity id as a single VarInt, through a composite codec with one field.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks for the clone's full team as JSON. The server replies with a FullTeamDataPacket.
 */
public record RequestFullTeamPacket(int entityId) implements CustomPacketPayload {

    public static final Type<RequestFullTeamPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "request_full_team"));

    /**
     * Encodes entityId and rebuilds the record through its canonical constructor, so the payload
     * body is a single VarInt.
     */
    public static final StreamCodec<ByteBuf, RequestFullTeamPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    RequestFullTeamPacket::entityId,
                    RequestFullTeamPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
