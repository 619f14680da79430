/*
 * Binds the mod's payloads to NeoForge networking. setRegistrar must receive the registrar during
 * payload registration before any register*Receiver call, and those calls wrap each handler so
 * that it gets a ServerPacketContext or ClientPacketContext. The send methods hand payloads to
 * PacketDistributor and skip null targets.
 */
package com.ralvivel.secretbasetrainer.platform.neoforge;

import com.ralvivel.secretbasetrainer.Constants;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge side of NetworkHelper. Receivers get a context carrying the decoded payload and, on the
 * server, the sending player. NeoForge runs payload handlers on the main thread, which every
 * receiver relies on.
 */
public final class NetworkHelperImpl {

    /**
     * Held statically between setRegistrar and the receiver registrations that follow it; it is
     * replaced on every setRegistrar call.
     */
    private static PayloadRegistrar registrar;

    /** What a server receiver gets: the payload and the player who sent it. */
    public record ServerPacketContext<T extends CustomPacketPayload>(T payload, ServerPlayer player) {
    }

    /** What a client receiver gets: the payload and the local player (null while not in a world). */
    public record ClientPacketContext<T extends CustomPacketPayload>(T payload, Player player) {
    }

    private NetworkHelperImpl() {
    }

    /** Must be called from the payload registration event before any receiver is registered. */
    public static void setRegistrar(PayloadRegistrar payloadRegistrar) {
        registrar = payloadRegistrar;
    }

    /**
     * Fails fast with a clear message if a receiver is registered before setRegistrar, instead of
     * a NullPointerException deep inside registration.
     */
    private static PayloadRegistrar requireRegistrar() {
        if (registrar == null) {
            throw new IllegalStateException("NetworkHelperImpl.setRegistrar has not been called");
        }
        return registrar;
    }

    public static <T extends CustomPacketPayload> void registerServerReceiver(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<ServerPacketContext<T>> receiver) {
        // playToServer registers the payload for the client-to-server direction during play, with
        // the given codec decoding it before the handler runs.
        requireRegistrar().playToServer(type, codec, (payload, context) -> {
            // Only a ServerPlayer sender reaches the receiver, so server handlers can rely on a
            // non-null ServerPlayer. Anything else is logged with the payload id and dropped.
            if (context.player() instanceof ServerPlayer sender) {
                receiver.accept(new ServerPacketContext<>(payload, sender));
            } else {
                Constants.LOGGER.warn("Dropped {} received without a server player", type.id());
            }
        });
    }

    public static <T extends CustomPacketPayload> void registerClientReceiver(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<ClientPacketContext<T>> receiver) {
        // No check is made on the client, so the player passed on may be null, as
        // ClientPacketContext allows.
        requireRegistrar().playToClient(type, codec,
                (payload, context) -> receiver.accept(new ClientPacketContext<>(payload, context.player())));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        // A null player makes this a no-op instead of an exception, so callers may pass a player
        // that could not be found.
        if (player != null) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    public static void sendToPlayersTracking(Entity entity, CustomPacketPayload payload) {
        // A null entity is likewise skipped without sending anything.
        if (entity != null) {
            PacketDistributor.sendToPlayersTrackingEntity(entity, payload);
        }
    }
}
