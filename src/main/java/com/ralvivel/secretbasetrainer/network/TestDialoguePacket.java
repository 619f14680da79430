/*
 * Client-to-server request to preview a clone's dialogue. It names the clone by entity id and
 * carries a flag that selects which dialogue set to play.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Plays the clone's dialogue to the sender as a test. The flag picks the line-of-sight set
 * instead of the interact set.
 */
public record TestDialoguePacket(int entityId, boolean lineOfSightDialogue) implements CustomPacketPayload {

    public static final Type<TestDialoguePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "test_dialogue"));

    /**
     * A VarInt entity id followed by a one-byte boolean; decode rebuilds the record in the same
     * field order.
     */
    public static final StreamCodec<ByteBuf, TestDialoguePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    TestDialoguePacket::entityId,
                    ByteBufCodecs.BOOL,
                    TestDialoguePacket::lineOfSightDialogue,
                    TestDialoguePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
