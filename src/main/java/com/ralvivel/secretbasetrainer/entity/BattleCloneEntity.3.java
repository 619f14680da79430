package com.ralvivel.secretbasetrainer.entity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.ralvivel.secretbasetrainer.battle.CloneCoopMatchmaking;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueEntry;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueOption;
import com.ralvivel.secretbasetrainer.network.CloseDialoguePacket;
import com.ralvivel.secretbasetrainer.network.OpenDialoguePacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;
import com.ralvivel.secretbasetrainer.progression.CloneLinkProgressSavedData;
import com.ralvivel.secretbasetrainer.progression.CloneLinkUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class BattleCloneEntity extends Entity {
    private static final EntityDataAccessor<String> BATTLE_FORMAT = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    
    private List<Pokemon> clonedTeam = new ArrayList<>(); 
    private TrainerNPC trainer;
    private boolean startBattleAfterDialogue = false;
    private boolean victoryDialogueOnWin = false;
    /**
     * 1-based dialogue line where victory dialogue begins; converted to a 0-based index wherever
     * it is used.
     */
    private int victoryDialogueStartLine = 1;
    private boolean lineOfSightVictoryDialogueOnWin = false;
    private int lineOfSightVictoryDialogueStartLine = 1;
    private String requiredDefeatsLockedMessage = "";
    private final List<CloneDialogueEntry> dialogueEntries = new ArrayList<>();
    private final List<CloneDialogueEntry> lineOfSightDialogueEntries = new ArrayList<>();
    /**
     * Per-player conversation state keyed by UUID; all of these entries are removed together by
     * clearActiveDialogueState.
     */
    private final Map<UUID, Integer> activeDialogueSteps = new HashMap<>();
    private final Set<UUID> activeLineOfSightDialoguePlayers = new HashSet<>();
    private final Set<UUID> forceBattleAfterDialoguePlayers = new HashSet<>();
    private final Set<UUID> suppressConfiguredBattleAfterDialoguePlayers = new HashSet<>();
    private final Map<UUID, Integer> excludedDialogueStepPlayers = new HashMap<>();
    private final Set<UUID> ignoreOncePerPlayerDialoguePlayers = new HashSet<>();
    /**
     * Seen keys for once-per-player entries, one set per player, kept across conversations.
     */
    private final Map<UUID, Set<String>> oncePerPlayerDialogueSeenKeys = new HashMap<>();
    private final Map<UUID, Integer> pendingVictoryDialogueTicks = new HashMap<>();
    private final Map<UUID, Boolean> pendingVictoryDialogueLineOfSight = new HashMap<>();

    private void handleCoopInteraction(ServerPlayer player) {
        if (player == null) return;

        // A player already queued skips the eligibility check, so toggling always lets them leave
        // the queue.
        boolean alreadyQueued = CloneCoopMatchmaking.isQueuedForClone(player, this);
        if (!alreadyQueued && !canQueueForCoop(player, true)) {
            return;
        }

        CloneCoopMatchmaking.ToggleResult queueResult = CloneCoopMatchmaking.toggleQueue(player, this);

        if (queueResult.state() == CloneCoopMatchmaking.QueueState.LEFT_QUEUE) {
            player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.left_queue"));
            return;
        }

        if (queueResult.state() == CloneCoopMatchmaking.QueueState.QUEUED) {
            player.sendSystemMessage(
                    Component.translatable(
                            "message.cobblemon-secret-base-trainer.coop.waiting",
                            CloneCoopMatchmaking.getQueueTimeoutSeconds()
                    ).withStyle(ChatFormatting.GREEN)
            );
            return;
        }

        // A matched result with no partner is reported as still waiting.
        ServerPlayer partner = queueResult.partner();
        if (partner == null) {
            player.sendSystemMessage(
                    Component.translatable(
                            "message.cobblemon-secret-base-trainer.coop.waiting",
                            CloneCoopMatchmaking.getQueueTimeoutSeconds()
                    ).withStyle(ChatFormatting.GREEN)
            );
            return;
        }

        // The partner is checked again at match time, since their state may have changed while
        // queued.
        if (!canQueueForCoop(partner, false)) {
            player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.partner_unavailable"));
            return;
        }

        startCoopBattle(player, partner);
    }

    /**
     * Normal talk skips the line reserved for victory dialogue.
     */
    private void startInteractionDialogueForPlayer(ServerPlayer player) {
        startDialogueForPlayer(
                player,
                false,
                false,
                false,
                false,
                0,
                getPostWinExcludedStep(false)
        );
    }

    /**
     * Returns the 0-based index of the victory start line so normal dialogue skips it, or -1 when
     * victory dialogue is off or the line is out of range. Example: victoryDialogueStartLine 3
     * with 5 entries excludes index 2; with 2 entries nothing is excluded.
     */
    private int getPostWinExcludedStep(boolean useLineOfSightDialogue) {
        List<CloneDialogueEntry> activeEntries = useLineOfSightDialogue ? lineOfSightDialogueEntries : dialogueEntries;
        if (activeEntries.isEmpty()) {
            return -1;
        }

        boolean enabled = useLineOfSightDialogue ? lineOfSightVictoryDialogueOnWin : victoryDialogueOnWin;
        if (!enabled) {
            return -1;
        }

        int candidate = useLineOfSightDialogue
                ? lineOfSightVictoryDialogueStartLine - 1
                : victoryDialogueStartLine - 1;
        return candidate >= 0 && candidate < activeEntries.size() ? candidate : -1;
    }

    private void startDialogueForPlayer(ServerPlayer player) {
        startDialogueForPlayer(player, false, false, false, false, 0, -1);
    }

    private void startDialogueForPlayer(ServerPlayer player, boolean forceBattleAfterDialogue, boolean useLineOfSightDialogue) {
        startDialogueForPlayer(player, forceBattleAfterDialogue, useLineOfSightDialogue, false, false, 0, -1);
    }

    private void startDialogueForPlayer(ServerPlayer player, boolean forceBattleAfterDialogue, boolean useLineOfSightDialogue,
            boolean ignoreOncePerPlayer) {
        startDialogueForPlayer(player, forceBattleAfterDialogue, useLineOfSightDialogue, ignoreOncePerPlayer, false, 0, -1);
    }

    private void startDialogueForPlayer(ServerPlayer player, boolean forceBattleAfterDialogue, boolean useLineOfSightDialogue,
            boolean ignoreOncePerPlayer, boolean suppressConfiguredBattleAfterDialogue, int desiredStartStep, int excludedStepIndex) {
        List<CloneDialogueEntry> activeEntries = useLineOfSightDialogue ? lineOfSightDialogueEntries : dialogueEntries;
        if (activeEntries.isEmpty()) return;
        UUID playerId = player.getUUID();
        // Every per-player flag is set or removed on each start, so nothing carries over from an
        // earlier conversation with this clone.
        if (forceBattleAfterDialogue) {
            forceBattleAfterDialoguePlayers.add(playerId);
        } else {
            forceBattleAfterDialoguePlayers.remove(playerId);
        }
        if (suppressConfiguredBattleAfterDialogue) {
            suppressConfiguredBattleAfterDialoguePlayers.add(playerId);
        } else {
            suppressConfiguredBattleAfterDialoguePlayers.remove(playerId);
        }
        int sanitizedExcludedStep = -1;
        if (excludedStepIndex >= 0 && excludedStepIndex < activeEntries.size()) {
            sanitizedExcludedStep = excludedStepIndex;
            excludedDialogueStepPlayers.put(playerId, sanitizedExcludedStep);
        } else {
            excludedDialogueStepPlayers.remove(playerId);
        }
        if (useLineOfSightDialogue) {
            activeLineOfSightDialoguePlayers.add(playerId);
        } else {
            activeLineOfSightDialoguePlayers.remove(playerId);
        }
        if (ignoreOncePerPlayer) {
            ignoreOncePerPlayerDialoguePlayers.add(playerId);
        } else {
            ignoreOncePerPlayerDialoguePlayers.remove(playerId);
        }
        int firstStep = findNextEligibleDialogueStep(playerId, activeEntries, Math.max(0, desiredStartStep),
                useLineOfSightDialogue, ignoreOncePerPlayer, sanitizedExcludedStep);
        if (firstStep < 0) {
            // Read before clearing, since clearActiveDialogueState removes the suppress flag.
            // Warnings stay off here because no dialogue was shown.
            boolean suppressStartBattle = suppressConfiguredBattleAfterDialoguePlayers.contains(playerId);
            clearActiveDialogueState(playerId);
            if (!suppressStartBattle && (startBattleAfterDialogue || forceBattleAfterDialogue)) {
                startConfiguredBattle(player, false, useLineOfSightDialogue);
            }
            return;
        }

        activeDialogueSteps.put(playerId, firstStep);
        sendDialogueStep(player, firstStep, activeEntries, useLineOfSightDialogue, ignoreOncePerPlayer);
    }

    /**
     * Test runs ignore once-per-player limits and record nothing as seen, so they can be repeated.
     */
    public void startDialogueForTest(ServerPlayer player) {
        startDialogueForTest(player, false);
    }

    public void startDialogueForTest(ServerPlayer player, boolean useLineOfSightDialogue) {
        List<CloneDialogueEntry> activeEntries = useLineOfSightDialogue ? lineOfSightDialogueEntries : dialogueEntries;
        if (activeEntries.isEmpty()) {
            player.sendSystemMessage(Component.literal("No dialogue lines configured for this clone."));
            return;
        }

        startDialogueForPlayer(player, false, useLineOfSightDialogue, true);
    }

    /**
     * Prefers line-of-sight victory dialogue and falls back to interact dialogue when it is
     * unavailable. Returns true only if a dialogue step was actually opened.
     */
    private boolean startVictoryDialogueForPlayer(ServerPlayer player, boolean preferredLineOfSightDialogue) {
        if (player == null) return false;

        if (preferredLineOfSightDialogue && lineOfSightVictoryDialogueOnWin && !lineOfSightDialogueEntries.isEmpty()) {
            int maxStartStep = lineOfSightDialogueEntries.size() - 1;
            // The 1-based start line is clamped into range rather than rejected: start line 0
            // gives index 0, start line 10 with 4 entries gives index 3.
            int startStep = Math.max(0, Math.min(maxStartStep, lineOfSightVictoryDialogueStartLine - 1));
            // Victory dialogue repeats once-per-player lines and never starts the configured
            // battle when it ends.
            startDialogueForPlayer(player, false, true, true, true, startStep, -1);
            return activeDialogueSteps.containsKey(player.getUUID());
        }

        if (victoryDialogueOnWin && !dialogueEntries.isEmpty()) {
            int maxStartStep = dialogueEntries.size() - 1;
            int startStep = Math.max(0, Math.min(maxStartStep, victoryDialogueStartLine - 1));
            startDialogueForPlayer(player, false, false, true, true, startStep, -1);
            return activeDialogueSteps.containsKey(player.getUUID());
        }

        return false;
    }

    private void scheduleVictoryDialogueForPlayer(ServerPlayer player, boolean useLineOfSightDialogue) {
        if (player == null) return;

        // The stored flag records whether line-of-sight dialogue is actually usable, not just
        // requested. Scheduling again for the same player restarts the countdown.
        boolean canUseLineOfSight = useLineOfSightDialogue
                && lineOfSightVictoryDialogueOnWin
                && !lineOfSightDialogueEntries.isEmpty();
        boolean canUseInteract = victoryDialogueOnWin && !dialogueEntries.isEmpty();
        if (!canUseLineOfSight && !canUseInteract) return;

        UUID playerId = player.getUUID();
        // Victory dialogue opens after a short delay in ticks
        pendingVictoryDialogueTicks.put(playerId, 20);
        pendingVictoryDialogueLineOfSight.put(playerId, canUseLineOfSight);
    }

    /**
     * The count is decremented before testing, so a value of 20 fires on the 20th tick call.
     */
    private void tickPendingVictoryDialogueQueue(ServerLevel serverLevel) {
        if (pendingVictoryDialogueTicks.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Integer>> iterator = pendingVictoryDialogueTicks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            int ticksRemaining = entry.getValue() - 1;
            if (ticksRemaining > 0) {
                entry.setValue(ticksRemaining);
                continue;
            }

            UUID playerId = entry.getKey();
            // The entry leaves the queue before the dialogue starts, whether or not the player is
            // still online.
            iterator.remove();

            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(playerId);
            // A player who left before the delay ran out loses the pending victory dialogue.
            if (player == null || player.isRemoved()) {
                pendingVictoryDialogueLineOfSight.remove(playerId);
                continue;
            }

            boolean useLineOfSightDialogue = pendingVictoryDialogueLineOfSight.getOrDefault(playerId, false);
            pendingVictoryDialogueLineOfSight.remove(playerId);
            startVictoryDialogueForPlayer(player, useLineOfSightDialogue);
        }
    }

    private void sendDialogueStep(ServerPlayer player, int stepIndex, List<CloneDialogueEntry> activeEntries,
            boolean useLineOfSightDialogue, boolean ignoreOncePerPlayer) {
        if (stepIndex < 0 || stepIndex >= activeEntries.size()) {
            return;
        }
        CloneDialogueEntry entry = activeEntries.get(stepIndex);
        if (entry == null) {
            return;
        }
        // The entry counts as seen as soon as it is sent, not when answered, so closing the screen
        // still uses up a once-per-player line. Victory and test dialogue pass ignoreOncePerPlayer
        // and never mark anything.
        if (!ignoreOncePerPlayer && entry.oncePerPlayer()) {
            markDialogueEntrySeen(player.getUUID(), entry, useLineOfSightDialogue);
        }
        List<String> options = new ArrayList<>();
        List<String> optionPokemonSpeciesIds = new ArrayList<>();
        for (CloneDialogueOption option : entry.options()) {
            // Options with null or blank text are not sent. Text and species id are added together
            // so both lists stay the same length.
            if (option == null || option.text() == null || option.text().isBlank()) continue;
            options.add(option.text());
            optionPokemonSpeciesIds.add(resolvePokemonPreviewSpeciesId(option.command()));
        }
        NetworkHelper.sendToClient(player, new OpenDialoguePacket(
                this.getId(),
                getBattleName(),
                stepIndex,
                activeEntries.size(),
                entry.text(),
                options,
                optionPokemonSpeciesIds
        ));
    }

    public void handleDialogueChoice(ServerPlayer player, int stepIndex, int optionIndex) {
        UUID playerId = player.getUUID();
        Integer activeStep = activeDialogueSteps.get(playerId);
        // A choice for any step other than the one last sent to this player is dropped.
        if (activeStep == null || activeStep != stepIndex) {
            return;
        }
        boolean useLineOfSightDialogue = activeLineOfSightDialoguePlayers.contains(playerId);
        boolean ignoreOncePerPlayer = ignoreOncePerPlayerDialoguePlayers.contains(playerId);
        List<CloneDialogueEntry> activeEntries = useLineOfSightDialogue ? lineOfSightDialogueEntries : dialogueEntries;
        if (stepIndex < 0 || stepIndex >= activeEntries.size()) {
            clearActiveDialogueState(playerId);
            closeDialogueScreen(player);
            return;
        }
        boolean forceBattleAfterDialogue = forceBattleAfterDialoguePlayers.contains(playerId);

        CloneDialogueEntry entry = activeEntries.get(stepIndex);
        boolean startBattleFromAnswer = false;
        int forcedNextStep = -1;
        boolean endDialogueFromAnswer = false;
        if (optionIndex >= 0 && optionIndex < entry.options().size()) {
            CloneDialogueOption option = entry.options().get(optionIndex);
            if (option != null && option.command() != null && !option.command().isBlank()) {
                // The option's command runs before any battle, end or jump decision is acted on.
                executeDialogueCommand(player, option.command());
            }
            if (option != null && option.startBattleOnSelect()) {
                startBattleFromAnswer = true;
            }
            if (option != null) {
                // jumpToLine is 1-based: 0 ends the dialogue, a positive value jumps (jumpToLine 3
                // goes to index 2), and a negative value falls through to the next line. A jump
                // past the last line or onto ineligible lines ends up in finishDialogue.
                if (option.jumpToLine() == 0) {
                    endDialogueFromAnswer = true;
                } else if (option.jumpToLine() > 0) {
                    forcedNextStep = option.jumpToLine() - 1;
                }
            }
        }

        // A battle chosen from an answer ignores the suppress flag, so it still starts during
        // victory dialogue.
        if (startBattleFromAnswer) {
            clearActiveDialogueState(playerId);
            closeDialogueScreen(player);
            startConfiguredBattle(player, true, useLineOfSightDialogue);
            return;
        }

        if (endDialogueFromAnswer) {
            finishDialogue(player, playerId, forceBattleAfterDialogue);
            return;
        }

        int requestedNextStep = forcedNextStep >= 0 ? forcedNextStep : stepIndex + 1;
        int excludedStep = excludedDialogueStepPlayers.getOrDefault(playerId, -1);
        int nextStep = findNextEligibleDialogueStep(playerId, activeEntries, requestedNextStep, useLineOfSightDialogue,
                ignoreOncePerPlayer, excludedStep);
        if (nextStep >= 0) {
            activeDialogueSteps.put(playerId, nextStep);
            sendDialogueStep(player, nextStep, activeEntries, useLineOfSightDialogue, ignoreOncePerPlayer);
            return;
        }

        finishDialogue(player, playerId, forceBattleAfterDialogue);
    }

    private void finishDialogue(ServerPlayer player, UUID playerId, boolean forceBattleAfterDialogue) {
        // Both flags are read before clearActiveDialogueState wipes them.
        boolean useLineOfSightDialogue = activeLineOfSightDialoguePlayers.contains(playerId);
        boolean suppressStartBattle = suppressConfiguredBattleAfterDialoguePlayers.contains(playerId);
        clearActiveDialogueState(playerId);
        closeDialogueScreen(player);
        if (!suppressStartBattle && (startBattleAfterDialogue || forceBattleAfterDialogue)) {
            startConfiguredBattle(player, true, useLineOfSightDialogue);
        }
    }

    private void closeDialogueScreen(ServerPlayer player) {
        if (player == null) {
            return;
        }

        NetworkHelper.sendToClient(player, new CloseDialoguePacket(this.getId()));
    }

    /**
     * Only conversation state is cleared; seen keys and pending victory dialogue are kept.
     */
    private void clearActiveDialogueState(UUID playerId) {
        activeDialogueSteps.remove(playerId);
        activeLineOfSightDialoguePlayers.remove(playerId);
        forceBattleAfterDialoguePlayers.remove(playerId);
        suppressConfiguredBattleAfterDialoguePlayers.remove(playerId);
        excludedDialogueStepPlayers.remove(playerId);
        ignoreOncePerPlayerDialoguePlayers.remove(playerId);
    }

    /**
     * Returns false without starting a battle when no format is set or there is no trainer or
     * team; messages are sent only when sendWarnings is true.
     */
    private boolean startConfiguredBattle(ServerPlayer player, boolean sendWarnings, boolean useLineOfSightContext) {
        String format = this.entityData.get(BATTLE_FORMAT);
        if (format == null || format.isBlank()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("This Battle Clone has no battle format selected."));
            }
            return false;
        }

        if (trainer == null || clonedTeam.isEmpty()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("Battle Clone has no team!"));
            }
            return false;
        }

        return startBattle(player, format, useLineOfSightContext);
    }

    /**
     * True when the clone requires no defeats or the player has defeated every required link id.
     * The missing ids are reported only when sendMessage is true.
     */
    public boolean canPlayerStartLinkedBattle(ServerPlayer player, boolean sendMessage) {
        if (player == null) {
            return false;
        }

        List<String> requiredIds = getRequiredDefeatLinkIds();
        if (requiredIds.isEmpty()) {
            return true;
        }

        CloneLinkProgressSavedData progress = CloneLinkProgressSavedData.get(player.server);
        List<String> missingIds = progress.getMissingRequiredIds(player.getUUID(), requiredIds);
        if (missingIds.isEmpty()) {
            return true;
        }

        if (sendMessage) {
            sendMissingRequiredDefeatsMessage(player, missingIds);
        }
        return false;
    }

    private void sendMissingRequiredDefeatsMessage(ServerPlayer player, List<String> missingIds) {
        if (player == null || missingIds == null || missingIds.isEmpty()) {
            return;
        }

        String customMessage = CloneLinkUtils.applyLockMessageTemplate(
                requiredDefeatsLockedMessage,
                getBattleName(),
                missingIds
        );
        // A blank result from the lock message template falls back to the translated message
        // listing the missing ids.
        if (!customMessage.isBlank()) {
            player.sendSystemMessage(Component.literal(customMessage));
            return;
        }

        player.sendSystemMessage(
                Component.translatable(
                        "message.cobblemon-secret-base-trainer.required_defeats_locked",
                        CloneLinkUtils.formatIdList(missingIds)
                ).withStyle(ChatFormatting.YELLOW)
        );
    }

    /**
     * Returns the first index from startIndex that is not excluded, not null and either not
     * once-per-player or not yet seen by this player, or -1 when none remains. A negative
     * startIndex is treated as 0.
     */
    private int findNextEligibleDialogueStep(UUID playerId, List<CloneDialogueEntry> activeEntries, int startIndex,
            boolean useLineOfSightDialogue, boolean ignoreOncePerPlayer, int excludedStepIndex) {
        int index = Math.max(0, startIndex);
        for (int i = index; i < activeEntries.size(); i++) {
            if (i == excludedStepIndex) {
                continue;
            }
            CloneDialogueEntry entry = activeEntries.get(i);
            if (entry == null) {
                continue;
            }
            if (ignoreOncePerPlayer || !entry.oncePerPlayer() || !hasPlayerSeenDialogueEntry(playerId, entry, useLineOfSightDialogue)) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasPlayerSeenDialogueEntry(UUID playerId, CloneDialogueEntry entry, boolean useLineOfSightDialogue) {
        Set<String> seenKeys = oncePerPlayerDialogueSeenKeys.get(playerId);
        if (seenKeys == null || seenKeys.isEmpty()) {
            return false;
        }
        return seenKeys.contains(getDialogueEntryKey(entry, useLineOfSightDialogue));
    }

    private void markDialogueEntrySeen(UUID playerId, CloneDialogueEntry entry, boolean useLineOfSightDialogue) {
        if (playerId == null || entry == null) {
            return;
        }
        oncePerPlayerDialogueSeenKeys
                .computeIfAbsent(playerId, key -> new HashSet<>())
                .add(getDialogueEntryKey(entry, useLineOfSightDialogue));
    }

    // Builds a key from the entry's text and options, joined by control-character separators
    private String getDialogueEntryKey(CloneDialogueEntry entry, boolean useLineOfSightDialogue) {
        StringBuilder builder = new StringBuilder(useLineOfSightDialogue ? "los|" : "interact|");
        builder.append(entry.text() == null ? "" : entry.text());
        for (CloneDialogueOption option : entry.options()) {
            builder.append('\u001f');
            if (option != null) {
                builder.append(option.text() == null ? "" : option.text());
                builder.append('\u001e');
                builder.append(option.command() == null ? "" : option.command());
                builder.append('\u001d');
                builder.append(option.startBattleOnSelect() ? "1" : "0");
                builder.append('\u001c');
                builder.append(option.jumpToLine());
            }
        }
        return builder.toString();
    }

    /**
     * Drops seen keys that no longer match any once-per-player entry, and removes players whose
     * set ends up empty.
     */
    private void pruneOncePerPlayerDialogueSeenKeys() {
        Set<String> validKeys = new HashSet<>();
        for (CloneDialogueEntry entry : dialogueEntries) {
            if (entry != null && entry.oncePerPlayer()) {
                validKeys.add(getDialogueEntryKey(entry, false));
            }
        }
        for (CloneDialogueEntry entry : lineOfSightDialogueEntries) {
            if (entry != null && entry.oncePerPlayer()) {
                validKeys.add(getDialogueEntryKey(entry, true));
            }
        }

        // With no once-per-player entries left, every stored key is stale.
        if (validKeys.isEmpty()) {
            oncePerPlayerDialogueSeenKeys.clear();
            return;
        }

        oncePerPlayerDialogueSeenKeys.entrySet().removeIf(entry -> {
            entry.getValue().retainAll(validKeys);
            return entry.getValue().isEmpty();
        });
    }

}
