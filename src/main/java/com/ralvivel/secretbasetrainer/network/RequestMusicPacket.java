/*
 * Client-to-server request for one named music file, tagged with a battle id that the reply
 * carries back. The codec writes the battle id through PacketCodecs.UUID_STRING and then the file
 * name as UTF-8, and it decodes in that same order.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks the server for a music file the client lacks. The battle id is echoed back in the
 * MusicFilePacket reply.
 */
public record RequestMusicPacket(UUID battleId, String fileName) implements CustomPacketPayload {

    public static final Type<RequestMusicPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "request_music"));

    /**
     * In composite, the order of the codec pairs is the order on the wire. Both sides must
     * register the same order, or the name would be read from the bytes of the id.
     */
    public static final StreamCodec<ByteBuf, RequestMusicPacket> STREAM_CODEC =
            StreamCodec.composite(
                    PacketCodecs.UUID_STRING,
                    RequestMusicPacket::battleId,
                    ByteBufCodecs.STRING_UTF8,
                    RequestMusicPacket::fileName,
                    RequestMusicPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
