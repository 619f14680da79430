package com.ralvivel.secretbasetrainer.entity;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.battle.CloneCoopMatchmaking;
import com.ralvivel.secretbasetrainer.network.CloseCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class BattleCloneEntity extends Entity {

    private List<Pokemon> clonedTeam = new ArrayList<>();
    private Map<UUID, Long> battleCooldowns = new HashMap<>(); // Player UUID -> Cooldown end time
    private int battleCooldownMinutes = 0; // Cooldown in minutes (0 = disabled)
    private TrainerNPC trainer; // RCT TrainerNPC
    private String rewardWinCommand = "";
    private String rewardLossCommand = "";
    private boolean rewardWinCommandOnePerPlayer = false;
    private final Set<UUID> rewardWinCommandAwardedPlayers = new HashSet<>();
    private UUID currentBattleId = null;
    private final List<List<String>> savedTeamPoolJson = new ArrayList<>();
    private static final Set<String> GIVE_POKEMON_COMMANDS = Set.of("givepokemon", "pokegive");
    private static final Set<String> GIVE_POKEMON_OTHER_COMMANDS = Set.of("givepokemonother", "pokegiveother");

    private String resolvePokemonPreviewSpeciesId(String rawCommand) {
        String speciesToken = parseGivePokemonSpeciesToken(rawCommand);
        if (speciesToken.isBlank()) {
            return "";
        }

        Species species = resolveSpeciesForPreview(speciesToken);
        return species == null ? "" : species.getResourceIdentifier().toString();
    }

    private String parseGivePokemonSpeciesToken(String rawCommand) {
        if (rawCommand == null || rawCommand.isBlank()) {
            return "";
        }

        String command = rawCommand.trim();
        if (command.startsWith("/")) {
            command = command.substring(1).trim();
        }

        // Support commands prefixed by player context in brackets, e.g. [Steve] givepokemon ...
        if (command.startsWith("[")) {
            int contextEnd = command.indexOf(']');
            if (contextEnd > 0 && contextEnd + 1 < command.length()) {
                command = command.substring(contextEnd + 1).trim();
            }
        }

        if (command.isBlank()) {
            return "";
        }

        String[] tokens = command.split("\\s+");
        if (tokens.length < 2) {
            return "";
        }

        String commandName = tokens[0].toLowerCase(Locale.ROOT);
        int propertiesStartIndex;
        if (GIVE_POKEMON_COMMANDS.contains(commandName)) {
            propertiesStartIndex = 1;
        } else if (GIVE_POKEMON_OTHER_COMMANDS.contains(commandName)) {
            propertiesStartIndex = 2;
        } else {
            return "";
        }

        if (tokens.length <= propertiesStartIndex) {
            return "";
        }

        String speciesToken = parseSpeciesPropertyValue(tokens, propertiesStartIndex);
        if (speciesToken.isBlank()) {
            speciesToken = stripWrappingQuotes(tokens[propertiesStartIndex]);
        }
        speciesToken = speciesToken.replaceAll("[,;]+$", "").trim();
        if (speciesToken.isBlank()) {
            return "";
        }

        String lowered = speciesToken.toLowerCase(Locale.ROOT);
        if (lowered.equals("random") || lowered.startsWith("random")) {
            return "";
        }

        // Skip unresolved placeholder tokens, e.g. {var}, %player%, etc.
        if (lowered.contains("{") || lowered.contains("}") || lowered.contains("%")) {
            return "";
        }

        return speciesToken;
    }

    private String parseSpeciesPropertyValue(String[] tokens, int startIndex) {
        for (int i = Math.max(0, startIndex); i < tokens.length; i++) {
            String token = stripWrappingQuotes(tokens[i]);
            if (token.isBlank()) {
                continue;
            }

            String[] fragments = token.split(",");
            for (String fragment : fragments) {
                String cleaned = stripWrappingQuotes(fragment).trim();
                int eqIndex = cleaned.indexOf('=');
                if (eqIndex <= 0 || eqIndex >= cleaned.length() - 1) {
                    continue;
                }

                String key = cleaned.substring(0, eqIndex).trim().toLowerCase(Locale.ROOT);
                if (!"species".equals(key)) {
                    continue;
                }

                String value = stripWrappingQuotes(cleaned.substring(eqIndex + 1)).trim();
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        return "";
    }

    private String stripWrappingQuotes(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }

        String cleaned = token.trim();
        if (cleaned.length() >= 2
                && ((cleaned.startsWith("\"") && cleaned.endsWith("\""))
                || (cleaned.startsWith("'") && cleaned.endsWith("'")))) {
            return cleaned.substring(1, cleaned.length() - 1).trim();
        }
        return cleaned;
    }

    private Species resolveSpeciesForPreview(String rawToken) {
        if (rawToken == null || rawToken.isBlank()) {
            return null;
        }

        String token = rawToken.toLowerCase(Locale.ROOT).trim();
        Species byIdentifier = tryResolveSpeciesByIdentifier(token);
        if (byIdentifier != null) {
            return byIdentifier;
        }

        String pathPart = token.contains(":") ? token.substring(token.indexOf(':') + 1) : token;
        if (pathPart.isBlank()) {
            return null;
        }

        String[] candidates = new String[] {
            pathPart,
            pathPart.replace(' ', '_'),
            pathPart.replace(" ", ""),
            pathPart.replace("-", ""),
            pathPart.replace("_", "")
        };

        for (String candidate : candidates) {
            if (!isValidSpeciesPath(candidate)) {
                continue;
            }
            Species species = tryResolveSpeciesByName(candidate);
            if (species != null) {
                return species;
            }
        }

        return null;
    }

    private Species tryResolveSpeciesByIdentifier(String token) {
        if (token == null || token.isBlank() || !token.contains(":")) {
            return null;
        }
        try {
            ResourceLocation identifier = ResourceLocation.parse(token);
            return PokemonSpecies.INSTANCE.getByIdentifier(identifier);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private Species tryResolveSpeciesByName(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        try {
            return PokemonSpecies.INSTANCE.getByName(token);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private boolean isValidSpeciesPath(String token) {
        return token != null && token.matches("[a-z0-9/._-]+");
    }

    private void executeDialogueCommand(ServerPlayer player, String rawCommand) {
        if (rawCommand == null || rawCommand.isBlank() || player.server == null) {
            return;
        }

        String command = rawCommand.trim();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        command = command.replace("%player%", player.getGameProfile().getName());
        command = command.replace("%clone%", getBattleName());
        if (command.isBlank()) {
            return;
        }

        try {
            CommandSourceStack source = player.server.createCommandSourceStack()
                .withEntity(player)
                .withPosition(player.position())
                .withPermission(4)
                .withSuppressedOutput();
            player.server.getCommands().performPrefixedCommand(source, command);
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to execute dialogue command '{}' for {}",
                new Object[] { command, player.getGameProfile().getName(), e });
        }
    }

    private void executeRewardWinCommand(ServerPlayer winner) {
        if (winner == null || rewardWinCommand == null || rewardWinCommand.isBlank()) {
            return;
        }
        if (!rewardWinCommandOnePerPlayer) {
            executeDialogueCommand(winner, rewardWinCommand);
            return;
        }

        UUID winnerId = winner.getUUID();
        if (winnerId == null || rewardWinCommandAwardedPlayers.contains(winnerId)) {
            return;
        }

        executeDialogueCommand(winner, rewardWinCommand);
        rewardWinCommandAwardedPlayers.add(winnerId);
    }

    private void executeRewardLossCommand(ServerPlayer loser) {
        if (loser == null || rewardLossCommand == null || rewardLossCommand.isBlank()) {
            return;
        }
        executeDialogueCommand(loser, rewardLossCommand);
    }

    public boolean startBattle(ServerPlayer challenger, String formatName) {
        return startBattle(challenger, formatName, false, false);
    }

    public boolean startBattleIgnoringLinkRequirements(ServerPlayer challenger, String formatName) {
        return startBattle(challenger, formatName, false, true);
    }

    public void openBattleChallengeScreen(ServerPlayer player) {
        if (player == null) {
            return;
        }
        NetworkHelper.sendToClient(player,
                new OpenCloneBattleScreenPacket(getId(), getBattleName(), getBattleFormat() == null ? "" : getBattleFormat(),
                        CloneCoopMatchmaking.isQueuedForClone(player, this)));
    }

    public void closeBattleChallengeScreen(ServerPlayer player) {
        if (player == null) {
            return;
        }
        NetworkHelper.sendToClient(player, new CloseCloneBattleScreenPacket(getId()));
    }

    public boolean startConfiguredBattleFromChallenge(ServerPlayer player) {
        return startConfiguredBattle(player, true, false);
    }

    public boolean startOwnerBattleFromConfig(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        String format = getBattleFormat();
        if (!isConfigured() || format == null || format.isBlank()) {
            player.sendSystemMessage(Component.literal("§eFirst select Single Battle, Double Battle, or Triple Battle!"));
            return false;
        }

        if (isCoopBattleEnabled()) {
            queueOrStartCoopBattle(player);
            return true;
        }

        return startBattleIgnoringLinkRequirements(player, format);
    }

    public boolean canQueueForCoop(ServerPlayer player, boolean sendWarnings) {
        if (player == null) {
            return false;
        }

        if (!isCoopBattleEnabled()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.disabled"));
            }
            return false;
        }

        UUID ownerUUID = getOwnerUUID();
        boolean ownerChallenging = ownerUUID != null && ownerUUID.equals(player.getUUID());
        if (!ownerChallenging && !canPlayerStartLinkedBattle(player, sendWarnings)) {
            return false;
        }

        if (isRandomSavedTeamsOnChallenge() && savedTeamPoolJson.isEmpty() && !ownerChallenging) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("§cNo saved teams are synced for this clone yet."));
            }
            return false;
        }

        if (isLineOfSightBattleEnabled()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.translatable("message.cobblemon-secret-base-trainer.coop.line_of_sight_disabled"));
            }
            return false;
        }

        if (trainer == null || clonedTeam.isEmpty()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("Battle Clone has no Pokemon!"));
            }
            return false;
        }

        if (clonedTeam.size() < 2) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("§cThis Battle Clone needs at least 2 Pokémon for co-op battles!"));
            }
            return false;
        }

        if (!ensureCloneBattleAvailable(player, sendWarnings)) {
            return false;
        }

        if (!validatePlayerBattleState(player, sendWarnings)) {
            return false;
        }

        if (!validateRewardsAvailable(player, sendWarnings)) {
            return false;
        }

        List<Pokemon> validTeam = collectValidBattleTeam(player);
        return validateChallengerRestrictions(player, validTeam, 1, "Co-op Double Battle", sendWarnings);
    }

    public boolean startCoopBattle(ServerPlayer playerOne, ServerPlayer playerTwo) {
        if (playerOne == null || playerTwo == null || playerOne == playerTwo || playerOne.getUUID().equals(playerTwo.getUUID())) {
            return false;
        }

        if (!isCoopBattleEnabled()) {
            Component message = Component.translatable("message.cobblemon-secret-base-trainer.coop.disabled");
            playerOne.sendSystemMessage(message);
            playerTwo.sendSystemMessage(message);
            return false;
        }

        if (isLineOfSightBattleEnabled()) {
            Component message = Component.translatable("message.cobblemon-secret-base-trainer.coop.line_of_sight_disabled");
            playerOne.sendSystemMessage(message);
            playerTwo.sendSystemMessage(message);
            return false;
        }

        UUID ownerUUID = getOwnerUUID();
        boolean ownerChallenging = ownerUUID != null
                && (ownerUUID.equals(playerOne.getUUID()) || ownerUUID.equals(playerTwo.getUUID()));

        if (!prepareCloneForBattleStart(playerOne, ownerChallenging, false, true)) {
            return false;
        }

        if (!validatePlayerBattleState(playerOne, true)) {
            return false;
        }
        if (!validatePlayerBattleState(playerTwo, true)) {
            return false;
        }
        if (!validateRewardsAvailable(playerOne, true)) {
            return false;
        }

        List<Pokemon> playerOneTeam = collectValidBattleTeam(playerOne);
        List<Pokemon> playerTwoTeam = collectValidBattleTeam(playerTwo);

        if (!validateChallengerRestrictions(playerOne, playerOneTeam, 1, "Co-op Double Battle", true)) {
            return false;
        }
        if (!validateChallengerRestrictions(playerTwo, playerTwoTeam, 1, "Co-op Double Battle", true)) {
            return false;
        }

        List<Pokemon> cloneTeam = new ArrayList<>();
        for (Pokemon pokemon : clonedTeam) {
            if (pokemon != null) {
                cloneTeam.add(pokemon);
            }
        }
        if (cloneTeam.size() < 2) {
            Component message = Component.literal("§cThis Battle Clone needs at least 2 Pokémon for co-op battles!");
            playerOne.sendSystemMessage(message);
            playerTwo.sendSystemMessage(message);
            return false;
        }

        RCTApi rctApi = getRctApi(playerOne, true);
        if (rctApi == null) {
            playerTwo.sendSystemMessage(Component.literal("RCT API not initialized!"));
            return false;
        }

        if (!(level() instanceof ServerLevel serverLevel)) {
            Component message = Component.literal("§cBattle Clone is not on a server level.");
            playerOne.sendSystemMessage(message);
            playerTwo.sendSystemMessage(message);
            return false;
        }

        int splitIndex = Math.max(1, cloneTeam.size() / 2);
        if (splitIndex >= cloneTeam.size()) {
            splitIndex = cloneTeam.size() - 1;
        }

        Pokemon[] cloneTeamOne = cloneTeam.subList(0, splitIndex).toArray(new Pokemon[0]);
        Pokemon[] cloneTeamTwo = cloneTeam.subList(splitIndex, cloneTeam.size()).toArray(new Pokemon[0]);

        TrainerNPC trainerOne = createTemporaryTrainer(serverLevel, cloneTeamOne, getBattleName());
        TrainerNPC trainerTwo = createTemporaryTrainer(serverLevel, cloneTeamTwo, getBattleName() + " (Partner)");

        int forcedLevel = getForcedBattleLevel();
        BattleFormat rctFormat = getRctBattleFormat("GEN_9_MULTI");
        BattleRules battleRules = createBattleRules();
        Map<UUID, Integer> cloneLevels = applyForcedLevelToCloneTeam(forcedLevel);

        UUID battleId;
        if (forcedLevel > 0 && forcedLevel <= 100) {
            battleId = startForcedLevelBattle(
                    rctApi,
                    List.of(playerOne, playerTwo),
                    List.of(trainerOne, trainerTwo),
                    "GEN_9_MULTI",
                    rctFormat,
                    battleRules,
                    forcedLevel
            );
        } else {
            TrainerPlayer playerTrainerOne = new TrainerPlayer(playerOne);
            TrainerPlayer playerTrainerTwo = new TrainerPlayer(playerTwo);
            battleId = rctApi.getBattleManager().startBattle(
                    List.of(playerTrainerOne, playerTrainerTwo),
                    List.of(trainerOne, trainerTwo),
                    rctFormat,
                    battleRules
            );
        }

        if (battleId == null) {
            restoreForcedLevels(cloneLevels);
            playerOne.sendSystemMessage(Component.literal("Failed to start co-op battle!"));
            playerTwo.sendSystemMessage(Component.literal("Failed to start co-op battle!"));
            return false;
        }

        recordForcedLevelState(battleId, cloneLevels);
        return finalizeStartedBattle(
                battleId,
                false,
                List.of(playerOne, playerTwo),
                "§aCo-op battle started against " + getBattleName() + "!"
        );
    }

    private boolean startBattle(ServerPlayer challenger, String formatName, boolean useLineOfSightContext) {
        return startBattle(challenger, formatName, useLineOfSightContext, false);
    }

    private boolean startBattle(ServerPlayer challenger, String formatName, boolean useLineOfSightContext,
            boolean bypassLinkRequirements) {
        UUID ownerUUID = getOwnerUUID();
        boolean ownerChallenging = ownerUUID != null && ownerUUID.equals(challenger.getUUID());

        if (!prepareCloneForBattleStart(challenger, ownerChallenging, bypassLinkRequirements, true)) {
            return false;
        }
        if (!validatePlayerBattleState(challenger, true)) {
            return false;
        }
        if (!validateRewardsAvailable(challenger, true)) {
            return false;
        }

        List<Pokemon> validTeam = collectValidBattleTeam(challenger);
        int minRequired = getMinimumRequiredPokemon(formatName);
        if (!validateChallengerRestrictions(challenger, validTeam, minRequired, getFormatDisplayName(formatName), true)) {
            return false;
        }

        RCTApi rctApi = getRctApi(challenger, true);
        if (rctApi == null) {
            return false;
        }

        int forcedLevel = getForcedBattleLevel();
        BattleFormat rctFormat = getRctBattleFormat(formatName);
        BattleRules battleRules = createBattleRules();
        Map<UUID, Integer> cloneLevels = applyForcedLevelToCloneTeam(forcedLevel);

        UUID battleId;
        if (forcedLevel > 0 && forcedLevel <= 100) {
            battleId = startForcedLevelBattle(rctApi, List.of(challenger), List.of(trainer), formatName, rctFormat, battleRules, forcedLevel);
        } else {
            TrainerPlayer playerTrainer = new TrainerPlayer(challenger);
            battleId = rctApi.getBattleManager().startBattle(
                List.of(playerTrainer),
                List.of(trainer),
                rctFormat,
                battleRules
            );
        }

        if (battleId == null) {
            restoreForcedLevels(cloneLevels);
            challenger.sendSystemMessage(Component.literal("Failed to start battle!"));
            return false;
        }

        recordForcedLevelState(battleId, cloneLevels);
        return finalizeStartedBattle(
                battleId,
                useLineOfSightContext,
                List.of(challenger),
                "§aBattle started against " + getBattleName() + "!"
        );
    }

    private boolean prepareCloneForBattleStart(ServerPlayer challenger, boolean ownerChallenging,
            boolean bypassLinkRequirements, boolean allowTeamRotation) {
        if (!ownerChallenging && !bypassLinkRequirements && !canPlayerStartLinkedBattle(challenger, true)) {
            return false;
        }

        if (isRandomSavedTeamsOnChallenge()) {
            if (savedTeamPoolJson.isEmpty() && !ownerChallenging) {
                challenger.sendSystemMessage(Component.literal("§cNo saved teams are synced for this clone yet."));
                return false;
            }
            if (allowTeamRotation && !savedTeamPoolJson.isEmpty()) {
                loadRandomSavedTeamForBattle(challenger.level().registryAccess());
            }
        }

        if (trainer == null || clonedTeam.isEmpty()) {
            challenger.sendSystemMessage(Component.literal("Battle Clone has no Pokemon!"));
            return false;
        }

        return ensureCloneBattleAvailable(challenger, true);
    }

    private boolean ensureCloneBattleAvailable(ServerPlayer challenger, boolean sendWarnings) {
        if (currentBattleId == null) {
            return true;
        }

        PokemonBattle cloneBattle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(currentBattleId);
        if (cloneBattle == null) {
            clearCurrentBattle();
            return true;
        }

        if (sendWarnings) {
            challenger.sendSystemMessage(Component.literal("§cThis Battle Clone is already in a battle!"));
        }
        return false;
    }

    private boolean validatePlayerBattleState(ServerPlayer challenger, boolean sendWarnings) {
        PokemonBattle existingBattle = Cobblemon.INSTANCE.getBattleRegistry().getBattleByParticipatingPlayer(challenger);
        if (existingBattle != null) {
            if (sendWarnings) {
                challenger.sendSystemMessage(Component.literal("§cYou are already in a battle!"));
            }
            return false;
        }

        if (battleCooldownMinutes <= 0) {
            return true;
        }

        Long cooldownEnd = battleCooldowns.get(challenger.getUUID());
        if (cooldownEnd != null && System.currentTimeMillis() < cooldownEnd) {
            if (sendWarnings) {
                long remainingMs = cooldownEnd - System.currentTimeMillis();
                long remainingMinutes = (remainingMs / 60000) + 1;
                challenger.sendSystemMessage(Component.literal("§cYou must wait " + remainingMinutes + " minute(s) before battling this clone again!"));
            }
            return false;
        }

        return true;
    }

}
