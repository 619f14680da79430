/*
 * Carries one clone's edited dialogue set: the entity id, which set it targets, the lines with
 * their nested answer options, and the victory flags and start lines for both sets. A private
 * entry codec handles one line and its options. The outer codec wraps it with a count prefix and
 * appends the trailing settings. Nothing on the wire separates fields apart from string lengths
 * and counts, so every decode step must mirror its encode step exactly.
 */
package com.ralvivel.secretbasetrainer.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * One edited dialogue set. lineOfSightDialogue picks which set the entries replace; the victory
 * settings of both sets travel every time. startBattleAfterDialogue applies only to the interact
 * set.
 */
public record DialogueConfigPacket(
        int entityId,
        boolean lineOfSightDialogue,
        List<DialogueEntryData> entries,
        boolean startBattleAfterDialogue,
        boolean victoryDialogueOnWin,
        int victoryDialogueStartLine,
        boolean lineOfSightVictoryDialogueOnWin,
        int lineOfSightVictoryDialogueStartLine
) implements CustomPacketPayload {

    public static final Type<DialogueConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "dialogue_config"));

    /**
     * One dialogue line and its answer options, in CloneDialogueEntry's order.
     */
    public record DialogueEntryData(String text, List<DialogueOptionData> options, boolean oncePerPlayer) {
    }

    /**
     * One answer option, in CloneDialogueOption's order. jumpToLine is 1-based; 0 ends the dialogue.
     */
    public record DialogueOptionData(String text, String command, boolean startBattleOnSelect, int jumpToLine) {
    }

    // Each entry is its text, a VarInt option count, the options, then its once-per-player flag.
    private static final StreamCodec<ByteBuf, DialogueEntryData> ENTRY_CODEC = new StreamCodec<>() {
        // Reads one line's fields in the same sequence that encode below writes them.
        @Override
        public DialogueEntryData decode(ByteBuf buf) {
            String text = ByteBufCodecs.STRING_UTF8.decode(buf);
            // A count of zero or below makes the loop run no times, which yields a line with no
            // options.
            int optionCount = ByteBufCodecs.VAR_INT.decode(buf);
            // A new mutable list is built for each decoded entry, so no two entries share an
            // options list.
            List<DialogueOptionData> options = new ArrayList<>();
            for (int i = 0; i < optionCount; i++) {
                String optionText = ByteBufCodecs.STRING_UTF8.decode(buf);
                String command = ByteBufCodecs.STRING_UTF8.decode(buf);
                boolean startBattleOnSelect = ByteBufCodecs.BOOL.decode(buf);
                // Passed through as read; no range check on jumpToLine is made here, so a value
                // past the last line arrives unchanged.
                int jumpToLine = ByteBufCodecs.VAR_INT.decode(buf);
                options.add(new DialogueOptionData(optionText, command, startBattleOnSelect, jumpToLine));
            }
            // The flag follows the options, so it can only be read after every option has been
            // consumed.
            boolean oncePerPlayer = ByteBufCodecs.BOOL.decode(buf);
            return new DialogueEntryData(text, options, oncePerPlayer);
        }

        @Override
        public void encode(ByteBuf buf, DialogueEntryData entry) {
            ByteBufCodecs.STRING_UTF8.encode(buf, entry.text());
            // Written before the options so decode knows how many to read. For example, two
            // options give the count 2, then two groups of text, command, bool and VarInt, then
            // the flag.
            ByteBufCodecs.VAR_INT.encode(buf, entry.options().size());
            for (DialogueOptionData option : entry.options()) {
                ByteBufCodecs.STRING_UTF8.encode(buf, option.text());
                ByteBufCodecs.STRING_UTF8.encode(buf, option.command());
                ByteBufCodecs.BOOL.encode(buf, option.startBattleOnSelect());
                ByteBufCodecs.VAR_INT.encode(buf, option.jumpToLine());
            }
            ByteBufCodecs.BOOL.encode(buf, entry.oncePerPlayer());
        }
    };

    /**
     * Wire order: entity id, set selector, entry count, the entries, then the five settings.
     * encode below writes the fields in the same order.
     */
    public static final StreamCodec<ByteBuf, DialogueConfigPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DialogueConfigPacket decode(ByteBuf buf) {
            int entityId = ByteBufCodecs.VAR_INT.decode(buf);
            boolean lineOfSightDialogue = ByteBufCodecs.BOOL.decode(buf);
            // Each entry is read through ENTRY_CODEC. With entryCount 0 the list stays empty and
            // the trailing settings follow at once.
            int entryCount = ByteBufCodecs.VAR_INT.decode(buf);
            List<DialogueEntryData> entries = new ArrayList<>();
            for (int i = 0; i < entryCount; i++) {
                entries.add(ENTRY_CODEC.decode(buf));
            }
            // These five settings always come after the entries, whichever set lineOfSightDialogue
            // selects.
            boolean startBattleAfterDialogue = ByteBufCodecs.BOOL.decode(buf);
            boolean victoryDialogueOnWin = ByteBufCodecs.BOOL.decode(buf);
            // Start lines travel as plain VarInts, and no bound is checked on them here.
            int victoryDialogueStartLine = ByteBufCodecs.VAR_INT.decode(buf);
            boolean lineOfSightVictoryDialogueOnWin = ByteBufCodecs.BOOL.decode(buf);
            int lineOfSightVictoryDialogueStartLine = ByteBufCodecs.VAR_INT.decode(buf);
            return new DialogueConfigPacket(entityId, lineOfSightDialogue, entries, startBattleAfterDialogue,
                    victoryDialogueOnWin, victoryDialogueStartLine,
                    lineOfSightVictoryDialogueOnWin, lineOfSightVictoryDialogueStartLine);
        }

        @Override
        public void encode(ByteBuf buf, DialogueConfigPacket pkt) {
            ByteBufCodecs.VAR_INT.encode(buf, pkt.entityId());
            ByteBufCodecs.BOOL.encode(buf, pkt.lineOfSightDialogue());
            // This size prefix is the count that decode reads before it loops over ENTRY_CODEC.
            ByteBufCodecs.VAR_INT.encode(buf, pkt.entries().size());
            for (DialogueEntryData entry : pkt.entries()) {
                ENTRY_CODEC.encode(buf, entry);
            }
            ByteBufCodecs.BOOL.encode(buf, pkt.startBattleAfterDialogue());
            ByteBufCodecs.BOOL.encode(buf, pkt.victoryDialogueOnWin());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.victoryDialogueStartLine());
            ByteBufCodecs.BOOL.encode(buf, pkt.lineOfSightVictoryDialogueOnWin());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.lineOfSightVictoryDialogueStartLine());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
