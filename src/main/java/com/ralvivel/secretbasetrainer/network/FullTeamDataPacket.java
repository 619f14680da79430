/*
 * Carries a clone's entity id as a VarInt, its name as UTF-8, and then a counted list of JSON
 * strings, one per Pokémon. The JSON travels as opaque text; nothing here parses or checks it.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The clone's team as one JSON string per Pokémon. Pokémon that failed to serialize are left
 * out, so positions may not match team slots.
 */
public record FullTeamDataPacket(int entityId, String cloneName, List<String> pokemonJsonList) implements CustomPacketPayload {

    public static final Type<FullTeamDataPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "full_team_data"));

    /**
     * A VarInt count followed by each UTF-8 string. Decoding produces a new mutable ArrayList.
     */
    private static final StreamCodec<ByteBuf, List<String>> JSON_LIST_CODEC = PacketCodecs.list(ByteBufCodecs.STRING_UTF8);

    public static final StreamCodec<ByteBuf, FullTeamDataPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FullTeamDataPacket decode(ByteBuf buf) {
            int entityId = ByteBufCodecs.VAR_INT.decode(buf);
            String cloneName = ByteBufCodecs.STRING_UTF8.decode(buf);
            // The list is decoded last because encode writes it after the name.
            return new FullTeamDataPacket(entityId, cloneName, JSON_LIST_CODEC.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, FullTeamDataPacket pkt) {
            ByteBufCodecs.VAR_INT.encode(buf, pkt.entityId());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.cloneName());
            JSON_LIST_CODEC.encode(buf, pkt.pokemonJsonList());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
