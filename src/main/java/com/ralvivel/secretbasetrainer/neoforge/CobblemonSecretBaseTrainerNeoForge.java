package com.ralvivel.secretbasetrainer.neoforge;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.Constants;
import com.ralvivel.secretbasetrainer.battle.CloneCoopMatchmaking;
import com.ralvivel.secretbasetrainer.command.BattleCloneCommands;
import com.ralvivel.secretbasetrainer.config.BattleCloneConfigFileManager;
import com.ralvivel.secretbasetrainer.config.ServerConfig;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.entity.WalkingBattleCloneEntity;
import com.ralvivel.secretbasetrainer.neoforge.network.NeoForgeNetworkHandler;
import com.ralvivel.secretbasetrainer.neoforge.platform.NeoforgePlatformHelperImpl;
import com.ralvivel.secretbasetrainer.neoforge.registry.NeoForgeRegistries;
import com.ralvivel.secretbasetrainer.platform.neoforge.NetworkHelperImpl;
import com.ralvivel.secretbasetrainer.registry.ModContent;
import com.ralvivel.secretbasetrainer.skin.ServerSkinManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@Mod("cobblemon_secret_base_trainer")
public class CobblemonSecretBaseTrainerNeoForge {
    
    // Track battles involving Battle Clones to prevent drops
    private static final Set<UUID> battleCloneBattleIds = ConcurrentHashMap.newKeySet();
    // Track Battle Clone actors by their UUID
    private static final Set<UUID> battleCloneActorUUIDs = ConcurrentHashMap.newKeySet();
    // Track Pokemon participating in Battle Clone battles to prevent held item recovery
    private static final Set<UUID> pokemonInBattleCloneBattles = ConcurrentHashMap.newKeySet();
    // Track active battles with timers for stuck battle detection
    // Key: battleId, Value: BattleTimerData
    private static final Map<UUID, BattleTimerData> ACTIVE_BATTLE_TIMERS = new ConcurrentHashMap<>();
    
    // Watchdog system - runs every 5 seconds to check for stuck battles
    private static volatile boolean watchdogRunning = false;

