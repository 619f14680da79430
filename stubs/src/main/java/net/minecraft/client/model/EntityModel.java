// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
