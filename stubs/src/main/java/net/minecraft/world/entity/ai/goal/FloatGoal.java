// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

// Keeps a mob at the surface of a liquid; the stand-in world has no liquids, so it never starts.
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        // Unlike Minecraft, navigation is not told it may float, and no tick makes the mob jump.
        setFlags(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return mob.isInWater();
    }
}
