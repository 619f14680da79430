/*
 * Carries a battle UUID, a music file name and a stop flag. The UUID is written as its string,
 * then the name as UTF-8, then a single boolean byte. Decode reads the fields in exactly the order
 * encode writes them, so changing one side alone shifts every field after the change.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Starts the music for a battle, or stops it when stop is set. The file name is then unused.
 */
public record BattleMusicPacket(UUID battleId, String musicFileName, boolean stop) implements CustomPacketPayload {

    /**
     * Both ends look up this payload's codec by this id, so it must match on client and server and
     * differ from the mod's other payload ids.
     */
    public static final Type<BattleMusicPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "battle_music"));

    public static final StreamCodec<ByteBuf, BattleMusicPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BattleMusicPacket decode(ByteBuf buf) {
            UUID battleId = PacketCodecs.UUID_STRING.decode(buf);
            String musicFileName = ByteBufCodecs.STRING_UTF8.decode(buf);
            // The flag is decoded inside the constructor call, after the name has been read, which
            // keeps the wire order: id, name, stop.
            return new BattleMusicPacket(battleId, musicFileName, ByteBufCodecs.BOOL.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, BattleMusicPacket pkt) {
            PacketCodecs.UUID_STRING.encode(buf, pkt.battleId());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.musicFileName());
            ByteBufCodecs.BOOL.encode(buf, pkt.stop());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
