/*
 * Payload that names one entity by its network id under the close_clone_battle_screen type; the
 * record holds no other data.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CloseCloneBattleScreenPacket(int entityId) implements CustomPacketPayload {

    public static final Type<CloseCloneBattleScreenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "close_clone_battle_screen"));

    /**
     * One-field composite codec that writes the id as a VarInt, so ids from 0 to 127 take one byte
     * and negative ids take five.
     */
    public static final StreamCodec<ByteBuf, CloseCloneBattleScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    CloseCloneBattleScreenPacket::entityId,
                    CloseCloneBattleScreenPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
