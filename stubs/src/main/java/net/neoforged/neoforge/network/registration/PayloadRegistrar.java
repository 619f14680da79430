// Stand-in for the host's (NeoForge) class; see README, "stubs/".
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    // SI: one entry per payload id; a handler is null for a direction that was not registered.
    public record Registration<T extends CustomPacketPayload>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> serverHandler, IPayloadHandler<T> clientHandler) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, false);
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        // Registering an id again keeps the other direction's handler and replaces codec and
        // version; NeoForge rejects a repeated id and offers playBidirectional for both
        // directions.
        REGISTRATIONS.compute(type.id(), (id, old) -> {
            Registration<T> prev = (Registration<T>) old;
            IPayloadHandler<T> server = toServer ? handler : prev == null ? null : prev.serverHandler();
            IPayloadHandler<T> client = toServer ? (prev == null ? null : prev.clientHandler()) : handler;
            return new Registration<>(version, codec, server, client);
        });
        return this;
    }

    // SI: what the stand-in PacketDistributor encodes and dispatches with.
    public static Registration<?> lookup(ResourceLocation id) {
        return REGISTRATIONS.get(id);
    }
}
