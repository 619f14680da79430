/*
 * Carries one music file's raw bytes with a battle UUID and a file name. The UUID is written as a
 * string, the name as UTF-8, then the bytes as a length-prefixed array. The whole file is held in
 * memory as a single array on both the writing and the reading side.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A whole music file in one packet, in reply to RequestMusicPacket. The server sends files up to
 * 10 * 1024 * 1024 bytes, more than vanilla's 1 MiB custom-payload cap, so this relies on the
 * loader splitting large payloads.
 */
public record MusicFilePacket(UUID battleId, String fileName, byte[] fileData) implements CustomPacketPayload {

    public static final Type<MusicFilePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "music_file"));

    public static final StreamCodec<ByteBuf, MusicFilePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public MusicFilePacket decode(ByteBuf buf) {
            UUID battleId = PacketCodecs.UUID_STRING.decode(buf);
            String fileName = ByteBufCodecs.STRING_UTF8.decode(buf);
            // BYTE_ARRAY rejects a length larger than the bytes left, so a truncated payload fails
            // here instead of producing a short file.
            return new MusicFilePacket(battleId, fileName, PacketCodecs.BYTE_ARRAY.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, MusicFilePacket pkt) {
            PacketCodecs.UUID_STRING.encode(buf, pkt.battleId());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.fileName());
            // Writes the array length and then the bytes; an empty array becomes a single zero
            // byte.
            PacketCodecs.BYTE_ARRAY.encode(buf, pkt.fileData());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
