/*
 * Carries a list of file names as a VarInt count followed by each name in UTF-8, through a
 * composite codec with a single field.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The server's .ogg music file names, in the order its index lists them.
 */
public record MusicListPacket(List<String> fileNames) implements CustomPacketPayload {

    public static final Type<MusicListPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "music_list"));

    /**
     * Decoding yields a new mutable ArrayList in wire order. An empty list travels as just the
     * count 0.
     */
    public static final StreamCodec<ByteBuf, MusicListPacket> STREAM_CODEC =
            StreamCodec.composite(
                    PacketCodecs.list(ByteBufCodecs.STRING_UTF8),
                    MusicListPacket::fileNames,
                    MusicListPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
