/*
 * Server-to-client reply to RequestTeamPacket that carries the clone's entity id and one summary
 * per team member. The nested PokemonSummary has a hand-written codec, and the packet codec
 * applies that codec to each element through PacketCodecs.list. The client shows only what arrives
 * here and never the full team data.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A display summary of the clone's team, in reply to RequestTeamPacket.
 */
public record TeamInfoPacket(int entityId, List<PokemonSummary> team) implements CustomPacketPayload {

    public static final Type<TeamInfoPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "team_info"));

    /**
     * One team member. An empty string means none for nickname, secondaryType and heldItem.
     */
    public record PokemonSummary(String species, String nickname, int level, String primaryType,
                                 String secondaryType, String heldItem, String ability) {

        /**
         * Written by hand because the seven fields exceed what the composite overloads used
         * elsewhere in these packets take. decode must read fields in exactly the order encode
         * writes them: species, nickname, level, primary type, secondary type, held item, ability.
         */
        public static final StreamCodec<ByteBuf, PokemonSummary> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public PokemonSummary decode(ByteBuf buf) {
                String species = ByteBufCodecs.STRING_UTF8.decode(buf);
                String nickname = ByteBufCodecs.STRING_UTF8.decode(buf);
                // The level is a VarInt, so a typical level below 128 costs one byte.
                int level = ByteBufCodecs.VAR_INT.decode(buf);
                String primaryType = ByteBufCodecs.STRING_UTF8.decode(buf);
                String secondaryType = ByteBufCodecs.STRING_UTF8.decode(buf);
                String heldItem = ByteBufCodecs.STRING_UTF8.decode(buf);
                String ability = ByteBufCodecs.STRING_UTF8.decode(buf);
                return new PokemonSummary(species, nickname, level, primaryType, secondaryType, heldItem, ability);
            }

            @Override
            public void encode(ByteBuf buf, PokemonSummary summary) {
                // Every string is written unconditionally, so a missing nickname, secondary type
                // or held item must be sent as "", as the record comment says.
                ByteBufCodecs.STRING_UTF8.encode(buf, summary.species());
                ByteBufCodecs.STRING_UTF8.encode(buf, summary.nickname());
                ByteBufCodecs.VAR_INT.encode(buf, summary.level());
                ByteBufCodecs.STRING_UTF8.encode(buf, summary.primaryType());
                ByteBufCodecs.STRING_UTF8.encode(buf, summary.secondaryType());
                ByteBufCodecs.STRING_UTF8.encode(buf, summary.heldItem());
                ByteBufCodecs.STRING_UTF8.encode(buf, summary.ability());
            }
        };
    }

    /**
     * The entity id comes first, so the client can match the reply to the clone it asked about,
     * and the member list follows.
     */
    public static final StreamCodec<ByteBuf, TeamInfoPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    TeamInfoPacket::entityId,
                    PacketCodecs.list(PokemonSummary.STREAM_CODEC),
                    TeamInfoPacket::team,
                    TeamInfoPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
