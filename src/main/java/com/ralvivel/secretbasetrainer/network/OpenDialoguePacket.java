/*
 * Carries what the client needs to show one dialogue step: the clone's entity id and name, the
 * step index, the total step count, the line text, and two string lists for the options and their
 * species ids. Fields go on the wire in declaration order. The two lists are written one after the
 * other, each with its own count prefix.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Shows one dialogue step. options and optionPokemonSpeciesIds run in parallel; a species id is a
 * resource location string, or "" when the option has no Pokémon preview.
 */
public record OpenDialoguePacket(
        int entityId,
        String cloneName,
        int stepIndex,
        int totalSteps,
        String text,
        List<String> options,
        List<String> optionPokemonSpeciesIds
) implements CustomPacketPayload {

    public static final Type<OpenDialoguePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "open_dialogue"));

    // The two lists carry separate counts, and nothing here checks that they are equal.
    private static final StreamCodec<ByteBuf, List<String>> STRING_LIST_CODEC = PacketCodecs.list(ByteBufCodecs.STRING_UTF8);

    public static final StreamCodec<ByteBuf, OpenDialoguePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OpenDialoguePacket decode(ByteBuf buf) {
            int entityId = ByteBufCodecs.VAR_INT.decode(buf);
            String cloneName = ByteBufCodecs.STRING_UTF8.decode(buf);
            int stepIndex = ByteBufCodecs.VAR_INT.decode(buf);
            // Both step values are passed through as read; nothing here checks that stepIndex is
            // below totalSteps.
            int totalSteps = ByteBufCodecs.VAR_INT.decode(buf);
            String text = ByteBufCodecs.STRING_UTF8.decode(buf);
            // The options list must be decoded before the species list because encode writes them
            // in that order.
            List<String> options = STRING_LIST_CODEC.decode(buf);
            List<String> optionPokemonSpeciesIds = STRING_LIST_CODEC.decode(buf);
            return new OpenDialoguePacket(entityId, cloneName, stepIndex, totalSteps, text, options, optionPokemonSpeciesIds);
        }

        @Override
        public void encode(ByteBuf buf, OpenDialoguePacket pkt) {
            ByteBufCodecs.VAR_INT.encode(buf, pkt.entityId());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.cloneName());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.stepIndex());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.totalSteps());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.text());
            // An empty list still writes a zero count, so a step with no options spends one byte
            // on each of the two lists.
            STRING_LIST_CODEC.encode(buf, pkt.options());
            STRING_LIST_CODEC.encode(buf, pkt.optionPokemonSpeciesIds());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
