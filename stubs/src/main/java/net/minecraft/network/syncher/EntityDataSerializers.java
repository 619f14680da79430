// Stand-in for the host's (Minecraft's) class; see README, "stubs/".
package net.minecraft.network.syncher;


import java.util.Optional;
import java.util.UUID;

public class EntityDataSerializers {
    /**
     * These carry no stream codec, so values never reach a buffer, unlike Minecraft's serializers.
     */
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = new EntityDataSerializer<>() { };
}
