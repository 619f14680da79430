// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

// An image held in memory, decoded from PNG (or any format javax.imageio reads).
public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) {
            throw new IOException("Could not load image: not a supported image format");
        }
        return new NativeImage(decoded);
    }

    /**
     * Frees nothing here; Minecraft's close releases the image's native memory.
     */
    @Override
    public void close() {
    }
}
