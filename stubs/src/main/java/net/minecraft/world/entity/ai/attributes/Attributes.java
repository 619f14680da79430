// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0.0);
    public static final Holder<Attribute> ARMOR = register("armor", 0.0);

    private Attributes() {
    }

    private static Holder<Attribute> register(String name, double defaultValue) {
        // Holders here are direct and unregistered, unlike Minecraft's registry-backed references,
        // and only five attributes exist.
        return Holder.direct(new Attribute("attribute.name.generic." + name, defaultValue));
    }
}
