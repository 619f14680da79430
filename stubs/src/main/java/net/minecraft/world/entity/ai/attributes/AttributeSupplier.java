// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;

public class AttributeSupplier {
    private static final Map<EntityType<?>, AttributeSupplier> BY_TYPE = new ConcurrentHashMap<>();
    private final Map<Attribute, Double> values;

    private AttributeSupplier(Map<Attribute, Double> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    // SI: the default attributes of an entity type, as collected from EntityAttributeCreationEvent.
    public static void register(EntityType<?> type, AttributeSupplier supplier) {
        BY_TYPE.put(type, supplier);
    }

    public static AttributeSupplier forType(EntityType<?> type) {
        return type == null ? null : BY_TYPE.get(type);
    }

    // The supplied base value, or the attribute's own default when the supplier lacks it.
    public double getValue(Holder<Attribute> attribute) {
        // Minecraft throws for an attribute the supplier lacks instead of falling back.
        return values.getOrDefault(attribute.value(), attribute.value().getDefaultValue());
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            values.put(attribute.value(), value);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }
    }
}
