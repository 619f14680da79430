/*
 * Payload carrying an entity id, a clone name, a battle format name as text and a coop queue flag,
 * under the open_clone_battle_screen type.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenCloneBattleScreenPacket(int entityId, String cloneName, String battleFormatName, boolean queuedForCoop) implements CustomPacketPayload {

    public static final Type<OpenCloneBattleScreenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "open_clone_battle_screen"));

    /**
     * The composite pairs each wire codec with its getter in this order, and the constructor
     * reference receives the values in the same order. The format travels here as a string, not as
     * the ordinal used in BattleConfigPacket.
     */
    public static final StreamCodec<ByteBuf, OpenCloneBattleScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    OpenCloneBattleScreenPacket::entityId,
                    ByteBufCodecs.STRING_UTF8,
                    OpenCloneBattleScreenPacket::cloneName,
                    ByteBufCodecs.STRING_UTF8,
                    OpenCloneBattleScreenPacket::battleFormatName,
                    ByteBufCodecs.BOOL,
                    OpenCloneBattleScreenPacket::queuedForCoop,
                    OpenCloneBattleScreenPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
