// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
    }

    // SI: whether it was built with slim (Alex) arms.
    public boolean isSlim() {
        return slim;
    }
}
