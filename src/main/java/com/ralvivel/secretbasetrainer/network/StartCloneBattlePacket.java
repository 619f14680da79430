/*
 * Payload naming one entity by network id under the start_clone_battle type; the record holds
 * nothing else.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StartCloneBattlePacket(int entityId) implements CustomPacketPayload {

    public static final Type<StartCloneBattlePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "start_clone_battle"));

    /**
     * Writes the id as a VarInt, the same layout as the other single-id payloads except
     * CloseDialoguePacket, which uses a fixed four-byte int.
     */
    public static final StreamCodec<ByteBuf, StartCloneBattlePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    StartCloneBattlePacket::entityId,
                    StartCloneBattlePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
