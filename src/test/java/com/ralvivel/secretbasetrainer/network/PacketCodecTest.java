/*
 * Checks packet stream codecs at the byte level. Each packet is encoded into an unpooled buffer
 * and decoded back, then compared for equality, and every written byte must be consumed. One test
 * patches the encoded format byte to an unknown ordinal and expects singles. Another shows the
 * music file codec carries exactly 10 MiB and throws on data cut short by one byte.
 */
package com.ralvivel.secretbasetrainer.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class PacketCodecTest {

    private static final UUID ID = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

    // Neighbouring fields of one type get different values, so a swapped pair shows up.
    private static BattleConfigPacket battleConfig(BattleFormat format) {
        return new BattleConfigPacket(300, ID, format,
                true, false, true, false, true, "custom", 50, "hard", 15, true, 4, false,
                "Name", "skin.png", 70, true, false, true, List.of(1, 3), false, List.of(2),
                true, false, true, List.of("A", "B"), List.of("a", "b"), "track.ogg", "link",
                List.of("x", "y"), "locked", true, 12, false, -1);
    }

    private static <T> T roundTrip(StreamCodec<ByteBuf, T> codec, T value) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, value);
        T decoded = codec.decode(buf);
        // Catches a decoder that reads fewer bytes than the encoder wrote.
        assertEquals(0, buf.readableBytes(), "decode must consume exactly what encode wrote");
        return decoded;
    }

    @Test
    void battleConfigRoundTrips() {
        BattleConfigPacket packet = battleConfig(BattleFormat.GEN_9_DOUBLES);
        assertEquals(packet, roundTrip(BattleConfigPacket.STREAM_CODEC, packet));
    }

    @Test
    void unknownBattleFormatOrdinalFallsBackToSingles() {
        ByteBuf buf = Unpooled.buffer();
        BattleConfigPacket.STREAM_CODEC.encode(buf, battleConfig(BattleFormat.GEN_9_DOUBLES));
        // The one-byte ordinal follows the VarInt id and the UUID string.
        ByteBuf prefix = Unpooled.buffer();
        ByteBufCodecs.VAR_INT.encode(prefix, 300);
        ByteBufCodecs.STRING_UTF8.encode(prefix, ID.toString());
        // VarInt 300 takes 2 bytes, and the 36-character UUID string takes a 1-byte length plus 36
        // bytes. The format byte therefore sits at offset 39. getByte and setByte leave the reader
        // index untouched.
        assertEquals(BattleFormat.GEN_9_DOUBLES.ordinal(), buf.getByte(prefix.readableBytes()));
        // 99 is no ordinal of the enum, so the decoder falls back to GEN_9_SINGLES, and every
        // other field must still match.
        buf.setByte(prefix.readableBytes(), 99);

        assertEquals(battleConfig(BattleFormat.GEN_9_SINGLES), BattleConfigPacket.STREAM_CODEC.decode(buf));
    }

    @Test
    void dialogueConfigRoundTripsNestedLists() {
        // Nests entries, their options, and one empty options list, so that list lengths and
        // nesting both round-trip.
        DialogueConfigPacket packet = new DialogueConfigPacket(7, true, List.of(
                new DialogueConfigPacket.DialogueEntryData("Hello", List.of(
                        new DialogueConfigPacket.DialogueOptionData("Fight", "/say hi", true, 0),
                        new DialogueConfigPacket.DialogueOptionData("Skip", "", false, -1)), true),
                new DialogueConfigPacket.DialogueEntryData("Bye", List.of(), false)),
                false, true, 2, false, 3);
        assertEquals(packet, roundTrip(DialogueConfigPacket.STREAM_CODEC, packet));
    }

    @Test
    void musicFileCarriesTenMebibytesAndRejectsTruncatedData() {
        // Exactly 10 MiB (10,485,760 bytes) must pass, so that size is allowed. Setting the last
        // byte to 42 checks that the tail survives.
        byte[] data = new byte[10 * 1024 * 1024];
        data[data.length - 1] = 42;
        MusicFilePacket decoded = roundTrip(MusicFilePacket.STREAM_CODEC, new MusicFilePacket(ID, "song.ogg", data));
        assertEquals(ID, decoded.battleId());
        assertEquals("song.ogg", decoded.fileName());
        assertArrayEquals(data, decoded.fileData());

        ByteBuf truncated = Unpooled.buffer();
        MusicFilePacket.STREAM_CODEC.encode(truncated, new MusicFilePacket(ID, "song.ogg", new byte[16]));
        // Drops the last of the 16 data bytes. Decoding must fail with IllegalArgumentException,
        // not read past the end.
        truncated.writerIndex(truncated.writerIndex() - 1);
        assertThrows(IllegalArgumentException.class, () -> MusicFilePacket.STREAM_CODEC.decode(truncated));
    }
}
