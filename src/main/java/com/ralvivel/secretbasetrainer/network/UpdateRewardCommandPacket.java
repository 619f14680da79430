/*
 * Client-to-server update of a clone's reward settings: a command for a win, a command for a loss,
 * and a flag that limits the win command to one run per player. The packet carries the text
 * unchanged, and length trimming happens where the clone stores it.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sets the commands run when a challenger wins or loses. onePerPlayer limits the win command to
 * one run per player. The clone trims each command to 512 characters.
 */
public record UpdateRewardCommandPacket(int entityId, String winCommand, boolean onePerPlayer, String lossCommand)
        implements CustomPacketPayload {

    public static final Type<UpdateRewardCommandPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "update_reward_command"));

    /**
     * The wire order follows the record's component order: entity id, win command, the
     * one-per-player flag, then the loss command. So the boolean sits between the two strings on
     * the wire.
     */
    public static final StreamCodec<ByteBuf, UpdateRewardCommandPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    UpdateRewardCommandPacket::entityId,
                    ByteBufCodecs.STRING_UTF8,
                    UpdateRewardCommandPacket::winCommand,
                    ByteBufCodecs.BOOL,
                    UpdateRewardCommandPacket::onePerPlayer,
                    ByteBufCodecs.STRING_UTF8,
                    UpdateRewardCommandPacket::lossCommand,
                    UpdateRewardCommandPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
