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
 * Sent from the config screen to remove the clone. Its reward items are dropped first.
 */
public record RemoveClonePacket(int entityId) implements CustomPacketPayload {

    public static final Type<RemoveClonePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "remove_clone"));

    /**
     * Encodes entityId and rebuilds the record through its canonical constructor; the whole
     * payload is that one VarInt.
     */
    public static final StreamCodec<ByteBuf, RemoveClonePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    RemoveClonePacket::entityId,
                    RemoveClonePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
