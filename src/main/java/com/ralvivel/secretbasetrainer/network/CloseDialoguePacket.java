/*
 * Payload carrying one entity network id under the close_dialogue type.
 */
package com.ralvivel.secretbasetrainer.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CloseDialoguePacket(int entityId) implements CustomPacketPayload {
    public static final Type<CloseDialoguePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "close_dialogue"));

    /**
     * Unlike the sibling payloads, this codec is bound to RegistryFriendlyByteBuf and writes the
     * id with writeInt, so it always takes exactly four bytes, negative or not. Decode must stay
     * readInt to match.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloseDialoguePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CloseDialoguePacket decode(RegistryFriendlyByteBuf buf) {
                    return new CloseDialoguePacket(buf.readInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, CloseDialoguePacket pkt) {
                    buf.writeInt(pkt.entityId());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
