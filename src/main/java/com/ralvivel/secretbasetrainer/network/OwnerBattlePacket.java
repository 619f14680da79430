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
 * Sent from the config screen so the owner can battle their own clone.
 */
public record OwnerBattlePacket(int entityId) implements CustomPacketPayload {

    public static final Type<OwnerBattlePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "owner_battle"));

    /**
     * Encodes entityId and rebuilds the record through its canonical constructor; the wire format
     * is just that one VarInt.
     */
    public static final StreamCodec<ByteBuf, OwnerBattlePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    OwnerBattlePacket::entityId,
                    OwnerBattlePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
