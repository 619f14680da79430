// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Holds no sound source, volume or pitch, unlike Minecraft's.
 */
public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final boolean looping;

    public SimpleSoundInstance(ResourceLocation location, boolean looping) {
        this.location = location;
        this.looping = looping;
    }

    public static SimpleSoundInstance forMusic(SoundEvent event) {
        return new SimpleSoundInstance(event.getLocation(), false);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "SimpleSoundInstance[" + location + "]";
    }
}
