// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

// Turns the mob's head toward the wanted point (yaw only).
public class LookControl {
    protected final Mob mob;
    private Vec3 wanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(double x, double y, double z) {
        this.wanted = new Vec3(x, y, z);
    }

    public void tick() {
        if (wanted == null) {
            return;
        }
        double dx = wanted.x - mob.getX();
        double dz = wanted.z - mob.getZ();
        if (dx * dx + dz * dz > 1.0E-7) {
            // Snaps in one tick, where Minecraft turns the head by a capped step each tick.
            mob.setYHeadRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        }
        wanted = null;
    }
}
