// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

// Plays nothing; keeps the instances that are playing until stopped.
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (!playing.contains(sound)) {
            playing.add(sound);
        }
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    // SI: what is playing, oldest first.
    public List<SoundInstance> getPlaying() {
        return List.copyOf(playing);
    }
}
