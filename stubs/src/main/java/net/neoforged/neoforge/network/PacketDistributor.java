// Stand-in for the host's (NeoForge) class; see README, "stubs/".
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

// Every payload goes through its codec (encode, then decode a fresh copy) as over a real connection.
public final class PacketDistributor {
    private static volatile ServerPlayer localPlayer;
    private static final Map<UUID, List<CustomPacketPayload>> SENT = new ConcurrentHashMap<>();

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer player = localPlayer;
        if (player == null) {
            throw new IllegalStateException("No local player to send " + payload.type().id() + " from");
        }
        receiveFromClient(player, payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Handlers run at once on the calling thread, and client-bound ones only for the local
        // player; NeoForge sends over the player's connection, and the handler runs later on the
        // receiving side.
        CustomPacketPayload copy = deliver(payload, player, false);
        SENT.computeIfAbsent(player.getUUID(), k -> Collections.synchronizedList(new ArrayList<>())).add(copy);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.getTrackingPlayers(entity)) {
                sendToPlayer(player, payload);
            }
        }
    }

    // SI: what a client of that player would send to the server.
    public static void receiveFromClient(ServerPlayer sender, CustomPacketPayload payload) {
        deliver(payload, sender, true);
    }

    // SI: the launcher's own player; client-bound handlers run only for it.
    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
    }

    // SI: every decoded payload delivered to that player, in order.
    public static List<CustomPacketPayload> sentTo(ServerPlayer player) {
        List<CustomPacketPayload> sent = SENT.getOrDefault(player.getUUID(), List.of());
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }

    private static CustomPacketPayload deliver(CustomPacketPayload payload, ServerPlayer player, boolean toServer) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.lookup(payload.type().id());
        if (registration == null || (toServer && registration.serverHandler() == null)
                || (!toServer && registration.clientHandler() == null)) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered "
                    + (toServer ? "server-bound" : "client-bound"));
        }
        return deliver(registration, payload, player, toServer);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T deliver(PayloadRegistrar.Registration<T> registration,
            CustomPacketPayload payload, ServerPlayer player, boolean toServer) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.EMPTY_BUFFER);
        registration.codec().encode(buf, (T) payload);
        T copy = registration.codec().decode(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        IPayloadHandler<T> handler = toServer ? registration.serverHandler() : registration.clientHandler();
        if (toServer || player == localPlayer) {
            handler.handle(copy, new Context(player));
        }
        return copy;
    }

    private record Context(Player player) implements IPayloadContext {
    }
}
