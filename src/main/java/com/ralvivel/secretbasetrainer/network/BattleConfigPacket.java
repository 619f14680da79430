/*
 * Carries the complete battle setup of one clone entity across the network as a single payload,
 * naming the entity twice: by its numeric network id and by its UUID. A hand-written codec writes
 * every component in a fixed order, sending each list as a VarInt count followed by its elements,
 * and decode reads them back in exactly that order. Adding, removing or reordering a field means
 * changing the record, encode, decode and the constructor call together; otherwise every later
 * field is read from the wrong bytes.
 */
package com.ralvivel.secretbasetrainer.network;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The component order fixes the order of constructor arguments in decode, but not the wire order;
 * the wire order is set only by the sequence of calls in encode and decode.
 */
public record BattleConfigPacket(
        int entityId,
        UUID entityUuid,
        BattleFormat battleFormat,
        boolean levelLimitEnabled,
        boolean noBagItems,
        boolean noHeldItems,
        boolean monotype,
        boolean noLegendary,
        String battleFormatCustom,
        int levelLimit,
        String aiDifficulty,
        int battleCooldownMinutes,
        boolean teamSizeEnabled,
        int teamSizeLimit,
        boolean requireRewards,
        String customName,
        String selectedSkin,
        int forcedBattleLevel,
        boolean noTera,
        boolean noDynamax,
        boolean teraSlotRestrictionEnabled,
        List<Integer> allowedTeraSlots,
        boolean dynamaxSlotRestrictionEnabled,
        List<Integer> allowedDynamaxSlots,
        boolean infiniteRewards,
        boolean randomSavedTeamsOnChallenge,
        boolean coopBattleEnabled,
        List<String> savedTeamPoolNames,
        List<String> savedTeamPoolEncoded,
        String battleMusic,
        String linkId,
        List<String> requiredDefeatLinkIds,
        String requiredDefeatsLockedMessage,
        boolean lineOfSightBattleEnabled,
        int lineOfSightBattleRange,
        boolean randomWalkingEnabled,
        int randomWalkingRadius
) implements CustomPacketPayload {

    /**
     * Identifies this payload type on the channel; type() returns it.
     */
    public static final Type<BattleConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon_secret_base_trainer", "battle_config"));

    // Unknown ordinals fall back to singles
    private static final StreamCodec<ByteBuf, BattleFormat> BATTLE_FORMAT_CODEC = new StreamCodec<>() {
        @Override
        public BattleFormat decode(ByteBuf buf) {
            // The ordinal depends on the declaration order of BattleFormat on both ends. For
            // example, an ordinal of -1, or one equal to values().length, decodes as GEN_9_SINGLES
            // instead of throwing.
            int ordinal = ByteBufCodecs.VAR_INT.decode(buf);
            BattleFormat[] values = BattleFormat.values();
            return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : BattleFormat.GEN_9_SINGLES;
        }
        @Override
        public void encode(ByteBuf buf, BattleFormat value) {
            // Sends only the ordinal; a null format throws NullPointerException here.
            ByteBufCodecs.VAR_INT.encode(buf, value.ordinal());
        }
    };

    /**
     * Works on a plain ByteBuf, since every field is a primitive, a string, UUID text or a list of
     * these.
     */
    public static final StreamCodec<ByteBuf, BattleConfigPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BattleConfigPacket decode(ByteBuf buf) {
            int entityId = ByteBufCodecs.VAR_INT.decode(buf);
            // The UUID travels as its text form. UUID.fromString throws IllegalArgumentException
            // if the text is not a valid UUID, which fails the whole decode.
            UUID entityUuid = UUID.fromString(ByteBufCodecs.STRING_UTF8.decode(buf));
            BattleFormat battleFormat = BATTLE_FORMAT_CODEC.decode(buf);
            boolean levelLimitEnabled = ByteBufCodecs.BOOL.decode(buf);
            boolean noBagItems = ByteBufCodecs.BOOL.decode(buf);
            boolean noHeldItems = ByteBufCodecs.BOOL.decode(buf);
            boolean monotype = ByteBufCodecs.BOOL.decode(buf);
            boolean noLegendary = ByteBufCodecs.BOOL.decode(buf);
            // Strings are length-prefixed UTF-8, so an empty string round-trips as empty, not as
            // null.
            String battleFormatCustom = ByteBufCodecs.STRING_UTF8.decode(buf);
            int levelLimit = ByteBufCodecs.VAR_INT.decode(buf);
            String aiDifficulty = ByteBufCodecs.STRING_UTF8.decode(buf);
            // Read into a local named cooldown; it fills the battleCooldownMinutes component.
            int cooldown = ByteBufCodecs.VAR_INT.decode(buf);
            boolean teamSizeEnabled = ByteBufCodecs.BOOL.decode(buf);
            int teamSizeLimit = ByteBufCodecs.VAR_INT.decode(buf);
            boolean requireRewards = ByteBufCodecs.BOOL.decode(buf);
            String customName = ByteBufCodecs.STRING_UTF8.decode(buf);
            String selectedSkin = ByteBufCodecs.STRING_UTF8.decode(buf);
            int forcedBattleLevel = ByteBufCodecs.VAR_INT.decode(buf);
            boolean noTera = ByteBufCodecs.BOOL.decode(buf);
            boolean noDynamax = ByteBufCodecs.BOOL.decode(buf);
            boolean teraSlotRestrictionEnabled = ByteBufCodecs.BOOL.decode(buf);
            // Each list is a count followed by that many entries. A count of zero, or a negative
            // count, leaves the loop unrun and yields an empty list. Decoded lists are new
            // ArrayLists and so are mutable.
            int teraSlotSize = ByteBufCodecs.VAR_INT.decode(buf);
            List<Integer> allowedTeraSlots = new ArrayList<>();
            for (int i = 0; i < teraSlotSize; i++) {
                allowedTeraSlots.add(ByteBufCodecs.VAR_INT.decode(buf));
            }
            boolean dynamaxSlotRestrictionEnabled = ByteBufCodecs.BOOL.decode(buf);
            int dynamaxSlotSize = ByteBufCodecs.VAR_INT.decode(buf);
            List<Integer> allowedDynamaxSlots = new ArrayList<>();
            for (int i = 0; i < dynamaxSlotSize; i++) {
                allowedDynamaxSlots.add(ByteBufCodecs.VAR_INT.decode(buf));
            }
            boolean infiniteRewards = ByteBufCodecs.BOOL.decode(buf);
            boolean randomSavedTeamsOnChallenge = ByteBufCodecs.BOOL.decode(buf);
            boolean coopBattleEnabled = ByteBufCodecs.BOOL.decode(buf);
            // Pool names and encoded teams are sent as two separate lists, each with its own
            // count; neither encode nor decode checks that the two sizes match.
            int poolNameSize = ByteBufCodecs.VAR_INT.decode(buf);
            List<String> savedTeamPoolNames = new ArrayList<>();
            for (int i = 0; i < poolNameSize; i++) {
                savedTeamPoolNames.add(ByteBufCodecs.STRING_UTF8.decode(buf));
            }
            int poolEncodedSize = ByteBufCodecs.VAR_INT.decode(buf);
            List<String> savedTeamPoolEncoded = new ArrayList<>();
            for (int i = 0; i < poolEncodedSize; i++) {
                savedTeamPoolEncoded.add(ByteBufCodecs.STRING_UTF8.decode(buf));
            }
            String battleMusic = ByteBufCodecs.STRING_UTF8.decode(buf);
            String linkId = ByteBufCodecs.STRING_UTF8.decode(buf);
            // The required defeat link ids follow the same layout; for example, a count of 2 is
            // followed by exactly two strings.
            int requiredDefeatSize = ByteBufCodecs.VAR_INT.decode(buf);
            List<String> requiredDefeatLinkIds = new ArrayList<>();
            for (int i = 0; i < requiredDefeatSize; i++) {
                requiredDefeatLinkIds.add(ByteBufCodecs.STRING_UTF8.decode(buf));
            }
            String requiredDefeatsLockedMessage = ByteBufCodecs.STRING_UTF8.decode(buf);
            boolean lineOfSightBattleEnabled = ByteBufCodecs.BOOL.decode(buf);
            int lineOfSightBattleRange = ByteBufCodecs.VAR_INT.decode(buf);
            boolean randomWalkingEnabled = ByteBufCodecs.BOOL.decode(buf);
            int randomWalkingRadius = ByteBufCodecs.VAR_INT.decode(buf);

            // Arguments follow record component order, which matches the read order, with the
            // local cooldown filling battleCooldownMinutes. Two arguments of the same type swapped
            // here would still compile and would silently mix fields.
            return new BattleConfigPacket(entityId, entityUuid, battleFormat,
                    levelLimitEnabled, noBagItems, noHeldItems, monotype,
                    noLegendary, battleFormatCustom, levelLimit, aiDifficulty, cooldown, teamSizeEnabled, teamSizeLimit, requireRewards, customName, selectedSkin, forcedBattleLevel, noTera, noDynamax, teraSlotRestrictionEnabled, allowedTeraSlots, dynamaxSlotRestrictionEnabled, allowedDynamaxSlots, infiniteRewards, randomSavedTeamsOnChallenge, coopBattleEnabled, savedTeamPoolNames, savedTeamPoolEncoded, battleMusic, linkId, requiredDefeatLinkIds, requiredDefeatsLockedMessage, lineOfSightBattleEnabled, lineOfSightBattleRange, randomWalkingEnabled, randomWalkingRadius);
        }

        @Override
        public void encode(ByteBuf buf, BattleConfigPacket pkt) {
            // Mirrors decode step by step, so any change here needs the same change at the
            // matching read.
            ByteBufCodecs.VAR_INT.encode(buf, pkt.entityId());
            // Written as text to match UUID.fromString on the read side.
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.entityUuid().toString());
            BATTLE_FORMAT_CODEC.encode(buf, pkt.battleFormat());
            ByteBufCodecs.BOOL.encode(buf, pkt.levelLimitEnabled());
            ByteBufCodecs.BOOL.encode(buf, pkt.noBagItems());
            ByteBufCodecs.BOOL.encode(buf, pkt.noHeldItems());
            ByteBufCodecs.BOOL.encode(buf, pkt.monotype());
            ByteBufCodecs.BOOL.encode(buf, pkt.noLegendary());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.battleFormatCustom());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.levelLimit());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.aiDifficulty());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.battleCooldownMinutes());
            ByteBufCodecs.BOOL.encode(buf, pkt.teamSizeEnabled());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.teamSizeLimit());
            ByteBufCodecs.BOOL.encode(buf, pkt.requireRewards());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.customName());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.selectedSkin());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.forcedBattleLevel());
            ByteBufCodecs.BOOL.encode(buf, pkt.noTera());
            ByteBufCodecs.BOOL.encode(buf, pkt.noDynamax());
            ByteBufCodecs.BOOL.encode(buf, pkt.teraSlotRestrictionEnabled());
            // The count comes first so decode knows how many VarInts follow. A null list throws
            // NullPointerException on size(), and a null element throws when it is unboxed for
            // VAR_INT.
            ByteBufCodecs.VAR_INT.encode(buf, pkt.allowedTeraSlots().size());
            for (Integer slot : pkt.allowedTeraSlots()) {
                ByteBufCodecs.VAR_INT.encode(buf, slot);
            }
            ByteBufCodecs.BOOL.encode(buf, pkt.dynamaxSlotRestrictionEnabled());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.allowedDynamaxSlots().size());
            for (Integer slot : pkt.allowedDynamaxSlots()) {
                ByteBufCodecs.VAR_INT.encode(buf, slot);
            }
            ByteBufCodecs.BOOL.encode(buf, pkt.infiniteRewards());
            ByteBufCodecs.BOOL.encode(buf, pkt.randomSavedTeamsOnChallenge());
            ByteBufCodecs.BOOL.encode(buf, pkt.coopBattleEnabled());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.savedTeamPoolNames().size());
            for (String name : pkt.savedTeamPoolNames()) {
                ByteBufCodecs.STRING_UTF8.encode(buf, name);
            }
            ByteBufCodecs.VAR_INT.encode(buf, pkt.savedTeamPoolEncoded().size());
            for (String encodedTeam : pkt.savedTeamPoolEncoded()) {
                ByteBufCodecs.STRING_UTF8.encode(buf, encodedTeam);
            }
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.battleMusic());
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.linkId());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.requiredDefeatLinkIds().size());
            for (String requiredId : pkt.requiredDefeatLinkIds()) {
                ByteBufCodecs.STRING_UTF8.encode(buf, requiredId);
            }
            ByteBufCodecs.STRING_UTF8.encode(buf, pkt.requiredDefeatsLockedMessage());
            // These are the last four fields; anything appended must go after them in both encode
            // and decode.
            ByteBufCodecs.BOOL.encode(buf, pkt.lineOfSightBattleEnabled());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.lineOfSightBattleRange());
            ByteBufCodecs.BOOL.encode(buf, pkt.randomWalkingEnabled());
            ByteBufCodecs.VAR_INT.encode(buf, pkt.randomWalkingRadius());
        }
    };

    /**
     * Returns the shared TYPE so the payload system can match this payload to its registration.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
