// Stand-in for the host's (Minecraft's) codec constants; see README, "stubs/".
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buf) {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
                byte b = buf.readByte();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
            }
        }

        @Override
        public void encode(ByteBuf buf, Integer value) {
            int v = value;
            while ((v & ~0x7F) != 0) {
                buf.writeByte((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            buf.writeByte(v);
        }
    };

    StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        private static final int MAX_CHARS = 32767;

        @Override
        public String decode(ByteBuf buf) {
            int length = VAR_INT.decode(buf);
            // Length failures throw IllegalArgumentException here, and a short buffer fails inside
            // readBytes, where Minecraft throws netty's DecoderException.
            if (length < 0 || length > MAX_CHARS * 3) throw new IllegalArgumentException("String too long: " + length);
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            String value = new String(bytes, StandardCharsets.UTF_8);
            if (value.length() > MAX_CHARS) throw new IllegalArgumentException("String too long: " + value.length());
            return value;
        }

        @Override
        public void encode(ByteBuf buf, String value) {
            // Minecraft throws netty's EncoderException for this.
            if (value.length() > MAX_CHARS) throw new IllegalArgumentException("String too long: " + value.length());
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    };

    StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buf) {
            return buf.readBoolean();
        }

        @Override
        public void encode(ByteBuf buf, Boolean value) {
            buf.writeBoolean(value);
        }
    };
}
