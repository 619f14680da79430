/*
 * Client-to-server change of which stored skin a clone shows, by name only. An empty name falls
 * back to the owner's own skin, and uploading new skin bytes is left to UploadSkinPacket.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sets the clone's selected skin by name; "" means the owner's own skin. No skin data travels
 * here (see UploadSkinPacket).
 */
public record UpdateSkinPacket(int entityId, String selectedSkin) implements CustomPacketPayload {

    public static final Type<UpdateSkinPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "update_skin"));

    /**
     * A VarInt entity id, then the skin name as UTF-8. The name is not checked here, so any
     * validation happens on the server when it is used.
     */
    public static final StreamCodec<ByteBuf, UpdateSkinPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    UpdateSkinPacket::entityId,
                    ByteBufCodecs.STRING_UTF8,
                    UpdateSkinPacket::selectedSkin,
                    UpdateSkinPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
