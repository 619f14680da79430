// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// A straight-line walk: each tick the mob moves speed * MOVEMENT_SPEED blocks toward the target
// and faces it; the walk is done once within 0.5 blocks.
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 target;
    private double speedModifier;
    private boolean canFloat;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        // Always true here; Minecraft returns false when it finds no path to the point.
        return true;
    }

    public boolean isDone() {
        return target == null;
    }

    public void stop() {
        target = null;
    }

    public void setCanFloat(boolean canFloat) {
        // Has no effect on the walk here, unlike Minecraft, where it lets paths cross water.
        this.canFloat = canFloat;
    }

    public void tick() {
        if (target == null) {
            return;
        }
        Vec3 toTarget = target.subtract(mob.position());
        double distance = Math.sqrt(toTarget.lengthSqr());
        if (distance < 0.5) {
            target = null;
            return;
        }
        double step = Math.min(distance, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        Vec3 move = toTarget.normalize();
        mob.setPos(mob.getX() + move.x * step, mob.getY() + move.y * step, mob.getZ() + move.z * step);
        if (move.x != 0.0 || move.z != 0.0) {
            float yaw = (float) Math.toDegrees(Math.atan2(move.z, move.x)) - 90.0F;
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
        }
        if (distance - step < 0.5) {
            target = null;
        }
    }
}
