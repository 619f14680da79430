/*
 * Keeps a shared, thread-safe queue of players waiting to fight a battle clone together and pairs
 * two players who pick the same clone. The entry point toggleQueue first prunes stale entries. It
 * then either takes the player out of the queue, matches them with a partner already waiting on
 * that clone, or queues them. A queue entry records the clone by UUID and dimension, not by
 * object, so it is looked up again on each check. Entries are dropped when the player is gone,
 * after the wait limit, or when the clone can no longer host a co-op battle.
 */
package com.ralvivel.secretbasetrainer.battle;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class CloneCoopMatchmaking {
    /**
     * Wait limit per queue entry, in milliseconds; joinTime older than this is expired by
     * cleanupStaleEntries.
     */
    private static final long MAX_WAIT_TIME_MS = 15000L;
    /**
     * Keyed by player UUID, so each player holds at most one entry; queueing for another clone
     * replaces the old one.
     */
    private static final Map<UUID, QueueEntry> WAITING_PLAYERS = new ConcurrentHashMap<>();

    private CloneCoopMatchmaking() {
    }

    public static int getQueueTimeoutSeconds() {
        // Converts the millisecond limit to whole seconds for chat messages: 15000 / 1000 gives
        // 15; the max keeps it at least 1 if the limit is ever set below a second.
        return Math.max(1, (int) (MAX_WAIT_TIME_MS / 1000L));
    }

    public static ToggleResult toggleQueue(ServerPlayer player, BattleCloneEntity clone) {
        // Pruning first keeps expired or unavailable entries from being treated as current or
        // matched below.
        cleanupStaleEntries(player.server);

        QueueEntry currentEntry = WAITING_PLAYERS.get(player.getUUID());
        // Toggling the same clone again means leaving; both the clone UUID and its dimension must
        // match.
        if (currentEntry != null && currentEntry.matchesClone(clone)) {
            WAITING_PLAYERS.remove(player.getUUID());
            return ToggleResult.leftQueue();
        }

        // Drops any entry for a different clone, so a player switching clones waits only on the
        // new one.
        WAITING_PLAYERS.remove(player.getUUID());

        ServerPlayer partner = findMatchingPartner(player, clone);
        if (partner != null) {
            // On a match neither player stays queued: the caller was already removed and the
            // partner is removed here, so the result carries the partner and nothing is left in
            // the map.
            WAITING_PLAYERS.remove(partner.getUUID());
            return ToggleResult.matched(partner);
        }

        // No partner found, so this player waits with the current time as joinTime.
        WAITING_PLAYERS.put(player.getUUID(), QueueEntry.from(player, clone));
        return ToggleResult.queued();
    }

    public static boolean isQueuedForClone(ServerPlayer player, BattleCloneEntity clone) {
        if (player == null || clone == null) {
            return false;
        }
        final QueueEntry entry = WAITING_PLAYERS.get(player.getUUID());
        return entry != null && entry.matchesClone(clone);
    }

    public static boolean leaveQueue(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // True only if an entry existed; a second call for the same player returns false.
        return WAITING_PLAYERS.remove(player.getUUID()) != null;
    }

    public static void cleanupStaleEntries(MinecraftServer server) {
        if (server == null) {
            return;
        }

        final long now = System.currentTimeMillis();
        // ConcurrentHashMap iterators are weakly consistent, so removing through the iterator
        // while other calls change the map does not throw.
        final Iterator<Map.Entry<UUID, QueueEntry>> iterator = WAITING_PLAYERS.entrySet().iterator();

        while (iterator.hasNext()) {
            final Map.Entry<UUID, QueueEntry> mapEntry = iterator.next();
            final QueueEntry entry = mapEntry.getValue();
            final ServerPlayer player = server.getPlayerList().getPlayer(entry.playerId);
            // Offline, removed or dead players are dropped silently; there is no one to message.
            if (player == null || player.isRemoved() || !player.isAlive()) {
                iterator.remove();
                continue;
            }

            // Strictly greater than: an entry exactly 15000 ms old survives this pass.
            if (now - entry.joinTime > MAX_WAIT_TIME_MS) {
                player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.timeout",
                        getQueueTimeoutSeconds()).withStyle(ChatFormatting.RED));
                iterator.remove();
                continue;
            }

            // Checked last, so a player who both timed out and lost the clone gets only the
            // timeout message.
            if (!entry.isCloneAvailable(server)) {
                player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.unavailable"));
                iterator.remove();
            }
        }
    }

    private static ServerPlayer findMatchingPartner(ServerPlayer player, BattleCloneEntity clone) {
        // Returns the first eligible entry in map iteration order, which is not the order players
        // joined.
        for (QueueEntry entry : WAITING_PLAYERS.values()) {
            if (entry.playerId.equals(player.getUUID()) || !entry.matchesClone(clone)) {
                continue;
            }

            final ServerPlayer partner = player.server.getPlayerList().getPlayer(entry.playerId);
            if (partner == null || partner.isRemoved() || !partner.isAlive()) {
                // Removing while looping over values is allowed by ConcurrentHashMap; unlike
                // cleanupStaleEntries, these entries are dropped without a message.
                WAITING_PLAYERS.remove(entry.playerId);
                continue;
            }

            if (!entry.isCloneAvailable(player.server)) {
                WAITING_PLAYERS.remove(entry.playerId);
                continue;
            }

            return partner;
        }

        return null;
    }

    public enum QueueState {
        QUEUED,
        LEFT_QUEUE,
        MATCHED
    }

    /**
     * partner is null except for MATCHED.
     */
    public record ToggleResult(QueueState state, ServerPlayer partner) {
        public static ToggleResult queued() {
            return new ToggleResult(QueueState.QUEUED, null);
        }

        public static ToggleResult leftQueue() {
            return new ToggleResult(QueueState.LEFT_QUEUE, null);
        }

        public static ToggleResult matched(ServerPlayer partner) {
            return new ToggleResult(QueueState.MATCHED, partner);
        }
    }

    private static final class QueueEntry {
        private final UUID playerId;
        private final UUID cloneUuid;
        private final ResourceKey<Level> cloneDimension;
        private final long joinTime;

        private QueueEntry(UUID playerId, UUID cloneUuid, ResourceKey<Level> cloneDimension, long joinTime) {
            this.playerId = playerId;
            this.cloneUuid = cloneUuid;
            this.cloneDimension = cloneDimension;
            this.joinTime = joinTime;
        }

        private static QueueEntry from(ServerPlayer player, BattleCloneEntity clone) {
            return new QueueEntry(player.getUUID(), clone.getUUID(), clone.level().dimension(), System.currentTimeMillis());
        }

        private boolean matchesClone(BattleCloneEntity clone) {
            // A clone with the same UUID in a different dimension does not match.
            return clone != null
                    && cloneUuid.equals(clone.getUUID())
                    && cloneDimension.equals(clone.level().dimension());
        }

        private boolean isCloneAvailable(MinecraftServer server) {
            // Returns false if that dimension isn't loaded or the entity isn't loaded there, so an
            // unloaded clone ends the wait.
            final ServerLevel level = server.getLevel(cloneDimension);
            if (level == null) {
                return false;
            }

            final Entity entity = level.getEntity(cloneUuid);
            if (!(entity instanceof BattleCloneEntity clone)) {
                return false;
            }

            // Available only while the clone is configured, has co-op enabled and is not already
            // in a battle.
            return clone.isConfigured() && clone.isCoopBattleEnabled() && !clone.hasActiveBattle();
        }
    }
}
