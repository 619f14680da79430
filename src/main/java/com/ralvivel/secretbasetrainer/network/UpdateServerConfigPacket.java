/*
 * Payload that carries the mod's server settings as a whole: the XP multiplier for clone battles,
 * the stuck-battle timeout switch and its length in seconds, and whether admins may edit other
 * players' clones. The receiver can therefore replace its settings wholesale rather than merge a
 * single change.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Always carries all four server settings, not just the one that changed.
 */
public record UpdateServerConfigPacket(
        double cloneBattleXpMultiplier,
        boolean stuckBattleTimeoutEnabled,
        int stuckBattleTimeoutSeconds,
        boolean adminsCanEditOtherClones
) implements CustomPacketPayload {

    public static final Type<UpdateServerConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "update_server_config"));

    /**
     * Written as an anonymous codec because the multiplier is written directly with ByteBuf's
     * double methods. decode and encode must keep the same four-step order: double, boolean,
     * VarInt, boolean.
     */
    public static final StreamCodec<ByteBuf, UpdateServerConfigPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public UpdateServerConfigPacket decode(ByteBuf buf) {
            // The multiplier is a plain 8-byte double.
            double xpMultiplier = buf.readDouble();
            boolean timeoutEnabled = ByteBufCodecs.BOOL.decode(buf);
            // The seconds value is a VarInt and is not range-checked here; a negative value still
            // round-trips, but it takes five bytes.
            int timeoutSeconds = ByteBufCodecs.VAR_INT.decode(buf);
            boolean adminsCanEdit = ByteBufCodecs.BOOL.decode(buf);
            return new UpdateServerConfigPacket(xpMultiplier, timeoutEnabled, timeoutSeconds, adminsCanEdit);
        }

        @Override
        public void encode(ByteBuf buf, UpdateServerConfigPacket pkt) {
            // Mirrors the readDouble in decode, so both sides use ByteBuf's 8-byte layout.
            buf.writeDouble(pkt.cloneBattleXpMultiplier());
            ByteBufCodecs.BOOL.encode(buf, pkt.stuckBattleTimeoutEnabled());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.stuckBattleTimeoutSeconds());
            ByteBufCodecs.BOOL.encode(buf, pkt.adminsCanEditOtherClones());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
