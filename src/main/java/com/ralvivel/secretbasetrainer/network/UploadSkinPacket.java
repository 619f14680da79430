/*
 * Client-to-server upload of a skin PNG for a clone, together with the name to store it under. The
 * server is expected to validate the bytes, save them and select the skin on the clone.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Uploads a skin PNG and selects it on the clone. The client sends at most 16384 bytes and the
 * server refuses anything larger with a message, so the codec sets no limit of its own.
 */
public record UploadSkinPacket(int entityId, String skinName, byte[] skinData) implements CustomPacketPayload {

    public static final Type<UploadSkinPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "upload_skin"));

    /**
     * A hand-written codec that reads and writes the entity id, the name, and then the PNG bytes,
     * in that order.
     */
    public static final StreamCodec<ByteBuf, UploadSkinPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public UploadSkinPacket decode(ByteBuf buf) {
            int entityId = ByteBufCodecs.VAR_INT.decode(buf);
            String skinName = ByteBufCodecs.STRING_UTF8.decode(buf);
            // The byte array is read last, after the two short fields, through
            // PacketCodecs.BYTE_ARRAY.
            return new UploadSkinPacket(entityId, skinName, PacketCodecs.BYTE_ARRAY.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, UploadSkinPacket pkt) {
            ByteBufCodecs.VAR_INT.encode(buf, pkt.entityId());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.skinName());
            // Must match decode's order exactly; swapping the name and the bytes would make the
            // server read PNG data as a string.
            PacketCodecs.BYTE_ARRAY.encode(buf, pkt.skinData());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
