/*
 * Server-to-client payload that delivers the bytes of a stored skin under its name. The client can
 * then draw clones that select that name without fetching the file itself.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sends a stored skin's PNG bytes to a client under its name. Skins are at most 16 KiB, which the
 * server checks on upload.
 */
public record SyncSkinPacket(String skinName, byte[] skinData) implements CustomPacketPayload {

    public static final Type<SyncSkinPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "sync_skin"));

    /**
     * The name is written as UTF-8 first and the PNG bytes through PacketCodecs.BYTE_ARRAY second;
     * decode reads them back in that order.
     */
    public static final StreamCodec<ByteBuf, SyncSkinPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    SyncSkinPacket::skinName,
                    PacketCodecs.BYTE_ARRAY,
                    SyncSkinPacket::skinData,
                    SyncSkinPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
