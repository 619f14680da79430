// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;
    private boolean unsaved;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    public void setUnsaved(boolean unsaved) {
        // The flag is only stored; nothing here reads it or writes the chunk.
        this.unsaved = unsaved;
    }
}
