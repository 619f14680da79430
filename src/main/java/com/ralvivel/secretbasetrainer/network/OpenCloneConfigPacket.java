/*
 * Payload naming one entity by network id under the open_clone_config type, encoded as a single
 * VarInt.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenCloneConfigPacket(int entityId) implements CustomPacketPayload {

    public static final Type<OpenCloneConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "open_clone_config"));

    /**
     * Single-field composite: the id is the whole wire format, so any added field needs a new
     * codec and getter pair here, in the same order as the constructor.
     */
    public static final StreamCodec<ByteBuf, OpenCloneConfigPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenCloneConfigPacket::entityId,
                    OpenCloneConfigPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
