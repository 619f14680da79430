// Stand-in for the host's (NeoForge) class; see README, "stubs/".
package net.neoforged.neoforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<?>, AttributeSupplier> attributes = new LinkedHashMap<>();

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        // Throws only for a repeat within this event; NeoForge throws when vanilla already
        // supplies attributes for that type.
        if (attributes.putIfAbsent(entity, map) != null) {
            throw new IllegalStateException("Duplicate attribute registration for " + entity);
        }
    }

    public Map<EntityType<?>, AttributeSupplier> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
