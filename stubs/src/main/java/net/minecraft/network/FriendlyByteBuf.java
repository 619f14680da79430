// Stand-in for the host's (Minecraft's) buffer: a netty heap buffer; see README, "stubs/".
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(UnpooledByteBufAllocator.DEFAULT, Math.max(256, source.readableBytes()), Integer.MAX_VALUE);
        // Copies the bytes; Minecraft's buffer wraps the source instead.
        writeBytes(source, source.readerIndex(), source.readableBytes());
    }
}
