// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

// Draws nothing; subclasses answer their texture.
public abstract class EntityRenderer<T extends Entity> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }

    /**
     * Only the entity's shouldShowName is asked; Minecraft's renderer also requires a custom name.
     */
    protected boolean shouldShowName(T entity) {
        return entity.shouldShowName();
    }
}
