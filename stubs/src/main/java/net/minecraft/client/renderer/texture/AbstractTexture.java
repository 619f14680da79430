// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private boolean closed;

    @Override
    public void close() {
        closed = true;
    }
}
