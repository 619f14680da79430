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
 * Sent from the config screen; the server opens the clone's rewards menu.
 */
public record OpenRewardsPacket(int entityId) implements CustomPacketPayload {

    public static final Type<OpenRewardsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "open_rewards"));

    /**
     * The id is the runtime entity id, so it refers to the clone only while that entity is loaded.
     */
    public static final StreamCodec<ByteBuf, OpenRewardsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    OpenRewardsPacket::entityId,
                    OpenRewardsPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
