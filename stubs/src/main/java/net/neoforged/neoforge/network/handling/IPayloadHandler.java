// Stand-in for the host's (NeoForge) class; see README, "stubs/".
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
