// Stand-in for the host's (Minecraft's) class; see README, "stubs/".
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