    public CobblemonSecretBaseTrainerNeoForge(IEventBus modBus) {
        // Initialize the common mod
        CobblemonSecretBaseTrainer.initWithConfig(FMLPaths.CONFIGDIR.get());
        
        // Register NeoForge-specific deferred registers
        NeoforgePlatformHelperImpl.ENTITY_TYPES.register(modBus);
        NeoforgePlatformHelperImpl.ITEMS.register(modBus);
        NeoforgePlatformHelperImpl.MENU_TYPES.register(modBus);
        NeoforgePlatformHelperImpl.SOUND_EVENTS.register(modBus);
        NeoforgePlatformHelperImpl.CREATIVE_TABS.register(modBus);
        
        // Register NeoForge entity/item registrations
        NeoForgeRegistries.register();
        
        // Register network handlers via mod bus event
        modBus.addListener(this::onRegisterPayloadHandlers);
        
        // Register entity attributes via mod bus event (required by NeoForge)
        modBus.addListener(this::onEntityAttributeCreation);
        
        // Register event listeners
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onAddReloadListeners);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onStartTracking);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        
        // Initialize RCT API and battle listeners
        initializeRCTAndListeners();
    }

    private void onServerStarting(ServerStartingEvent event) {
        CobblemonSecretBaseTrainer.ensureConfigDirectories();
        
        // Start the watchdog system for stuck battle detection
        watchdogRunning = true;
        scheduleWatchdogTick(event.getServer());
        Constants.LOGGER.info("[BATTLE_CLONE] Stuck-battle watchdog started");
    }
    
    /**
     * Register entity attributes for our custom entities.
     * This is required by NeoForge - entities need attributes defined before they can spawn.
     */
    private void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // Only the walking clone entity gets attributes here.
        event.put(ModContent.WALKING_BATTLE_CLONE_ENTITY.get(), 
            WalkingBattleCloneEntity.createAttributes().build());
    }
    
    private void onServerStarted(ServerStartedEvent event) {
        // Apply config to any existing spawned Battle Clones
        BattleCloneConfigFileManager.applyFileConfigToLoadedClones(event.getServer());
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        BattleCloneCommands.register(event.getDispatcher());
    }
    
    private void onServerStopping(ServerStoppingEvent event) {
        // Stop the watchdog system
        watchdogRunning = false;
        
        // Clean up any Pokemon entities that are in battles on server stop
        Constants.LOGGER.info("[BATTLE_CLONE] Server stopping - cleaning up battle Pokemon entities");
        cleanupAllBattlePokemon(event.getServer());
    }
    
    /**
     * Schedule the next watchdog tick to run 5 seconds later on the server thread.
     */
    private static void scheduleWatchdogTick(MinecraftServer server) {
        if (!watchdogRunning || server == null) {
            return;
        }
        
        // Use CompletableFuture to delay, then execute on server thread
        CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() -> {
            // This check runs on the executor thread. It keeps stop requests from queueing more
            // work onto the server. The volatile flag makes the stop visible here, and a chain
            // left from a server that has since been replaced by a new one ends here too.
            if (!watchdogRunning || server != ServerLifecycleHooks.getCurrentServer()) {
                return;
            }
            
            // Execute the watchdog tick on the server thread
            try {
                // If execute throws, for example because the server is shutting down, the next
                // tick below is still scheduled. Only the watchdogRunning checks end the chain.
                server.execute(() -> {
                    // Checked again on the server thread because the server may have begun
                    // stopping during the 5 second delay.
                    if (!watchdogRunning) {
                        return;
                    }
                    
                    try {
                        tickWatchdog(server);
                    } catch (Exception e) {
                        Constants.LOGGER.error("[BATTLE_CLONE] Watchdog tick failed", e);
                    }
                });
            } catch (Exception e) {
                // Server might have stopped
            }
            
            // Schedule the next tick
            scheduleWatchdogTick(server);
        });
    }
    
    /**
     * Main watchdog system - checks all active battle timers for stuck battles.
     * Monitors for:
     * - Battles where no turn change has occurred within the configured timeout
     * - Missing battle data for running timers
     */
    private static void tickWatchdog(MinecraftServer server) {
        // Clean up stale matchmaking entries
        CloneCoopMatchmaking.cleanupStaleEntries(server);
        
        // If stuck battle timeout is disabled, just update timer tracking and return
        if (!ServerConfig.get().isStuckBattleTimeoutEnabled()) {
            // While the timeout is disabled, every timer is kept current. Otherwise, turning the
            // option back on would end at once every battle that sat idle while it was off.
            long now = System.currentTimeMillis();
            for (BattleTimerData timerData : ACTIVE_BATTLE_TIMERS.values()) {
                timerData.lastTurnChangeTime = now;
            }
            return;
        }
        
        // Battles are collected first and ended after the scan. Ending and unregistering therefore
        // do not touch ACTIVE_BATTLE_TIMERS while it is being iterated.
        List<UUID> battlesToEnd = new ArrayList<>();
        BattleRegistry battleRegistry = Cobblemon.INSTANCE.getBattleRegistry();
        
        // Check all active battle timers
        for (Map.Entry<UUID, BattleTimerData> entry : ACTIVE_BATTLE_TIMERS.entrySet()) {
            UUID battleUUID = entry.getKey();
            BattleTimerData timerData = entry.getValue();
            
            // Check if battle still exists
            PokemonBattle battle = battleRegistry.getBattle(timerData.battleId);
            
            // Timers for battles the registry no longer knows are routed through endStuckBattle as
            // well. That method sees the null battle and only unregisters the timer, with no
            // message.
            if (battle == null) {
                // Battle no longer exists, drop its timer
                battlesToEnd.add(battleUUID);
                continue;
            }
            
            // Check if turn has changed
            int currentTurn = 0;
            try {
                currentTurn = battle.getTurn();
            } catch (Exception ignored) {}
            
            // lastKnownTurn starts at -1, so the first tick that sees turn 0 or later counts as
            // progress and restarts the clock. If getTurn throws, currentTurn stays 0, so after
            // that first tick the battle never shows progress again.
            if (currentTurn > timerData.lastKnownTurn) {
                // Turn changed - battle is progressing
                Constants.LOGGER.debug("[BATTLE] Turn changed: {} -> {}", timerData.lastKnownTurn, currentTurn);
                timerData.lastKnownTurn = currentTurn;
                timerData.lastTurnChangeTime = System.currentTimeMillis();
            }
            
            // Check if battle is stuck (no turn change for too long)
            long secondsSince = timerData.getSecondsSinceLastTurnChange();
            // The timeout check is a strict greater-than on whole seconds, and ticks come only
            // every 5 seconds. With a 300 second timeout, a battle is ended on the first tick
            // after 301 full seconds without a turn change, which can be up to about 5 seconds
            // later.
            if (ServerConfig.get().isStuckBattleTimeoutEnabled() && secondsSince > ServerConfig.get().getStuckBattleTimeoutSeconds()) {
                Constants.LOGGER.warn("[BATTLE] Battle {} appears stuck - no turn change in {} seconds, ending battle", 
                    timerData.battleId, secondsSince);
                battlesToEnd.add(battleUUID);
            }
        }
        
        // Clean up ended and stuck battles
        for (UUID battleId : battlesToEnd) {
            // This re-fetches the timer because it may have been unregistered between the scan and
            // this point, for example by a victory listener.
            BattleTimerData timerData = ACTIVE_BATTLE_TIMERS.get(battleId);
            if (timerData != null) {
                endStuckBattle(server, timerData);
            }
        }
    }
    
    /**
     * Force end a stuck battle and inform the player.
     */
    private static void endStuckBattle(MinecraftServer server, BattleTimerData timerData) {
        try {
            BattleRegistry battleRegistry = Cobblemon.INSTANCE.getBattleRegistry();
            PokemonBattle battle = battleRegistry.getBattle(timerData.battleId);
            
            if (battle == null) {
                unregisterBattleTimer(timerData.battleId);
                return;
            }
            
            // Get the player
            ServerPlayer player = server.getPlayerList().getPlayer(timerData.playerUUID);
            
            // Send message to player
            if (player != null) {
                player.sendSystemMessage(Component.literal(
                    "§c⚠ Battle ended - the battle got stuck (likely an AI error). No penalty."));
            }
            
            // As on disconnect: the sent-out Pokémon are removed and the clone is released first.
            discardBattlePokemonEntities(server, timerData.battleId, collectBattlePokemonIds(battle));
            BattleCloneEntity directClone = CobblemonSecretBaseTrainer.getBattleCloneForBattle(timerData.battleId);
            if (directClone != null) {
                directClone.clearCurrentBattle();
            }

            // Try to end the battle
            try {
                battle.end();
                Constants.LOGGER.info("Battle {} ended due to being stuck (no turn change in {}s)", 
                    timerData.battleId, ServerConfig.get().getStuckBattleTimeoutSeconds());
            } catch (Exception e) {
                Constants.LOGGER.error("Could not end stuck battle: {}", e.getMessage());
            }
            
            // Clear timer and clone-battle tracking (end() posts no victory, so nothing else does)
            cleanupBattleCloneTracking(battle);
            
        } catch (Exception e) {
            Constants.LOGGER.error("Error ending stuck battle", e);
            // Clean up tracking even if error
            unregisterBattleTimer(timerData.battleId);
        }
    }
    
    /**
     * Remove all Pokemon entities that are in a battle on server stop and clear all battle tracking.
     */
    private void cleanupAllBattlePokemon(MinecraftServer server) {
        int removedCount = 0;
        
        // Remove all Pokemon entities that are in battles
        for (ServerLevel level : server.getAllLevels()) {
            // Entities are collected before any are discarded so the level's entity collection is
            // not modified while it is being iterated.
            ArrayList<Entity> pokemonToRemove = new ArrayList<>();
            
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof PokemonEntity pokemonEntity) {
                    if (pokemonEntity.getBattleId() != null) {
                        pokemonToRemove.add(pokemonEntity);
                    }
                }
            }
            
            for (Entity entity : pokemonToRemove) {
                entity.discard();
                removedCount++;
            }
        }
        
        // Clear all battle tracking
        battleCloneBattleIds.clear();
        battleCloneActorUUIDs.clear();
        pokemonInBattleCloneBattles.clear();
        ACTIVE_BATTLE_TIMERS.clear();
        
        Constants.LOGGER.info("[BATTLE_CLONE] Cleaned up {} battle Pokemon entities on server stop", removedCount);
    }
    
    /**
     * Register all network payload handlers via the PayloadRegistrar
     * and initialize the NetworkHelperImpl for networking.
     */
    private void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("cobblemon_secret_base_trainer");
        
        // Initialize the NetworkHelperImpl so its static methods work
        NetworkHelperImpl.setRegistrar(registrar);
        
        // Then let the handler register all packets
        NeoForgeNetworkHandler.registerPackets();
    }
    
    /**
     * Register reload listeners for hot reloading configs.
     * Hooks into /reload to reapply file config to loaded clones.
     */
    private void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new SimplePreparableReloadListener<Void>() {
            @Override
            protected Void prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
                // There is nothing to load off-thread. All the work happens in apply.
                return null;
            }
            
            @Override
            protected void apply(Void ignored, ResourceManager resourceManager, ProfilerFiller profiler) {
                // Called after /reload - reapply file configs to loaded clones
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                // getCurrentServer is null when no server is running. In that case a reload
                // reapplies nothing.
                if (server != null) {
                    // Run on server thread to safely modify entities
                    server.execute(() -> BattleCloneConfigFileManager.applyFileConfigToLoadedClones(server));
                }
            }
        });
    }
    
    /**
     * Sync skin when a player starts tracking an entity.
     * This ensures clients see Battle Clones with correct skins when they enter render distance.
     */
    private void onStartTracking(PlayerEvent.StartTracking event) {
        // Check if the tracked entity is a Battle Clone
        if (event.getTarget() instanceof BattleCloneEntity clone) {
            // Get the player who is now tracking this entity
            if (event.getEntity() instanceof ServerPlayer player) {
                // Sync the clone's skin to the player
                ServerSkinManager.syncSkinToPlayer(player, clone);
            }
        }
    }
    
    /**
     * Clean up Battle Clone battle state if the player disconnects mid-battle,
     * clear the per-player skin cache and remove the player from matchmaking queues.
     */
    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Defer the cleanup until the server thread has processed logout completely.
            MinecraftServer server = player.getServer();
            if (server != null) {
                // This is deferred to the server thread. If the player has no server, only the
                // skin cache and queue are cleared and the battle cleanup is skipped.
                server.execute(() -> {
                    cleanupDisconnectedBattleCloneBattle(server, player);
                    ServerSkinManager.clearPlayerCache(player.getUUID());
                    CloneCoopMatchmaking.leaveQueue(player);
                });
            } else {
                ServerSkinManager.clearPlayerCache(player.getUUID());
                CloneCoopMatchmaking.leaveQueue(player);
            }
        }
    }

    private static void cleanupDisconnectedBattleCloneBattle(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null) {
            return;
        }

        try {
            PokemonBattle battle = Cobblemon.INSTANCE.getBattleRegistry().getBattleByParticipatingPlayer(player);
            if (battle == null) {
                return;
            }

            UUID battleId = battle.getBattleId();
            // A battle counts as a clone battle if it was tracked at start or if a clone is
            // registered directly for its id.
            boolean isBattleCloneBattle = battleCloneBattleIds.contains(battleId) ||
                CobblemonSecretBaseTrainer.getBattleCloneForBattle(battleId) != null;
            if (!isBattleCloneBattle) {
                return;
            }

            // Pokemon ids are collected while the battle still lists its actors, before it is
            // ended below.
            discardBattlePokemonEntities(server, battleId, collectBattlePokemonIds(battle));

            BattleCloneEntity directClone = CobblemonSecretBaseTrainer.getBattleCloneForBattle(battleId);
            if (directClone != null) {
                directClone.clearCurrentBattle();
            }

            // The clone registration is removed before the battle ends. Any lookup during end()
            // will therefore find no clone for this battle.
            CobblemonSecretBaseTrainer.unregisterBattleCloneForBattle(battleId);

            try {
                // If end() throws, stop() is tried instead. If both fail, tracking is still
                // cleared below.
                battle.end();
            } catch (Exception endError) {
                try {
                    battle.stop();
                } catch (Exception stopError) {
                    Constants.LOGGER.debug("[BATTLE_CLONE] Disconnect cleanup could not stop battle {}: {}",
                        battleId, stopError.getMessage());
                }
            }

            cleanupBattleCloneTracking(battle);
        } catch (Exception e) {
            Constants.LOGGER.error("[BATTLE_CLONE] Error cleaning up disconnected clone battle", e);
        }
    }

    private static Set<UUID> collectBattlePokemonIds(PokemonBattle battle) {
        Set<UUID> trackedIds = new HashSet<>();
        if (battle == null) {
            return trackedIds;
        }

        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                Pokemon effectedPokemon = battlePokemon.getEffectedPokemon();
                // Battle Pokemon without an effected Pokemon are skipped, so the set may be
                // smaller than the team.
                if (effectedPokemon != null) {
                    trackedIds.add(effectedPokemon.getUuid());
                }
            }
        }

        return trackedIds;
    }

    /**
     * The server is taken from the first entity-backed actor that has one. With none, this returns
     * null and the entity discard is skipped.
     */
    private static MinecraftServer getBattleServer(PokemonBattle battle) {
        if (battle == null) {
            return null;
        }

        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof EntityBackedBattleActor<?> entityBacked) {
                LivingEntity entity = entityBacked.getEntity();
                if (entity != null && entity.getServer() != null) {
                    return entity.getServer();
                }
            }
        }

        return null;
    }

    private static void discardBattlePokemonEntities(MinecraftServer server, UUID battleId, Set<UUID> trackedPokemonIds) {
        // Nothing can match when both the battle id and the set of ids are null, so the scan is
        // skipped.
        if (server == null || (battleId == null && trackedPokemonIds == null)) {
            return;
        }

        // The set is copied so later changes to the caller's set do not affect matching. A null
        // set matches no Pokemon.
        Set<UUID> trackedIds = trackedPokemonIds == null ? Collections.emptySet() : new HashSet<>(trackedPokemonIds);
        int removedCount = 0;

        try {
            for (ServerLevel level : server.getAllLevels()) {
                ArrayList<PokemonEntity> pokemonToRemove = new ArrayList<>();

                for (Entity entity : level.getAllEntities()) {
                    if (!(entity instanceof PokemonEntity pokemonEntity)) {
                        continue;
                    }

                    UUID entityBattleId = pokemonEntity.getBattleId();
                    UUID pokemonUuid = pokemonEntity.getPokemon() != null ? pokemonEntity.getPokemon().getUuid() : null;

                    // An entity is removed if it is tagged with this battle, or if it carries one
                    // of the battle's Pokemon even though its battle tag is gone.
                    boolean matchesBattle = battleId != null && battleId.equals(entityBattleId);
                    boolean matchesTrackedPokemon = pokemonUuid != null && trackedIds.contains(pokemonUuid);

                    if (!matchesBattle && !matchesTrackedPokemon) {
                        continue;
                    }

                    pokemonToRemove.add(pokemonEntity);
                }

                for (PokemonEntity pokemonEntity : pokemonToRemove) {
                    pokemonEntity.discard();
                    removedCount++;
                }
            }
        } catch (Exception e) {
            // An exception stops the scan for all remaining levels. Entities already discarded
            // stay discarded and are not counted in the log.
            Constants.LOGGER.error("[BATTLE_CLONE] Error removing Pokemon entities for battle {}", battleId, e);
            return;
        }

        if (removedCount > 0) {
            Constants.LOGGER.info("[BATTLE_CLONE] Removed {} leftover Pokemon entities for battle {}", removedCount, battleId);
        }
    }

    private static void cleanupBattleCloneTracking(PokemonBattle battle) {
        if (battle == null) {
            return;
        }

        UUID battleId = battle.getBattleId();
        unregisterBattleTimer(battleId);
        CobblemonSecretBaseTrainer.unregisterBattleCloneForBattle(battleId);
        battleCloneBattleIds.remove(battleId);

        // This removes only this battle's actors and Pokemon, leaving entries from other clone
        // battles in place.
        for (BattleActor actor : battle.getActors()) {
            battleCloneActorUUIDs.remove(actor.getUuid());
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                Pokemon pokemon = battlePokemon.getEffectedPokemon();
                if (pokemon != null) {
                    pokemonInBattleCloneBattles.remove(pokemon.getUuid());
                }
            }
        }
    }

    private void initializeRCTAndListeners() {
        // Initialize RCT API
        RCTApi rctApi = RCTApi.initInstance("cobblemon_secret_base_trainer");
        
        // Register battle end listener for outcome handling and tracking cleanup
        registerBattleEndListener(rctApi);
        
        // Register held item, loot and fainted listeners for Battle Clone battles
        registerPokemonDefeatListener();
        
        // Register battle start/flee listeners for tracking and stuck battle detection
        registerBattleActionListener();
        
        // Register XP modifier for Battle Clone battles
        registerCloneBattleXpModifier();
    }
    
    /**
     * Register listeners for battle start/flee events to track Battle Clone battles
     * and their timers for stuck battle detection.
     */
    private void registerBattleActionListener() {
        // Track when battles start with Battle Clones
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(Priority.HIGHEST, event -> {
            // HIGHEST priority puts the ids into the sets before other start listeners, and before
            // the held-item, XP and loot handlers can fire for this battle.
            try {
                PokemonBattle battle = event.getBattle();
                UUID battleId = battle.getBattleId();
                
                // Check if this battle involves a Battle Clone
                boolean isBattleCloneBattle = false;
                for (BattleActor actor : battle.getActors()) {
                    String actorName = actor.getName().getString();
                    BattleCloneEntity battleClone = CobblemonSecretBaseTrainer.getBattleClone(actorName);
                    
                    if (battleClone != null) {
                        isBattleCloneBattle = true;
                        battleCloneBattleIds.add(battleId);
                        battleCloneActorUUIDs.add(actor.getUuid());
                        
                        // Register timer for stuck battle detection
                        UUID challengerUUID = null;
                        for (BattleActor playerActor : battle.getActors()) {
                            if (playerActor.getType() == ActorType.PLAYER) {
                                challengerUUID = playerActor.getUuid();
                                break;
                            }
                        }
                        if (challengerUUID != null) {
                            // timerData.playerUUID is the first player in the battle, the
                            // challenger, who gets the stuck-battle notice in endStuckBattle.
                            registerBattleTimer(battleId, challengerUUID, actorName);
                            Constants.LOGGER.debug("[BATTLE_CLONE] Registered battle timer for {}", battleId);
                        }
                        // Only the first actor that matches a clone by display name is tracked and
                        // timed. Any further clone actors in the same battle are neither added to
                        // battleCloneActorUUIDs nor given a timer.
                        break;
                    }
                }
                
                if (isBattleCloneBattle) {
                    // Pokemon on every side are added, including the challenger's. The XP
                    // multiplier and the held-item return block therefore apply to the player's
                    // team as well as the clone's.
                    for (BattleActor actor : battle.getActors()) {
                        for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                            Pokemon effectedPokemon = battlePokemon.getEffectedPokemon();
                            pokemonInBattleCloneBattles.add(effectedPokemon.getUuid());
                        }
                    }
                }
            } catch (Exception e) {
                Constants.LOGGER.error("[BATTLE_CLONE] Error tracking Battle Clone in battle start", e);
            }
            
            return Unit.INSTANCE;
        });
        
        // Track when battles are fled from (clean up timers)
        CobblemonEvents.BATTLE_FLED.subscribe(Priority.NORMAL, event -> {
            try {
                PokemonBattle battle = event.getBattle();
                
                // Clean up timer tracking and battle flags
                if (battleCloneBattleIds.contains(battle.getBattleId())) {
                    discardBattlePokemonEntities(getBattleServer(battle), battle.getBattleId(), collectBattlePokemonIds(battle));
                }
                cleanupBattleCloneTracking(battle);
                Constants.LOGGER.debug("[BATTLE_CLONE] Battle fled, cleaned up timer and tracking");
            } catch (Exception e) {
                Constants.LOGGER.error("[BATTLE_CLONE] Error in battle fled listener", e);
            }
            
            return Unit.INSTANCE;
        });
    }
    
    private void registerBattleEndListener(RCTApi rctApi) {
        // LOWEST priority makes this run after other victory listeners, so they still see the
        // tracking sets populated. Those sets are emptied at the end of this handler.
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.LOWEST, victoryEvent -> {
            try {
                PokemonBattle battle = victoryEvent.getBattle();
                List<BattleActor> winners = victoryEvent.getWinners();
                List<BattleActor> losers = victoryEvent.getLosers();
                
                // Clean up battle timer tracking
                unregisterBattleTimer(battle.getBattleId());

                // The direct clone-to-battle registration takes precedence. The name lookup in the
                // else branch is only used when no clone was registered for this battle id.
                BattleCloneEntity directClone = CobblemonSecretBaseTrainer.getBattleCloneForBattle(battle.getBattleId());
                if (directClone != null) {
                    List<ServerPlayer> winningPlayers = new ArrayList<>();
                    List<ServerPlayer> losingPlayers = new ArrayList<>();

                    for (BattleActor winner : winners) {
                        if (winner.getType() != ActorType.PLAYER) {
                            continue;
                        }

                        try {
                            PlayerBattleActor playerActor = (PlayerBattleActor) winner;
                            ServerPlayer serverPlayer = playerActor.getEntity();
                            if (serverPlayer != null) {
                                winningPlayers.add(serverPlayer);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    for (BattleActor loser : losers) {
                        if (loser.getType() != ActorType.PLAYER) {
                            continue;
                        }

                        try {
                            PlayerBattleActor playerActor = (PlayerBattleActor) loser;
                            ServerPlayer serverPlayer = playerActor.getEntity();
                            if (serverPlayer != null) {
                                losingPlayers.add(serverPlayer);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // A battle with no player actors on either side resolves no outcome. The clone
                    // is just released from its current battle.
                    if (winningPlayers.isEmpty() && losingPlayers.isEmpty()) {
                        directClone.clearCurrentBattle();
                    } else {
                        directClone.resolveBattleOutcome(winningPlayers, losingPlayers);
                    }

                    CobblemonSecretBaseTrainer.unregisterBattleCloneForBattle(battle.getBattleId());
                } else {
                    for (BattleActor actor : battle.getActors()) {
                        String actorName = actor.getName().getString();
                        BattleCloneEntity battleClone = CobblemonSecretBaseTrainer.getBattleClone(actorName);

                        if (battleClone != null) {
                            boolean cloneWon = winners.stream().anyMatch(w -> w.getUuid().equals(actor.getUuid()));
                            boolean cloneLost = losers.stream().anyMatch(l -> l.getUuid().equals(actor.getUuid()));

                            if (cloneWon) {
                                for (BattleActor loser : losers) {
                                    if (loser.getType() == ActorType.PLAYER) {
                                        try {
                                            PlayerBattleActor playerActor = (PlayerBattleActor) loser;
                                            ServerPlayer serverPlayer = playerActor.getEntity();
                                            if (serverPlayer != null) {
                                                // This is called once per losing player actor, so a
                                                // battle with two losing players records two
                                                // challenger losses for the clone.
                                                battleClone.onChallengerLose(serverPlayer);
                                            }
                                        } catch (Exception e) {
                                            // If the cast or entity lookup fails, the win is still
                                            // counted, just without attributing it to a player.
                                            battleClone.incrementWins();
                                        }
                                    }
                                }
                            } else if (cloneLost) {
                                for (BattleActor winner : winners) {
                                    if (winner.getType() == ActorType.PLAYER) {
                                        try {
                                            PlayerBattleActor playerActor = (PlayerBattleActor) winner;
                                            ServerPlayer serverPlayer = playerActor.getEntity();
                                            if (serverPlayer != null) {
                                                battleClone.onChallengerWin(serverPlayer);
                                            }
                                        } catch (Exception e) {
                                            battleClone.incrementLosses();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Leftover entities are removed only for battles tracked at start. A clone found
                // only by name skips this step.
                if (battleCloneBattleIds.contains(battle.getBattleId())) {
                    discardBattlePokemonEntities(getBattleServer(battle), battle.getBattleId(), collectBattlePokemonIds(battle));
                }
                cleanupBattleCloneTracking(battle);
            } catch (Exception e) {
                Constants.LOGGER.error("[BATTLE_CLONE] Error in BATTLE_VICTORY cleanup", e);
                // Clean up everything to prevent leaks on critical error
                battleCloneBattleIds.clear();
                battleCloneActorUUIDs.clear();
                pokemonInBattleCloneBattles.clear();
            }
            
            return Unit.INSTANCE;
        });
    }
    
    private void registerPokemonDefeatListener() {
        // Prevent held item recovery for Battle Clone Pokemon by only canceling
        // the return phase for Battle Clone battle participants.
        CobblemonEvents.HELD_ITEM_PRE.subscribe(Priority.HIGHEST, event -> {
            try {
                Pokemon pokemon = event.getPokemon();
                UUID pokemonUuid = pokemon.getUuid();
                
                boolean isProtected = pokemonInBattleCloneBattles.contains(pokemonUuid);
                
                // Only block the return portion for protected Battle Clone Pokemon.
                if (isProtected && event.getReceiving().isEmpty() && !event.getReturning().isEmpty()) {
                    event.cancel();
                }
            } catch (Exception e) {
                Constants.LOGGER.error("[BATTLE_CLONE] Error handling held item pre event", e);
            }
            
            return Unit.INSTANCE;
        });
        
        // Prevent loot drops during Battle Clone battles
        CobblemonEvents.LOOT_DROPPED.subscribe(Priority.HIGHEST, event -> {
            try {
                LivingEntity entity = event.getEntity();
                
                if (entity instanceof PokemonEntity pokemonEntity) {
                    UUID battleId = pokemonEntity.getBattleId();
                    // Only entities still tagged with a tracked clone battle id lose their drops.
                    if (battleId != null && battleCloneBattleIds.contains(battleId)) {
                        event.cancel();
                    }
                }
            } catch (Exception e) {
                Constants.LOGGER.error("[BATTLE_CLONE] Error handling loot dropped event", e);
            }

            return Unit.INSTANCE;
        });
        
        // Strip held items from fainted unowned Pokemon in Battle Clone battles
        CobblemonEvents.POKEMON_FAINTED.subscribe(Priority.HIGHEST, event -> {
            try {
                Pokemon pokemon = event.getPokemon();
                UUID pokemonUuid = pokemon.getUuid();
                
                boolean isProtected = pokemonInBattleCloneBattles.contains(pokemonUuid);
                
                if (isProtected) {
                    // Check if this is a clone's Pokemon or player's Pokemon
                    PokemonEntity pokemonEntity = pokemon.getEntity();
                    if (pokemonEntity != null) {
                        UUID ownerUUID = pokemonEntity.getOwnerUUID();
                        
                        // If no owner, this is a clone Pokemon
                        if (ownerUUID == null) {
                            ItemStack currentItem = pokemon.heldItem();
                            if (!currentItem.isEmpty()) {
                                // Remove the held item entirely so nothing can drop
                                try {
                                    // getDeclaredField looks only at the runtime class. If the
                                    // Pokemon is a subclass that does not declare heldItem itself,
                                    // this throws and the swapHeldItem fallback is used.
                                    Field heldItemField = pokemon.getClass().getDeclaredField("heldItem");
                                    heldItemField.setAccessible(true);
                                    heldItemField.set(pokemon, ItemStack.EMPTY);
                                } catch (Exception e) {
                                    // Fallback: swap the held item out
                                    pokemon.swapHeldItem(ItemStack.EMPTY, false);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Constants.LOGGER.error("[BATTLE_CLONE] Error handling Pokemon fainted event", e);
            }
            
            return Unit.INSTANCE;
        });
    }
    
    /**
     * Register a battle to be tracked for stuck battle detection.
     * Called when a Battle Clone battle starts.
     */
    public static void registerBattleTimer(UUID battleId, UUID playerUUID, String cloneName) {
        // put replaces any timer already held for this battle id, which restarts its clock and
        // turn count.
        ACTIVE_BATTLE_TIMERS.put(battleId, new BattleTimerData(battleId, playerUUID, cloneName));
        Constants.LOGGER.debug("Registered battle timer for battle {}", battleId);
    }
    
    /**
     * Unregister a battle timer when a battle ends.
     */
    public static void unregisterBattleTimer(UUID battleId) {
        // Removing an id that is not tracked does nothing here, so this is called on every end
        // path without checking first.
        ACTIVE_BATTLE_TIMERS.remove(battleId);
        CobblemonSecretBaseTrainer.untrackBattle(battleId);
        Constants.LOGGER.debug("Unregistered battle timer for battle {}", battleId);
    }
    
    /**
     * Check if a battle is being tracked for stuck detection.
     */
    public static boolean isTrackedBattle(UUID battleId) {
        return ACTIVE_BATTLE_TIMERS.containsKey(battleId);
    }
    
    /**
     * Container for battle timer data used in stuck battle detection.
     */
    public static class BattleTimerData {
        public final UUID battleId;
        public final UUID playerUUID;
        public final String cloneName;
        public long lastTurnChangeTime;
        public int lastKnownTurn;
        
        public BattleTimerData(UUID battleId, UUID playerUUID, String cloneName) {
            this.battleId = battleId;
            this.playerUUID = playerUUID;
            this.cloneName = cloneName;
            this.lastTurnChangeTime = System.currentTimeMillis();
            this.lastKnownTurn = -1;
        }
        
        public long getSecondsSinceLastTurnChange() {
            // Integer division floors the result. For example, 4999 ms since the last turn reads
            // as 4 seconds.
            return (System.currentTimeMillis() - lastTurnChangeTime) / 1000;
        }
    }
    
    /**
     * Register XP modifier for Battle Clone battles.
     * Scales XP gained in Battle Clone battles by the server config multiplier.
     */
    private void registerCloneBattleXpModifier() {
        CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.subscribe(Priority.NORMAL, event -> {
            try {
                Pokemon pokemon = event.getPokemon();
                
                // Check if this Pokemon is participating in a Battle Clone battle
                if (pokemonInBattleCloneBattles.contains(pokemon.getUuid())) {
                    double multiplier = ServerConfig.get().getCloneBattleXpMultiplier();
                    int originalXp = event.getExperience();
                    // The result is rounded to the nearest whole number. For example, 37 XP with a
                    // 0.5 multiplier gives 18.5, which rounds to 19. The multiplier is read on
                    // every event, so config changes apply to the next gain.
                    int modifiedXp = (int) Math.round(originalXp * multiplier);
                    
                    event.setExperience(modifiedXp);
                    
                    // Only reductions are logged. Multipliers of 1.0 or more change the XP
                    // silently.
                    if (multiplier < 1.0) {
                        Constants.LOGGER.debug("[BATTLE_CLONE] XP modified for clone battle: {} -> {} ({}x multiplier)", 
                            originalXp, modifiedXp, multiplier);
                    }
                }
            } catch (Exception e) {
                Constants.LOGGER.error("[BATTLE_CLONE] Error modifying XP for clone battle", e);
            }
            
            return Unit.INSTANCE;
        });
        
        Constants.LOGGER.info("Registered Battle Clone XP modifier (server config: {}x)", ServerConfig.get().getCloneBattleXpMultiplier());
    }

}
