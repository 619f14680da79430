// Stand-in for the host's (Minecraft) interface; see README, "stubs/".
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();
}
