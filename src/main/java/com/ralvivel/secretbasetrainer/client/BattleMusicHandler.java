/*
 * Ties background music to Cobblemon battles that the mod tracks for clones. init subscribes once
 * to three events. On battle start it looks up a music file name for the battle and, when there is
 * one, registers it with BattleMusicManager under the battle ID and starts playback. On flee or
 * victory it unregisters music for that battle ID.
 */
package com.ralvivel.secretbasetrainer.client;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedPostEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.Constants;
import com.ralvivel.secretbasetrainer.client.audio.BattleMusicManager;

import java.util.UUID;

import kotlin.Unit;

/**
 * Handles music for clone battles.
 */
public class BattleMusicHandler {
    
    /**
     * Guards init so repeated calls do not subscribe the same listeners twice.
     */
    private static boolean initialized = false;
    
    /**
     * Initialize the battle music handler
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        
        Constants.LOGGER.info("Initializing Battle Music Handler");
        
        // Subscribe to battle start event
        CobblemonEvents.BATTLE_STARTED_POST.subscribe(Priority.NORMAL, (BattleStartedPostEvent event) -> {
            try {
                UUID battleId = event.getBattle().getBattleId();
                Constants.LOGGER.debug("Battle started: {}", battleId);
                
                // Only tracked battles with a non-empty music name get music; other battles are
                // left alone.
                if (CobblemonSecretBaseTrainer.isTrackedBattle(battleId)) {
                    String musicFileName = CobblemonSecretBaseTrainer.getBattleMusic(battleId);

                    if (musicFileName != null && !musicFileName.isEmpty()) {
                        Constants.LOGGER.info("Starting battle music for Battle Clone battle: {}", musicFileName);

                        BattleMusicManager.registerBattleMusic(battleId, musicFileName);
                        // Playback starts after the file has been registered under the same battle
                        // ID.
                        BattleMusicManager.startBattleMusic(battleId);
                    }
                }
            } catch (Exception e) {
                Constants.LOGGER.error("Error in battle start music handler: {}", e.getMessage(), e);
            }
            // The listener is a Kotlin function type, so the lambda must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        
        // Subscribe to battle end events to stop music
        CobblemonEvents.BATTLE_FLED.subscribe(Priority.NORMAL, (BattleFledEvent event) -> {
            try {
                UUID battleId = event.getBattle().getBattleId();
                Constants.LOGGER.debug("Battle fled: {}", battleId);
                // Called for every fled battle, whether or not music was ever registered for it.
                BattleMusicManager.unregisterBattleMusic(battleId);
            } catch (Exception e) {
                Constants.LOGGER.error("Error in battle fled music handler: {}", e.getMessage(), e);
            }
            return Unit.INSTANCE;
        });
        
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, (BattleVictoryEvent event) -> {
            try {
                UUID battleId = event.getBattle().getBattleId();
                Constants.LOGGER.debug("Battle victory: {}", battleId);
                // Victory ends a battle just as fleeing does, so it unregisters the same battle
                // ID.
                BattleMusicManager.unregisterBattleMusic(battleId);
            } catch (Exception e) {
                Constants.LOGGER.error("Error in battle victory music handler: {}", e.getMessage(), e);
            }
            return Unit.INSTANCE;
        });
        
        Constants.LOGGER.info("Battle Music Handler initialized successfully");
    }
}
