/*
 * Holds package-private codecs that the packet records build on, each a hand-written StreamCodec
 * over a plain ByteBuf. Every decode reads exactly what the matching encode wrote and leaves the
 * buffer at the next field. This lets the codecs be chained field after field inside a record's
 * codec.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Codecs shared by the packet records: UUIDs as their string form, lists as a VarInt count then
 * the elements, byte arrays as a VarInt length then the bytes.
 */
final class PacketCodecs {

    private PacketCodecs() {
    }

    // Malformed text makes UUID.fromString throw, which fails the whole decode.
    static final StreamCodec<ByteBuf, UUID> UUID_STRING = new StreamCodec<>() {
        @Override
        public UUID decode(ByteBuf buf) {
            // A UUID's string form is 36 characters, so it costs 37 bytes on the wire, counting
            // the one-byte length prefix.
            return UUID.fromString(ByteBufCodecs.STRING_UTF8.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, UUID value) {
            ByteBufCodecs.STRING_UTF8.encode(buf, value.toString());
        }
    };

    // No size cap of its own: a music file may be up to 10 MiB. A length that is negative or
    // larger than the bytes left fails the decode before anything is allocated.
    static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = new StreamCodec<>() {
        @Override
        public byte[] decode(ByteBuf buf) {
            int length = ByteBufCodecs.VAR_INT.decode(buf);
            // For example, a length of 5 with only 3 readable bytes throws here, before anything
            // is allocated or read.
            if (length < 0 || length > buf.readableBytes()) {
                throw new IllegalArgumentException("Bad byte array length: " + length);
            }
            byte[] bytes = new byte[length];
            // readBytes fills the whole array and advances the reader index by its length, leaving
            // the buffer at the next field.
            buf.readBytes(bytes);
            return bytes;
        }

        @Override
        public void encode(ByteBuf buf, byte[] value) {
            ByteBufCodecs.VAR_INT.encode(buf, value.length);
            // The full array is written right after its length; a null array fails on value.length
            // before anything is written.
            buf.writeBytes(value);
        }
    };

    // Decodes into a mutable ArrayList; a count of zero or below gives an empty one.
    static <T> StreamCodec<ByteBuf, List<T>> list(StreamCodec<? super ByteBuf, T> element) {
        return new StreamCodec<>() {
            @Override
            public List<T> decode(ByteBuf buf) {
                int size = ByteBufCodecs.VAR_INT.decode(buf);
                // Not pre-sized from the count, so a large claimed count allocates only as
                // elements are actually decoded. A buffer that runs short fails on the first
                // missing element.
                List<T> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(element.decode(buf));
                }
                return list;
            }

            @Override
            public void encode(ByteBuf buf, List<T> value) {
                // The size goes first so decode knows how many elements follow. A list of three
                // strings is written as the count 3 followed by the three strings.
                ByteBufCodecs.VAR_INT.encode(buf, value.size());
                for (T item : value) {
                    element.encode(buf, item);
                }
            }
        };
    }
}
