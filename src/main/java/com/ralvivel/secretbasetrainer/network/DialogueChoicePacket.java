/*
 * Carries three ints as consecutive VarInts: the clone's entity id, the dialogue step index and
 * the chosen option index. Non-negative values up to 127 take one byte each. Decode reads them
 * back in the same order the encoder writes them.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The option picked on a dialogue step. An out-of-range option index (e.g. -1, sent as a 5-byte
 * VarInt) moves on to the next line.
 */
public record DialogueChoicePacket(int entityId, int stepIndex, int optionIndex) implements CustomPacketPayload {

    public static final Type<DialogueChoicePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "dialogue_choice"));

    public static final StreamCodec<ByteBuf, DialogueChoicePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DialogueChoicePacket decode(ByteBuf buf) {
            int entityId = ByteBufCodecs.VAR_INT.decode(buf);
            int stepIndex = ByteBufCodecs.VAR_INT.decode(buf);
            // The option index is read last, inside the constructor call after the two locals.
            // This keeps the order entityId, stepIndex, optionIndex.
            return new DialogueChoicePacket(entityId, stepIndex, ByteBufCodecs.VAR_INT.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, DialogueChoicePacket pkt) {
            ByteBufCodecs.VAR_INT.encode(buf, pkt.entityId());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.stepIndex());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.optionIndex());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
