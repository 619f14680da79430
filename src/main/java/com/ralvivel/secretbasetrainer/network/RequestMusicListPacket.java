/*
 * Client-to-server request for the list of server-side music files; the request carries no fields,
 * and the reply is a separate MusicListPacket.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks for the server's list of .ogg music files. It carries no data; the reply is a
 * MusicListPacket.
 */
public record RequestMusicListPacket() implements CustomPacketPayload {

    public static final Type<RequestMusicListPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "request_music_list"));

    /**
     * StreamCodec.unit writes no bytes and decodes to this one shared instance, which works
     * because every instance of a field-less record is equal.
     */
    public static final StreamCodec<ByteBuf, RequestMusicListPacket> STREAM_CODEC =
            StreamCodec.unit(new RequestMusicListPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
