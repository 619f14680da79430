package com.ralvivel.secretbasetrainer.entity;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueEntry;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueUtils;
import com.ralvivel.secretbasetrainer.network.TeamInfoPacket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class BattleCloneEntity extends Entity {
    private static final EntityDataAccessor<Integer> WINS = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LOSSES = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COOP_BATTLE_ENABLED = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> FORCED_BATTLE_LEVEL = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> NO_TERA = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_DYNAMAX = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> TERA_SLOT_RESTRICTION_ENABLED = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DYNAMAX_SLOT_RESTRICTION_ENABLED = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> ALLOWED_TERA_SLOTS = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> ALLOWED_DYNAMAX_SLOTS = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> INFINITE_REWARDS = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> RANDOM_SAVED_TEAMS_ON_CHALLENGE = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> RANDOM_SAVED_TEAM_POOL_NAMES = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> BATTLE_MUSIC = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> REWARD_WIN_COMMAND = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> REWARD_LOSS_COMMAND = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> REWARD_WIN_COMMAND_ONE_PER_PLAYER = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> START_BATTLE_AFTER_DIALOGUE = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> VICTORY_DIALOGUE_ON_WIN = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> VICTORY_DIALOGUE_START_LINE = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DIALOGUE_CONFIG_JSON = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON = SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);

    private final Set<Integer> allowedTeraSlots = new HashSet<>();
    private final Set<Integer> allowedDynamaxSlots = new HashSet<>();
    private boolean rewardWinCommandOnePerPlayer = false;
    private boolean startBattleAfterDialogue = false;
    private boolean victoryDialogueOnWin = false;

    private UUID currentBattleId = null;

    private final List<String> savedTeamPoolNames = new ArrayList<>();

    private final List<CloneDialogueEntry> dialogueEntries = new ArrayList<>();
    private final List<CloneDialogueEntry> lineOfSightDialogueEntries = new ArrayList<>();

    public int getWins() {
        return entityData.get(WINS);
    }

    public int getLosses() {
        return entityData.get(LOSSES);
    }

    public int getForcedBattleLevel() {
        return entityData.get(FORCED_BATTLE_LEVEL);
    }

    public boolean isNoTera() {
        return entityData.get(NO_TERA);
    }

    public boolean isNoDynamax() {
        return entityData.get(NO_DYNAMAX);
    }

    public boolean isTeraSlotRestrictionEnabled() {
        return entityData.get(TERA_SLOT_RESTRICTION_ENABLED);
    }

    public boolean isDynamaxSlotRestrictionEnabled() {
        return entityData.get(DYNAMAX_SLOT_RESTRICTION_ENABLED);
    }

    public Set<Integer> getAllowedTeraSlots() {
        // The client decodes the synced string, while the server returns a copy of its own set, so
        // callers cannot change the stored slots.
        if (level() != null && level().isClientSide) {
            return decodeSlotSet(entityData.get(ALLOWED_TERA_SLOTS));
        }

        return new HashSet<>(allowedTeraSlots);
    }

    public Set<Integer> getAllowedDynamaxSlots() {
        if (level() != null && level().isClientSide) {
            return decodeSlotSet(entityData.get(ALLOWED_DYNAMAX_SLOTS));
        }

        return new HashSet<>(allowedDynamaxSlots);
    }

    public boolean isInfiniteRewards() {
        return entityData.get(INFINITE_REWARDS);
    }

    public boolean isRandomSavedTeamsOnChallenge() {
        return entityData.get(RANDOM_SAVED_TEAMS_ON_CHALLENGE);
    }

    public boolean isCoopBattleEnabled() {
        return entityData.get(COOP_BATTLE_ENABLED);
    }

    public List<String> getRandomSavedTeamPoolNames() {
        if (savedTeamPoolNames.isEmpty()) {
            String encodedNames = entityData.get(RANDOM_SAVED_TEAM_POOL_NAMES);
            if (encodedNames != null && !encodedNames.isBlank()) {
                String[] split = encodedNames.split("\u001F");
                for (String name : split) {
                    if (!name.isBlank()) {
                        savedTeamPoolNames.add(name);
                    }
                }
            }
        }

        return new ArrayList<>(savedTeamPoolNames);
    }

    public String getBattleMusic() {
        return entityData.get(BATTLE_MUSIC);
    }

    public String getRewardWinCommand() {
        return entityData.get(REWARD_WIN_COMMAND);
    }

    public String getRewardLossCommand() {
        return entityData.get(REWARD_LOSS_COMMAND);
    }

    public boolean isRewardWinCommandOnePerPlayer() {
        if (level() != null && level().isClientSide) {
            return entityData.get(REWARD_WIN_COMMAND_ONE_PER_PLAYER);
        }

        return rewardWinCommandOnePerPlayer;
    }

    public List<CloneDialogueEntry> getDialogueEntries() {
        if (level() != null && level().isClientSide) {
            // On the client the synced JSON is parsed again on every call. The server returns a
            // copy of its list.
            return CloneDialogueUtils.fromJson(entityData.get(DIALOGUE_CONFIG_JSON));
        }

        return new ArrayList<>(dialogueEntries);
    }

    public List<CloneDialogueEntry> getLineOfSightDialogueEntries() {
        if (level() != null && level().isClientSide) {
            return CloneDialogueUtils.fromJson(entityData.get(LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON));
        }

        return new ArrayList<>(lineOfSightDialogueEntries);
    }

    public boolean isStartBattleAfterDialogue() {
        if (level() != null && level().isClientSide) {
            return entityData.get(START_BATTLE_AFTER_DIALOGUE);
        }

        return startBattleAfterDialogue;
    }

    public boolean isVictoryDialogueOnWin() {
        if (level() != null && level().isClientSide) {
            return entityData.get(VICTORY_DIALOGUE_ON_WIN);
        }

        return victoryDialogueOnWin;
    }

    public int getVictoryDialogueStartLine() {
        if (level() != null && level().isClientSide) {
            // The client only raises the synced value to at least 1. The server value was already
            // clamped against the entry count when it was set.
            return Math.max(1, entityData.get(VICTORY_DIALOGUE_START_LINE));
        }

        return victoryDialogueStartLine;
    }

    /**
     * Keeps the start line within 1..maxLine, and at 1 when there are no entries. For example,
     * requested 5 with 3 entries gives 3, requested 0 gives 1, and maxLine 0 gives 1.
     */
    private int clampVictoryDialogueStartLine(int requestedLine, int maxLine) {
        int clampedMax = Math.max(1, maxLine);
        return Math.max(1, Math.min(clampedMax, requestedLine));
    }

    public boolean isLineOfSightVictoryDialogueOnWin() {
        if (level() != null && level().isClientSide) {
            return entityData.get(LINE_OF_SIGHT_VICTORY_DIALOGUE_ON_WIN);
        }

        return lineOfSightVictoryDialogueOnWin;
    }

    public int getLineOfSightVictoryDialogueStartLine() {
        if (level() != null && level().isClientSide) {
            return Math.max(1, entityData.get(LINE_OF_SIGHT_VICTORY_DIALOGUE_START_LINE));
        }

        return lineOfSightVictoryDialogueStartLine;
    }

    public void setVictoryDialogueConfiguration(boolean victoryDialogueOnWin, int victoryDialogueStartLine) {
        this.victoryDialogueOnWin = victoryDialogueOnWin;
        this.victoryDialogueStartLine = clampVictoryDialogueStartLine(victoryDialogueStartLine, dialogueEntries.size());

        entityData.set(VICTORY_DIALOGUE_ON_WIN, this.victoryDialogueOnWin);
        entityData.set(VICTORY_DIALOGUE_START_LINE, this.victoryDialogueStartLine);
        markPersistentDataDirty();
    }

    public void setLineOfSightVictoryDialogueConfiguration(boolean lineOfSightVictoryDialogueOnWin, int lineOfSightVictoryDialogueStartLine) {
        this.lineOfSightVictoryDialogueOnWin = lineOfSightVictoryDialogueOnWin;
        this.lineOfSightVictoryDialogueStartLine = clampVictoryDialogueStartLine(lineOfSightVictoryDialogueStartLine, lineOfSightDialogueEntries.size());

        entityData.set(LINE_OF_SIGHT_VICTORY_DIALOGUE_ON_WIN, this.lineOfSightVictoryDialogueOnWin);
        entityData.set(LINE_OF_SIGHT_VICTORY_DIALOGUE_START_LINE, this.lineOfSightVictoryDialogueStartLine);
        markPersistentDataDirty();
    }

    public void setDialogueConfiguration(List<CloneDialogueEntry> entries, boolean startBattleAfterDialogue) {
        // Keeps the current victory-dialogue settings, but the start line is clamped again against
        // the new entries and may shrink.
        setDialogueConfiguration(entries, startBattleAfterDialogue, victoryDialogueOnWin, victoryDialogueStartLine);
    }

    public void setDialogueConfiguration(List<CloneDialogueEntry> entries,
                                         boolean startBattleAfterDialogue,
                                         boolean victoryDialogueOnWin,
                                         int victoryDialogueStartLine) {
        List<CloneDialogueEntry> sanitized = CloneDialogueUtils.sanitize(entries);

        dialogueEntries.clear();
        dialogueEntries.addAll(sanitized);

        // Drops all in-progress and pending per-player dialogue state, so nothing keeps running
        // against the entries that were just replaced.
        activeDialogueSteps.clear();
        activeLineOfSightDialoguePlayers.clear();
        forceBattleAfterDialoguePlayers.clear();
        suppressConfiguredBattleAfterDialoguePlayers.clear();
        ignoreOncePerPlayerDialoguePlayers.clear();
        pendingVictoryDialogueTicks.clear();
        pendingVictoryDialogueLineOfSight.clear();

        this.startBattleAfterDialogue = startBattleAfterDialogue;
        // Runs after dialogueEntries has been replaced, so the start line is clamped against the
        // new entry count and not the old one.
        setVictoryDialogueConfiguration(victoryDialogueOnWin, victoryDialogueStartLine);
        pruneOncePerPlayerDialogueSeenKeys();

        entityData.set(START_BATTLE_AFTER_DIALOGUE, startBattleAfterDialogue);
        entityData.set(DIALOGUE_CONFIG_JSON, CloneDialogueUtils.toJson(sanitized));
        markPersistentDataDirty();
    }

    public void setLineOfSightDialogueConfiguration(List<CloneDialogueEntry> entries) {
        List<CloneDialogueEntry> sanitized = CloneDialogueUtils.sanitize(entries);

        lineOfSightDialogueEntries.clear();
        lineOfSightDialogueEntries.addAll(sanitized);

        // Clears the same shared per-player state as the main dialogue setter, so replacing the
        // line-of-sight entries also stops any main dialogue already in progress.
        activeDialogueSteps.clear();
        activeLineOfSightDialoguePlayers.clear();
        forceBattleAfterDialoguePlayers.clear();
        suppressConfiguredBattleAfterDialoguePlayers.clear();
        ignoreOncePerPlayerDialoguePlayers.clear();
        pendingVictoryDialogueTicks.clear();
        pendingVictoryDialogueLineOfSight.clear();

        pruneOncePerPlayerDialogueSeenKeys();

        entityData.set(LINE_OF_SIGHT_DIALOGUE_CONFIG_JSON, CloneDialogueUtils.toJson(sanitized));
        markPersistentDataDirty();
    }

    public UUID getCurrentBattleId() {
        return currentBattleId;
    }

    public void clearCurrentBattle() {
        if (currentBattleId != null) {

            // Forced levels are restored while the id is still set, and the id is cleared at the
            // end even when it was already null.
            restoreForcedLevels(currentBattleId);

            battleLineOfSightContextByBattleId.remove(currentBattleId);

            CobblemonSecretBaseTrainer.unregisterBattleCloneForBattle(currentBattleId);
        }
        currentBattleId = null;
    }

    public boolean hasActiveBattle() {
        return isInBattle();
    }

    /**
     * This call has a side effect. When the registry no longer knows the stored battle id, it runs
     * clearCurrentBattle(), which restores levels and unregisters the clone.
     */
    public boolean isInBattle() {
        if (currentBattleId == null) {
            return false;
        }

        PokemonBattle battle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(currentBattleId);
        if (battle == null) {
            clearCurrentBattle();
            return false;
        }

        return true;
    }

    /**
     * The local counter is the value that gets incremented, and the synced value is then
     * overwritten from it.
     */
    public void incrementWins() {
        this.wins++;
        entityData.set(WINS, this.wins);
    }

    public void incrementLosses() {
        this.losses++;
        entityData.set(LOSSES, this.losses);
    }

    /**
     * Names are deduplicated with a linear search of the list, and insertion order is kept.
     */
    public void addDefeatedPlayer(String playerName) {
        if (!defeatedPlayers.contains(playerName)) {
            defeatedPlayers.add(playerName);
        }
    }

    /**
     * A null UUID is skipped, but the name is still recorded. hasPlayerDefeatedClone checks only
     * UUIDs.
     */
    public void addDefeatedPlayer(UUID playerUuid, String playerName) {
        if (playerUuid != null) {
            defeatedPlayerUuids.add(playerUuid);
        }
        addDefeatedPlayer(playerName);
    }

    public boolean hasPlayerDefeatedClone(UUID playerUuid) {
        return playerUuid != null && defeatedPlayerUuids.contains(playerUuid);
    }

    public List<String> getDefeatedPlayers() {
        return new ArrayList<>(defeatedPlayers);
    }

    public List<Pokemon> getClonedTeam() {
        return new ArrayList<>(clonedTeam);
    }

    @Deprecated
    public void loadTeamFromSummaries(List<TeamInfoPacket.PokemonSummary> summaries) {
        clonedTeam.clear();
        this.teamSize = 0;

        for (TeamInfoPacket.PokemonSummary summary : summaries) {
            try {

                PokemonSpecies speciesRegistry = PokemonSpecies.INSTANCE;
                // Species lookup uses the lower-cased name. An unknown species is skipped without
                // a log entry, while thrown exceptions are logged.
                Species species = speciesRegistry.getByName(summary.species().toLowerCase());
                if (species != null) {

                    Pokemon pokemon = new Pokemon();
                    pokemon.setSpecies(species);
                    pokemon.setLevel(summary.level());

                    if (summary.nickname() != null && !summary.nickname().isEmpty()) {
                        pokemon.setNickname(Component.literal(summary.nickname()));
                    }

                    pokemon.heal();

                    clonedTeam.add(pokemon);
                    this.teamSize++;
                }
            } catch (Exception e) {
                CobblemonSecretBaseTrainer.LOGGER.error("Failed to load Pokemon from summary: " + summary.species(), e);
            }
        }

        // Slot selections are pruned before the trainer is created, and only when at least one
        // Pokémon loaded.
        if (!clonedTeam.isEmpty()) {

            pruneGimmickSlotSelections();
            createTrainer();
        }
    }

    public void loadTeamFromJson(List<String> pokemonJsonList, RegistryAccess registryAccess) {
        loadTeamFromJson(pokemonJsonList, registryAccess, true);
    }

    /**
     * This replaces the whole team. teamSize counts only the Pokémon that were created, and
     * entries that fail to parse are logged and skipped.
     */
    private void loadTeamFromJson(List<String> pokemonJsonList, RegistryAccess registryAccess, boolean addToRandomPool) {
        clonedTeam.clear();
        this.teamSize = 0;

        Gson gson = new Gson();

        for (String jsonStr : pokemonJsonList) {
            try {

                JsonObject jsonObj = gson.fromJson(jsonStr, JsonObject.class);

                Pokemon.Companion companion = Pokemon.Companion;
                Pokemon pokemon = companion.loadFromJSON(registryAccess, jsonObj);

                if (pokemon != null) {

                    // Each loaded Pokémon starts at full health, whatever state was stored in the
                    // JSON.
                    pokemon.heal();

                    clonedTeam.add(pokemon);
                    this.teamSize++;

                    CobblemonSecretBaseTrainer.LOGGER.debug("Loaded Pokemon from JSON: {} Lv.{}",
                            pokemon.getSpecies().getName(), pokemon.getLevel());
                } else {
                    CobblemonSecretBaseTrainer.LOGGER.error("Failed to deserialize Pokemon from JSON");
                }
            } catch (Exception e) {
                CobblemonSecretBaseTrainer.LOGGER.error("Failed to load Pokemon from JSON", e);
            }
        }

        // With zero Pokémon loaded, the slot selections are not pruned, no trainer is built, and
        // the list is not added to the pool. The cleared team stays empty.
        if (!clonedTeam.isEmpty()) {

            pruneGimmickSlotSelections();
            createTrainer();

            CobblemonSecretBaseTrainer.LOGGER.info("Loaded team with {} Pokemon from full JSON data", teamSize);

            if (addToRandomPool) {
                addTeamToRandomPool(pokemonJsonList);
            }
        }
    }

    private void addTeamToRandomPool(List<String> pokemonJsonList) {
        if (pokemonJsonList == null || pokemonJsonList.isEmpty()) {
            return;
        }

        List<String> normalized = new ArrayList<>(pokemonJsonList);

        // Duplicates are found by exact list equality, so the same Pokémon in a different order
        // counts as a new team.
        for (List<String> existing : savedTeamPoolJson) {
            if (existing.equals(normalized)) {
                return;
            }
        }

        savedTeamPoolJson.add(normalized);
        // The suffix is the name count before the add, so the first team is "Loaded Team 0". After
        // the oldest team is dropped, a new name can repeat an existing one.
        savedTeamPoolNames.add("Loaded Team " + savedTeamPoolNames.size());

        // Keep at most 30 teams, dropping the oldest
        if (savedTeamPoolJson.size() > 30) {
            savedTeamPoolJson.remove(0);
            if (!savedTeamPoolNames.isEmpty()) {
                savedTeamPoolNames.remove(0);
            }
        }

        // Mirrors the names to clients using the same separator that getRandomSavedTeamPoolNames
        // splits on.
        entityData.set(RANDOM_SAVED_TEAM_POOL_NAMES, String.join("\u001F", savedTeamPoolNames));
    }

    public void replaceSavedTeamPoolFromEncoded(List<String> names, List<String> encodedTeamPool) {
        savedTeamPoolJson.clear();
        savedTeamPoolNames.clear();

        // An empty or null pool also clears the synced names and still marks the data dirty.
        if (encodedTeamPool == null || encodedTeamPool.isEmpty()) {
            entityData.set(RANDOM_SAVED_TEAM_POOL_NAMES, "");
            markPersistentDataDirty();
            return;
        }

        Gson gson = new Gson();
        // Names are matched to teams by their index in the input. Skipped or failed entries still
        // use up an index, so later names stay with their own team. When no name exists for an
        // index, the fallback is "Team idx+1" (index 2 becomes "Team 3").
        for (int idx = 0; idx < encodedTeamPool.size(); idx++) {
            String encodedTeam = encodedTeamPool.get(idx);
            if (encodedTeam == null || encodedTeam.isBlank()) {
                continue;
            }

            try {
                JsonArray jsonArray = JsonParser.parseString(encodedTeam).getAsJsonArray();
                List<String> teamJson = new ArrayList<>();

                for (JsonElement element : jsonArray) {
                    // Only primitive elements are kept, and each one is taken as one Pokémon JSON
                    // string. Teams left with no entries are dropped.
                    if (element != null && element.isJsonPrimitive()) {
                        teamJson.add(element.getAsString());
                    }
                }

                if (!teamJson.isEmpty()) {
                    savedTeamPoolJson.add(teamJson);
                    String teamName = names != null && idx < names.size() ? names.get(idx) : "Team " + (idx + 1);
                    savedTeamPoolNames.add(teamName);
                }
            } catch (Exception e) {
                CobblemonSecretBaseTrainer.LOGGER.warn("Failed to decode saved team pool entry", e);
            }

            // The size check runs after each entry, so at most 30 decoded teams are kept and the
            // rest of the input is ignored.
            if (savedTeamPoolJson.size() >= 30) {
                break;
            }
        }

        entityData.set(RANDOM_SAVED_TEAM_POOL_NAMES, String.join("\u001F", savedTeamPoolNames));
        markPersistentDataDirty();
    }

    private void loadRandomSavedTeamForBattle(RegistryAccess registryAccess) {
        if (savedTeamPoolJson.isEmpty()) {
            return;
        }

        // Picks uniformly from the pool. With an empty pool the current team is left unchanged.
        int index = random.nextInt(savedTeamPoolJson.size());
        List<String> selected = savedTeamPoolJson.get(index);
        // Passes false so that loading a team from the pool does not add that team to the pool
        // again.
        loadTeamFromJson(selected, registryAccess, false);
    }

    public SimpleContainer getRewardInventory() {
        return rewardInventory;
    }

    public ItemStack getGuaranteedReward() {
        // Slot 0 of the reward inventory holds the guaranteed reward.
        return rewardInventory.getItem(0);
    }

}
