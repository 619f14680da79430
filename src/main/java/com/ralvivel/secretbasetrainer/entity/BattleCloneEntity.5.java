package com.ralvivel.secretbasetrainer.entity;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonSounds;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.properties.BattleCloneProperty;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleManager;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.battle.BattleState;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class BattleCloneEntity extends Entity {
    private List<Pokemon> clonedTeam = new ArrayList<>();
    private int teamSize = 0;
    private boolean requireRewards = false;
    private boolean noHeldItems = false;
    private boolean level50Forced = false;
    private boolean noBagItems = false;
    private boolean monotype = false;
    private boolean teamSizeEnabled = false;
    private int teamSizeLimit = 6;
    private String battleFormatCustom = "Custom Rules";
    private boolean noLegendary = false;
    private int levelLimit = 50;
    /**
     * Keyed by battle id. Holds the clone team's levels from before forcing, kept until
     * restoreForcedLevels(UUID) is called for that battle.
     */
    private final Map<UUID, ForcedLevelState> forcedLevelStatesByBattleId = new HashMap<>();

    /**
     * Snapshot of pre-battle levels, keyed by Pokémon UUID.
     */
    private static final class ForcedLevelState {
        private final Map<UUID, Integer> cloneLevelsByPokemon;

        private ForcedLevelState(Map<UUID, Integer> cloneLevelsByPokemon) {
            this.cloneLevelsByPokemon = cloneLevelsByPokemon;
        }
    }

    /**
     * Checks that rewards exist when this clone requires them, optionally warning the challenger.
     */
    private boolean validateRewardsAvailable(ServerPlayer challenger, boolean sendWarnings) {
        // Rewards are only checked when requireRewards is set. Otherwise this always passes.
        if (requireRewards && !hasAnyRewards()) {
            if (sendWarnings) {
                challenger.sendSystemMessage(Component.literal("§cNo rewards available! The clone owner needs to add rewards before battles can begin."));
            }
            return false;
        }
        return true;
    }

    /**
     * Collects the challenger's non-fainted party Pokémon.
     */
    private List<Pokemon> collectValidBattleTeam(ServerPlayer challenger) {
        var challengerParty = Cobblemon.INSTANCE.getStorage().getParty(challenger);
        List<Pokemon> validTeam = new ArrayList<>();

        // Party order is kept. Null slots and fainted Pokémon are not counted.
        for (int i = 0; i < challengerParty.size(); i++) {
            Pokemon pokemon = challengerParty.get(i);
            if (pokemon != null && !pokemon.isFainted()) {
                validTeam.add(pokemon);
            }
        }
        return validTeam;
    }

    /**
     * Gets the minimum number of Pokemon required for the battle format.
     */
    private int getMinimumRequiredPokemon(String battleFormat) {
        // Format names are matched case-insensitively. Multi and unknown formats need only one
        // Pokémon.
        return switch (battleFormat.toUpperCase(Locale.ROOT)) {
            case "GEN_9_DOUBLES" -> 2;
            case "GEN_9_TRIPLES" -> 3;
            case "GEN_9_MULTI" -> 1;
            default -> 1;
        };
    }

    /**
     * Gets a user-friendly display name for the battle format.
     */
    private String getFormatDisplayName(String battleFormat) {
        return switch (battleFormat.toUpperCase(Locale.ROOT)) {
            case "GEN_9_DOUBLES" -> "Double Battle";
            case "GEN_9_TRIPLES" -> "Triple Battle";
            case "GEN_9_MULTI" -> "Co-op Double Battle";
            default -> "Single Battle";
        };
    }

    /**
     * Validates that the challenger's team meets this clone's battle restrictions.
     */
    private boolean validateChallengerRestrictions(ServerPlayer challenger, List<Pokemon> validTeam, int minRequired, String formatDisplayName, boolean sendWarnings) {
        // Checks run in a fixed order, and the first failure returns. The challenger therefore
        // sees only one rule's messages at a time.
        if (validTeam.size() < minRequired) {
            if (sendWarnings) {
                challenger.sendSystemMessage(Component.literal("§cYou need at least " + minRequired + " Pokémon for a " + formatDisplayName + "!"));
                challenger.sendSystemMessage(Component.literal("§eYou currently have " + validTeam.size() + " valid Pokémon."));
            }
            return false;
        }

        if (teamSizeEnabled && teamSizeLimit > 0) {
            // The clone's own team size also caps the challenger. For example, a limit of 6 and a
            // clone team of 3 gives maxAllowed 3, so 4 valid Pokémon are rejected.
            int maxAllowed = Math.min(teamSizeLimit, teamSize);
            if (validTeam.size() > maxAllowed) {
                if (sendWarnings) {
                    challenger.sendSystemMessage(Component.literal("§cYou can only use up to " + maxAllowed + " Pokémon to battle this clone!"));
                    challenger.sendSystemMessage(Component.literal("§eYou currently have " + validTeam.size() + " valid Pokémon."));
                }
                return false;
            }
        }

        if (level50Forced) {
            List<String> invalidPokemon = new ArrayList<>();
            for (Pokemon pokemon : validTeam) {
                // The limit is levelLimit, not a fixed 50. A Pokémon exactly at the limit passes.
                if (pokemon.getLevel() > levelLimit) {
                    invalidPokemon.add(pokemon.getSpecies().getName() + " (Lv. " + pokemon.getLevel() + ")");
                }
            }
            if (!invalidPokemon.isEmpty()) {
                if (sendWarnings) {
                    challenger.sendSystemMessage(Component.literal("§cAll Pokémon must be Level " + levelLimit + " or below!"));
                    challenger.sendSystemMessage(Component.literal("§7Too high: " + String.join(", ", invalidPokemon)));
                }
                return false;
            }
        }

        // The first Pokémon's primary type is the reference. Each later Pokémon passes if its
        // primary or secondary type equals it; the first Pokémon's secondary type is never
        // considered.
        if (monotype) {
            String firstType = null;
            boolean isMonotype = true;
            for (Pokemon pokemon : validTeam) {
                String primaryType = pokemon.getPrimaryType().getName();
                if (firstType == null) {
                    firstType = primaryType;
                    continue;
                }
                if (!primaryType.equals(firstType)) {
                    String secondaryType = pokemon.getSecondaryType() != null ? pokemon.getSecondaryType().getName() : null;
                    if (secondaryType == null || (!secondaryType.equals(firstType) && !primaryType.equals(firstType))) {
                        isMonotype = false;
                        break;
                    }
                }
            }
            if (!isMonotype) {
                if (sendWarnings) {
                    challenger.sendSystemMessage(Component.literal("§cThis battle requires a monotype team!"));
                    challenger.sendSystemMessage(Component.literal("§eAll your Pokémon must share at least one type."));
                }
                return false;
            }
        }

        if (noLegendary) {
            for (Pokemon pokemon : validTeam) {
                if (pokemon.isLegendary()) {
                    if (sendWarnings) {
                        challenger.sendSystemMessage(Component.literal("§cThis battle does not allow Legendary Pokémon!"));
                        challenger.sendSystemMessage(Component.literal("§e" + pokemon.getSpecies().getName() + " is not allowed."));
                    }
                    return false;
                }
            }
        }

        // This rule applies only when battleFormatCustom exactly equals "Little League"
        // (case-sensitive).
        if ("Little League".equals(battleFormatCustom)) {
            for (Pokemon pokemon : validTeam) {
                // A form with no listed evolutions fails this rule.
                if (pokemon.getForm().getEvolutions().isEmpty()) {
                    if (sendWarnings) {
                        challenger.sendSystemMessage(Component.literal("§cLittle League requires Pokémon that can evolve!"));
                        challenger.sendSystemMessage(Component.literal("§e" + pokemon.getSpecies().getName() + " cannot evolve."));
                    }
                    return false;
                }
            }
        }

        if (noHeldItems) {
            for (Pokemon pokemon : validTeam) {
                // A held item counts only when it is non-null and not empty.
                if (pokemon.heldItem() != null && !pokemon.heldItem().isEmpty()) {
                    if (sendWarnings) {
                        challenger.sendSystemMessage(Component.literal("§cThis battle does not allow held items!"));
                        challenger.sendSystemMessage(Component.literal("§e" + pokemon.getSpecies().getName() + " is holding " + pokemon.heldItem().getDisplayName().getString()));
                    }
                    return false;
                }
            }
        }

        return true;
    }

    private RCTApi getRctApi(ServerPlayer challenger, boolean sendWarnings) {
        // The instance is looked up under this mod's id. Null means RCT has not set it up yet, and
        // callers must stop.
        RCTApi rctApi = RCTApi.getInstance("cobblemon_secret_base_trainer");
        if (rctApi != null) {
            return rctApi;
        }

        if (sendWarnings) {
            challenger.sendSystemMessage(Component.literal("RCT API not initialized!"));
        }
        return null;
    }

    private BattleFormat getRctBattleFormat(String battleFormat) {
        // Any unrecognised format name falls back to singles.
        return switch (battleFormat.toUpperCase(Locale.ROOT)) {
            case "GEN_9_DOUBLES" -> BattleFormat.GEN_9_DOUBLES;
            case "GEN_9_TRIPLES" -> BattleFormat.GEN_9_TRIPLES;
            case "GEN_9_MULTI" -> BattleFormat.GEN_9_MULTI;
            default -> BattleFormat.GEN_9_SINGLES;
        };
    }

    private com.cobblemon.mod.common.battles.BattleFormat createCobblemonBattleFormat(String battleFormat, int forcedLevel) {
        com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat = getRctBattleFormat(battleFormat).getCobblemonBattleFormat();
        CobblemonSecretBaseTrainer.LOGGER.info("SECRET BASE TRAINER: Starting battle with forcedLevel={}", forcedLevel);

        // Only levels 1..100 change the format. Any other value keeps the base format with no
        // level adjustment.
        if (forcedLevel > 0 && forcedLevel <= 100) {
            cobblemonFormat = cobblemonFormat.copy(
                cobblemonFormat.getMod(),
                cobblemonFormat.getBattleType(),
                cobblemonFormat.getRuleSet(),
                cobblemonFormat.getGen(),
                forcedLevel);
            CobblemonSecretBaseTrainer.LOGGER.info("SECRET BASE TRAINER: Created custom format with adjustLevel={}, actual value in format: {}", forcedLevel, cobblemonFormat.getAdjustLevel());
        } else {
            CobblemonSecretBaseTrainer.LOGGER.info("SECRET BASE TRAINER: Using default format (no level adjustment)");
        }

        return cobblemonFormat;
    }

    private BattleRules createBattleRules() {
        return new BattleRules.Builder()
                .withMaxItemUses(noBagItems ? 0 : -1)
                .build();
    }

    /**
     * Returns the new battle's id, or null if any step fails: no server level, missing inputs, a
     * side that cannot be built, a failed start, or a failed registration.
     */
    private UUID startForcedLevelBattle(RCTApi rctApi, List<ServerPlayer> challengers, List<TrainerNPC> opponents, String battleFormat, BattleFormat rctFormat, BattleRules battleRules, int forcedLevel) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        if (rctApi == null || challengers == null || challengers.isEmpty() || opponents == null || opponents.isEmpty()) {
            return null;
        }

        MinecraftServer server = serverLevel.getServer();
        BattleSide playerSide = createForcedLevelPlayerBattleSide(challengers, forcedLevel, server);
        BattleSide opponentSide = createTrainerBattleSide(opponents, server);
        if (playerSide == null || opponentSide == null) {
            return null;
        }

        PokemonBattle battle = startCobblemonBattle(createCobblemonBattleFormat(battleFormat, forcedLevel), playerSide, opponentSide);
        if (battle == null) {
            return null;
        }

        // The participant lists follow the same order as the battle sides.
        List<Trainer> playerParticipants = challengers.stream()
                .map(challenger -> (Trainer) new TrainerPlayer(challenger))
                .toList();
        List<Trainer> opponentParticipants = opponents.stream()
                .map(opponent -> (Trainer) opponent)
                .toList();

        // Registration runs only after the battle has started, because it needs the live battle
        // and its id. If registration fails, the battle is stopped so it does not keep running
        // without RCT tracking.
        if (!registerRctBattle(rctApi, battle, rctFormat, battleRules, playerParticipants, opponentParticipants)) {
            battle.stop();
            return null;
        }

        return battle.getBattleId();
    }

    private BattleSide createForcedLevelPlayerBattleSide(List<ServerPlayer> challengers, int forcedLevel, MinecraftServer server) {
        List<BattleActor> actors = new ArrayList<>();
        for (ServerPlayer challenger : challengers) {
            List<BattlePokemon> battleTeam = createForcedLevelPlayerBattleTeam(challenger, forcedLevel, server);
            // If one challenger has no usable team, the whole side is abandoned and the battle is
            // not started.
            if (battleTeam.isEmpty()) {
                CobblemonSecretBaseTrainer.LOGGER.error("Failed to prepare forced-level player battle team for {}", challenger.getName().getString());
                return null;
            }

            PlayerBattleActor playerActor = new PlayerBattleActor(challenger.getUUID(), battleTeam);
            playerActor.setBattleTheme(CobblemonSounds.PVN_BATTLE);
            actors.add(playerActor);
        }
        return new BattleSide(actors.toArray(new BattleActor[0]));
    }

    private List<BattlePokemon> createForcedLevelPlayerBattleTeam(ServerPlayer challenger, int forcedLevel, MinecraftServer server) {
        List<BattlePokemon> battleTeam = new ArrayList<>();
        if (challenger == null || server == null) {
            return battleTeam;
        }

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(challenger);
        for (int slot = 0; slot < party.size(); slot++) {
            Pokemon pokemon = party.get(slot);
            // Same filter as collectValidBattleTeam: null and fainted slots are skipped. A Pokémon
            // whose copy fails is dropped silently.
            if (pokemon == null || pokemon.isFainted()) {
                continue;
            }

            BattlePokemon battlePokemon = createForcedLevelPlayerBattlePokemon(pokemon, forcedLevel, server);
            if (battlePokemon != null) {
                battleTeam.add(battlePokemon);
            }
        }
        return battleTeam;
    }

    private BattlePokemon createForcedLevelPlayerBattlePokemon(Pokemon originalPokemon, int forcedLevel, MinecraftServer server) {
        Pokemon clone = clonePokemonForBattle(originalPokemon, server);
        if (clone == null) {
            return null;
        }

        // The level is forced on the copy only, so the party Pokémon keeps its real level. Healing
        // comes after setLevel so HP matches the forced level.
        clone.setLevel(forcedLevel);
        clone.heal();
        // Marked as a battle clone and uncatchable so the copy is distinguishable from real
        // Pokémon.
        BattleCloneProperty.INSTANCE.isBattleClone().apply(clone);
        UncatchableProperty.INSTANCE.uncatchable().apply(clone);
        clone.setState(new InactivePokemonState());

        // The original is passed along with the copy, so the battle is fought with the copy.
        return new BattlePokemon(originalPokemon, clone, entity -> _lambda$createForcedLevelPlayerBattlePokemon$6(entity));
    }

    private BattleSide createTrainerBattleSide(List<TrainerNPC> opponents, MinecraftServer server) {
        List<BattleActor> actors = new ArrayList<>();
        for (TrainerNPC opponent : opponents) {
            List<BattlePokemon> battleTeam = createTrainerBattleTeam(opponent, server);
            if (battleTeam.isEmpty()) {
                CobblemonSecretBaseTrainer.LOGGER.error("Failed to prepare trainer battle team for {}", opponent.getName().getComponent().getString());
                return null;
            }

            actors.add(new BattleManager.TrainerEntityBattleActor(
                    opponent.getName(),
                    opponent.getEntity(),
                    opponent.getEntity().getUUID(),
                    battleTeam,
                    opponent.getBag().clone(),
                    opponent.getBattleAI()));
        }
        return new BattleSide(actors.toArray(new BattleActor[0]));
    }

    private List<BattlePokemon> createTrainerBattleTeam(TrainerNPC opponent, MinecraftServer server) {
        List<BattlePokemon> battleTeam = new ArrayList<>();
        if (opponent == null || server == null) {
            return battleTeam;
        }

        for (Pokemon pokemon : opponent.getTeam()) {
            if (pokemon == null || pokemon.isFainted()) {
                continue;
            }

            BattlePokemon battlePokemon = createTrainerBattlePokemon(pokemon, server);
            if (battlePokemon != null) {
                battleTeam.add(battlePokemon);
            }
        }
        return battleTeam;
    }

    private BattlePokemon createTrainerBattlePokemon(Pokemon originalPokemon, MinecraftServer server) {
        Pokemon clone = clonePokemonForBattle(originalPokemon, server);
        if (clone == null) {
            return null;
        }

        BattleCloneProperty.INSTANCE.isBattleClone().apply(clone);
        UncatchableProperty.INSTANCE.uncatchable().apply(clone);
        clone.heal();
        clone.setState(new InactivePokemonState());

        return new BattlePokemon(originalPokemon, clone, entity -> _lambda$createTrainerBattlePokemon$7(entity));
    }

    /**
     * Looks up BattleRegistry.startBattle(format, side, side, boolean) by reflection and calls it
     * either statically or on INSTANCE, depending on how the method is declared. Any result other
     * than SuccessfulBattleStart, or any exception, yields null.
     */
    private PokemonBattle startCobblemonBattle(com.cobblemon.mod.common.battles.BattleFormat battleFormat, BattleSide side1, BattleSide side2) {
        try {
            Method startBattleMethod = BattleRegistry.class.getMethod(
                    "startBattle",
                    com.cobblemon.mod.common.battles.BattleFormat.class,
                    BattleSide.class,
                    BattleSide.class,
                    boolean.class);
            boolean isStatic = Modifier.isStatic(startBattleMethod.getModifiers());
            Object receiver = isStatic ? null : BattleRegistry.INSTANCE;
            Object startResult = startBattleMethod.invoke(receiver, battleFormat, side1, side2, true);
            if (!(startResult instanceof SuccessfulBattleStart successResult)) {
                return null;
            }
            return successResult.getBattle();
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to start forced-level clone battle", e);
            return null;
        }
    }

    /**
     * Registers the battle with RCT by writing into BattleManager's private maps through
     * reflection: "battleStates" on the manager instance and the static "battleToManager" (read
     * with a null receiver). If either field name changes, the lookup throws, this returns false
     * and the caller stops the battle.
     */
    private boolean registerRctBattle(RCTApi rctApi, PokemonBattle battle, BattleFormat rctFormat, BattleRules battleRules, List<Trainer> participants1, List<Trainer> participants2) {
        if (rctApi == null || battle == null) {
            return false;
        }

        try {
            BattleManager battleManager = rctApi.getBattleManager();
            BattleState battleState = new BattleState(battle, rctFormat, battleRules, participants1, participants2);

            Field battleStatesField = battleManager.getClass().getDeclaredField("battleStates");
            battleStatesField.setAccessible(true);
            Map<UUID, BattleState> battleStates = (Map<UUID, BattleState>) battleStatesField.get(battleManager);
            battleStates.put(battle.getBattleId(), battleState);

            Field battleToManagerField = battleManager.getClass().getDeclaredField("battleToManager");
            battleToManagerField.setAccessible(true);
            Map<UUID, BattleManager> battleToManager = (Map<UUID, BattleManager>) battleToManagerField.get(null);
            battleToManager.put(battle.getBattleId(), battleManager);

            battle.getOnEndHandlers().add(b -> _lambda$registerRctBattle$8(b));
            return true;
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to register forced-level clone battle with RCT", e);
            return false;
        }
    }

    /**
     * Changes the clone's own team in place and returns each Pokémon's previous level keyed by its
     * UUID, for a later restore. The map is empty when forcedLevel is outside 1..100. If an
     * exception stops the loop part way, the levels already changed are still in the returned map.
     */
    private Map<UUID, Integer> applyForcedLevelToCloneTeam(int forcedLevel) {
        Map<UUID, Integer> originalLevels = new HashMap<>();
        if (forcedLevel <= 0 || forcedLevel > 100) {
            return originalLevels;
        }

        try {
            for (Pokemon pokemon : clonedTeam) {
                if (pokemon == null) {
                    continue;
                }

                originalLevels.put(pokemon.getUuid(), pokemon.getLevel());
                pokemon.setLevel(forcedLevel);
                // Heals after setLevel so HP is refilled against the new level's maximum.
                pokemon.heal();
            }
        } catch (Exception e) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to apply forced clone levels for {}", getBattleName(), e);
        }
        return originalLevels;
    }

    /**
     * Tries Pokemon.clone first and falls back to an NBT save/load round trip. Both paths clear
     * the store coordinates and tethering id and set an inactive state, so the copy carries no
     * storage position or tether of its own. Returns null only if both attempts fail.
     */
    private Pokemon clonePokemonForBattle(Pokemon pokemon, MinecraftServer server) {
        if (pokemon == null || server == null) {
            return null;
        }

        try {
            Pokemon clone = pokemon.clone(false, server.registryAccess());
            clone.getStoreCoordinates().set(null);
            clone.setTetheringId(null);
            clone.setState(new InactivePokemonState());
            return clone;
        } catch (Exception cloneError) {
            CobblemonSecretBaseTrainer.LOGGER.warn("Failed to clone player battle Pokemon cleanly: {}", cloneError.getMessage());
        }

        try {
            CompoundTag nbt = pokemon.saveToNBT(server.registryAccess(), new CompoundTag()).copy();
            Pokemon clone = new Pokemon().loadFromNBT(server.registryAccess(), nbt);
            clone.getStoreCoordinates().set(null);
            clone.setTetheringId(null);
            clone.setState(new InactivePokemonState());
            return clone;
        } catch (Exception copyError) {
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to copy player battle Pokemon fallback", copyError);
            return null;
        }
    }

    /**
     * Stores its own copy of the map. Nothing is recorded without a battle id or when no levels
     * were changed, so a restore by that id then does nothing.
     */
    private void recordForcedLevelState(UUID battleId, Map<UUID, Integer> cloneLevels) {
        if (battleId == null || cloneLevels.isEmpty()) {
            return;
        }

        forcedLevelStatesByBattleId.put(battleId, new ForcedLevelState(new HashMap<>(cloneLevels)));
    }

    private void restoreForcedLevels(Map<UUID, Integer> originalLevels) {
        restoreCloneLevels(originalLevels);
    }

    private void restoreForcedLevels(UUID battleId) {
        if (battleId == null) {
            return;
        }

        // The entry is removed, so the levels for one battle are restored at most once.
        ForcedLevelState state = forcedLevelStatesByBattleId.remove(battleId);
        if (state == null) {
            return;
        }

        restoreForcedLevels(state.cloneLevelsByPokemon);
    }

}
