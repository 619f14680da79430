/*
 * Carries a clone's entity id and a list of Pokémon JSON strings. It uses StreamCodec.composite,
 * so the order of the argument pairs sets the field order on the wire.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Replaces the clone's team with the given Pokémon, one JSON string each. Each string must stay
 * within STRING_UTF8's 32767-character limit.
 */
public record LoadTeamPacket(int entityId, List<String> pokemonJsonList) implements CustomPacketPayload {

    public static final Type<LoadTeamPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "load_team"));

    /**
     * Encodes entityId, then the list, and rebuilds the record through its canonical constructor.
     * Reordering the pairs changes the wire format on both ends at once.
     */
    public static final StreamCodec<ByteBuf, LoadTeamPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    LoadTeamPacket::entityId,
                    PacketCodecs.list(ByteBufCodecs.STRING_UTF8),
                    LoadTeamPacket::pokemonJsonList,
                    LoadTeamPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
