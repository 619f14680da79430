/*
 * Registers each custom payload with NeoForge networking and handles it. Server-bound packets go
 * to private handlers. These look up the target clone by entity id in the sender's level, check
 * permission, and then change the clone, the co-op queue or the server config, or reply with data
 * packets. Client-bound packets reach client classes by reflection on their names, so this class
 * has no compile-time reference to them, and any failure there is logged instead of thrown. Most
 * clone handlers share canConfigureClone, and some add an operator level 2 gate. registerPackets
 * must run before any of these packets arrive.
 */
package com.ralvivel.secretbasetrainer.neoforge.network;

import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.Constants;
import com.ralvivel.secretbasetrainer.audio.MusicFileIndex;
import com.ralvivel.secretbasetrainer.battle.CloneCoopMatchmaking;
import com.ralvivel.secretbasetrainer.config.ServerConfig;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueEntry;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueOption;
import com.ralvivel.secretbasetrainer.dialogue.CloneDialogueUtils;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.entity.WalkingBattleCloneEntity;
import com.ralvivel.secretbasetrainer.menu.BattleCloneRewardsMenu;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.BattleMusicPacket;
import com.ralvivel.secretbasetrainer.network.CloseCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.CloseDialoguePacket;
import com.ralvivel.secretbasetrainer.network.DialogueChoicePacket;
import com.ralvivel.secretbasetrainer.network.DialogueConfigPacket;
import com.ralvivel.secretbasetrainer.network.FullTeamDataPacket;
import com.ralvivel.secretbasetrainer.network.LoadTeamPacket;
import com.ralvivel.secretbasetrainer.network.MusicFilePacket;
import com.ralvivel.secretbasetrainer.network.MusicListPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneConfigPacket;
import com.ralvivel.secretbasetrainer.network.OpenDialoguePacket;
import com.ralvivel.secretbasetrainer.network.OpenRewardsPacket;
import com.ralvivel.secretbasetrainer.network.OwnerBattlePacket;
import com.ralvivel.secretbasetrainer.network.RemoveClonePacket;
import com.ralvivel.secretbasetrainer.network.RequestFullTeamPacket;
import com.ralvivel.secretbasetrainer.network.RequestMusicListPacket;
import com.ralvivel.secretbasetrainer.network.RequestMusicPacket;
import com.ralvivel.secretbasetrainer.network.RequestTeamPacket;
import com.ralvivel.secretbasetrainer.network.StartCloneBattlePacket;
import com.ralvivel.secretbasetrainer.network.SyncSkinPacket;
import com.ralvivel.secretbasetrainer.network.TeamInfoPacket;
import com.ralvivel.secretbasetrainer.network.TestDialoguePacket;
import com.ralvivel.secretbasetrainer.network.ToggleCloneCoopQueuePacket;
import com.ralvivel.secretbasetrainer.network.UpdateRewardCommandPacket;
import com.ralvivel.secretbasetrainer.network.UpdateServerConfigPacket;
import com.ralvivel.secretbasetrainer.network.UpdateSkinPacket;
import com.ralvivel.secretbasetrainer.network.UploadSkinPacket;
import com.ralvivel.secretbasetrainer.platform.neoforge.NetworkHelperImpl;
import com.ralvivel.secretbasetrainer.skin.ServerSkinManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Holds only static methods and no fields, so all state touched here lives on the clone entities,
 * ServerConfig and CloneCoopMatchmaking.
 */
public class NeoForgeNetworkHandler {
    /**
     * Grants configuration rights to the clone's owner, or to a player with permission level 2
     * when the server config lets admins edit other clones. A clone with a null owner UUID can
     * only be configured through the admin path. For example, player B at level 2 on a clone owned
     * by A gets false while the admin flag is off, and true once it is on.
     */
    private static boolean canConfigureClone(ServerPlayer player, BattleCloneEntity clone) {
        var ownerUUID = clone.getOwnerUUID();
        boolean canAdminConfigureOthers = player.hasPermissions(2)
                && ServerConfig.get().canAdminsEditOtherClones();
        return (ownerUUID != null && ownerUUID.equals(player.getUUID())) || canAdminConfigureOthers;
    }

    /**
     * Finds the clone a config packet targets and returns null when the level is not a
     * ServerLevel, nothing is found, or the entity is neither clone type. A static
     * BattleCloneEntity is returned without a permission check, so the caller checks it. A
     * WalkingBattleCloneEntity is checked here first. Only then is restoreStaticClone called, and
     * its result is returned, so a denied player never triggers that call.
     */
    private static BattleCloneEntity resolveConfigTargetClone(ServerPlayer player, int entityId, UUID entityUuid) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        // Looks up the stable UUID first and falls back to the numeric entity id only when the
        // UUID finds nothing in this level.
        var target = serverLevel.getEntity(entityUuid);
        if (target == null) {
            target = player.level().getEntity(entityId);
        }
        if (target instanceof BattleCloneEntity battleClone) {
            return battleClone;
        }
        if (!(target instanceof WalkingBattleCloneEntity walkingClone)) {
            return null;
        }
        var ownerUUID = walkingClone.getOwnerUUID();
        // Repeats the canConfigureClone rule inline because that helper only accepts a
        // BattleCloneEntity.
        boolean canConfigure = (ownerUUID != null && ownerUUID.equals(player.getUUID()))
                || (player.hasPermissions(2) && ServerConfig.get().canAdminsEditOtherClones());
        return canConfigure ? walkingClone.restoreStaticClone(serverLevel) : null;
    }

    /**
     * Binds each payload type and its stream codec to a handler. Server receivers pass
     * context.player(), the sender, to the handler. Each client receiver follows the same pattern:
     * Class.forName on a fixed class name, getMethod with exact parameter types, a static invoke
     * with a null target, and a catch that only logs.
     */
    public static void registerPackets() {
        Constants.LOGGER.debug("Registering NeoForge network packets...");

        // Server-bound packets
        NetworkHelperImpl.registerServerReceiver(BattleConfigPacket.TYPE, BattleConfigPacket.STREAM_CODEC, 
                context -> handleBattleConfig(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(DialogueConfigPacket.TYPE, DialogueConfigPacket.STREAM_CODEC,
                context -> handleDialogueConfig(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(DialogueChoicePacket.TYPE, DialogueChoicePacket.STREAM_CODEC,
                context -> handleDialogueChoice(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(TestDialoguePacket.TYPE, TestDialoguePacket.STREAM_CODEC,
                context -> handleTestDialogue(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(StartCloneBattlePacket.TYPE, StartCloneBattlePacket.STREAM_CODEC,
                context -> handleStartCloneBattle(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(ToggleCloneCoopQueuePacket.TYPE, ToggleCloneCoopQueuePacket.STREAM_CODEC,
                context -> handleToggleCloneCoopQueue(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(OwnerBattlePacket.TYPE, OwnerBattlePacket.STREAM_CODEC, 
                context -> handleOwnerBattle(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(RemoveClonePacket.TYPE, RemoveClonePacket.STREAM_CODEC, 
                context -> handleRemoveClone(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(OpenRewardsPacket.TYPE, OpenRewardsPacket.STREAM_CODEC, 
                context -> handleOpenRewards(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(UpdateRewardCommandPacket.TYPE, UpdateRewardCommandPacket.STREAM_CODEC, 
                context -> handleUpdateRewardCommand(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(UpdateServerConfigPacket.TYPE, UpdateServerConfigPacket.STREAM_CODEC, 
                context -> handleUpdateServerConfig(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(UpdateSkinPacket.TYPE, UpdateSkinPacket.STREAM_CODEC, 
                context -> handleUpdateSkin(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(UploadSkinPacket.TYPE, UploadSkinPacket.STREAM_CODEC, 
                context -> handleUploadSkin(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(RequestTeamPacket.TYPE, RequestTeamPacket.STREAM_CODEC, 
                context -> handleRequestTeam(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(LoadTeamPacket.TYPE, LoadTeamPacket.STREAM_CODEC, 
                context -> handleLoadTeam(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(RequestFullTeamPacket.TYPE, RequestFullTeamPacket.STREAM_CODEC, 
                context -> handleRequestFullTeam(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(RequestMusicPacket.TYPE, RequestMusicPacket.STREAM_CODEC, 
                context -> handleRequestMusic(context.payload(), context.player()));
        NetworkHelperImpl.registerServerReceiver(RequestMusicListPacket.TYPE, RequestMusicListPacket.STREAM_CODEC, 
                context -> handleRequestMusicList(context.payload(), context.player()));
        
        // Client-bound packet handlers; client classes are resolved by reflection
        NetworkHelperImpl.registerClientReceiver(SyncSkinPacket.TYPE, SyncSkinPacket.STREAM_CODEC, context -> {
            // getMethod matches exact parameter types, so the client class must expose a public
            // static receiveSkinFromServer(String, byte[]). A missing class or method throws into
            // the catch below and is only logged, so the skin is silently not applied.
            try {
                Class<?> skinManagerClass = Class.forName("com.ralvivel.secretbasetrainer.client.skin.CloneSkinManager");
                var method = skinManagerClass.getMethod("receiveSkinFromServer", String.class, byte[].class);
                method.invoke(null, context.payload().skinName(), context.payload().skinData());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle skin sync packet", e);
            }
        });
        
        NetworkHelperImpl.registerClientReceiver(TeamInfoPacket.TYPE, TeamInfoPacket.STREAM_CODEC, context -> {
            try {
                Class<?> handlerClass = Class.forName("com.ralvivel.secretbasetrainer.client.screen.TeamViewHandler");
                // The team list is looked up as the raw List.class because generic type arguments
                // are erased at runtime; the entity id must match a primitive int parameter.
                var method = handlerClass.getMethod("handleTeamInfo", int.class, List.class);
                method.invoke(null, context.payload().entityId(), context.payload().team());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle team info packet", e);
            }
        });
        
        NetworkHelperImpl.registerClientReceiver(FullTeamDataPacket.TYPE, FullTeamDataPacket.STREAM_CODEC, context -> {
            try {
                Class<?> handlerClass = Class.forName("com.ralvivel.secretbasetrainer.client.screen.FullTeamDataHandler");
                // Forwards the clone's entity id, display name and the Pokémon JSON strings built
                // by handleRequestFullTeam on the server.
                var method = handlerClass.getMethod("handleFullTeamData", int.class, String.class, List.class);
                method.invoke(null, context.payload().entityId(), context.payload().cloneName(),
                        context.payload().pokemonJsonList());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle full team data packet", e);
            }
        });

        NetworkHelperImpl.registerClientReceiver(BattleMusicPacket.TYPE, BattleMusicPacket.STREAM_CODEC, context -> {
            try {
                Class<?> musicManagerClass = Class.forName("com.ralvivel.secretbasetrainer.client.audio.BattleMusicManager");
                // A stop packet only unregisters the battle's music. Otherwise the file name is
                // registered before startBattleMusic runs, because the start call receives only
                // the battle id.
                if (context.payload().stop()) {
                    var method = musicManagerClass.getMethod("unregisterBattleMusic", UUID.class);
                    method.invoke(null, context.payload().battleId());
                } else {
                    var registerMethod = musicManagerClass.getMethod("registerBattleMusic", UUID.class, String.class);
                    registerMethod.invoke(null, context.payload().battleId(), context.payload().musicFileName());
                    var startMethod = musicManagerClass.getMethod("startBattleMusic", UUID.class);
                    startMethod.invoke(null, context.payload().battleId());
                }
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle battle music packet", e);
            }
        });

        NetworkHelperImpl.registerClientReceiver(MusicFilePacket.TYPE, MusicFilePacket.STREAM_CODEC, context -> {
            try {
                Class<?> musicManagerClass = Class.forName("com.ralvivel.secretbasetrainer.client.audio.BattleMusicManager");
                // Delivers the bytes read by handleRequestMusic, keyed by the same battle id the
                // client asked with.
                var method = musicManagerClass.getMethod("receiveMusicFromServer", UUID.class, String.class, byte[].class);
                method.invoke(null, context.payload().battleId(), context.payload().fileName(),
                        context.payload().fileData());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle music file packet", e);
            }
        });

        NetworkHelperImpl.registerClientReceiver(MusicListPacket.TYPE, MusicListPacket.STREAM_CODEC, context -> {
            try {
                Class<?> cacheClass = Class.forName("com.ralvivel.secretbasetrainer.client.audio.ClientMusicListCache");
                // Hands the file names built by handleRequestMusicList to the client cache.
                var method = cacheClass.getMethod("updateFromServer", List.class);
                method.invoke(null, context.payload().fileNames());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle music list packet", e);
            }
        });

        NetworkHelperImpl.registerClientReceiver(OpenDialoguePacket.TYPE, OpenDialoguePacket.STREAM_CODEC, context -> {
            try {
                Class<?> handlerClass = Class.forName("com.ralvivel.secretbasetrainer.client.screen.DialogueScreenHandler");
                // Opening and closing dialogue go to the same client handler class, each receiving
                // the whole packet object.
                var method = handlerClass.getMethod("openDialogue", OpenDialoguePacket.class);
                method.invoke(null, context.payload());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle open dialogue packet", e);
            }
        });

        NetworkHelperImpl.registerClientReceiver(CloseDialoguePacket.TYPE, CloseDialoguePacket.STREAM_CODEC, context -> {
            try {
                Class<?> handlerClass = Class.forName("com.ralvivel.secretbasetrainer.client.screen.DialogueScreenHandler");
                var method = handlerClass.getMethod("closeDialogue", CloseDialoguePacket.class);
                method.invoke(null, context.payload());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle close dialogue packet", e);
            }
        });

        NetworkHelperImpl.registerClientReceiver(OpenCloneBattleScreenPacket.TYPE, OpenCloneBattleScreenPacket.STREAM_CODEC, context -> {
            try {
                Class<?> handlerClass = Class.forName("com.ralvivel.secretbasetrainer.client.screen.BattleCloneChallengeScreenHandler");
                // Challenge screen open and close share one client handler class; the close
                // receiver below uses closeBattleScreen on it.
                var method = handlerClass.getMethod("openBattleScreen", OpenCloneBattleScreenPacket.class);
                method.invoke(null, context.payload());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle open battle challenge packet", e);
            }
        });

        NetworkHelperImpl.registerClientReceiver(OpenCloneConfigPacket.TYPE, OpenCloneConfigPacket.STREAM_CODEC, context -> {
            try {
                Class<?> handlerClass = Class.forName("com.ralvivel.secretbasetrainer.client.screen.BattleCloneConfigScreenHandler");
                // Opens the clone config screen on the client from the packet's data.
                var method = handlerClass.getMethod("openConfigScreen", OpenCloneConfigPacket.class);
                method.invoke(null, context.payload());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle open clone config packet", e);
            }
        });

        NetworkHelperImpl.registerClientReceiver(CloseCloneBattleScreenPacket.TYPE, CloseCloneBattleScreenPacket.STREAM_CODEC, context -> {
            try {
                Class<?> handlerClass = Class.forName("com.ralvivel.secretbasetrainer.client.screen.BattleCloneChallengeScreenHandler");
                var method = handlerClass.getMethod("closeBattleScreen", CloseCloneBattleScreenPacket.class);
                method.invoke(null, context.payload());
            } catch (Exception e) {
                Constants.LOGGER.error("Failed to handle close battle challenge packet", e);
            }
        });
        
        Constants.LOGGER.debug("NeoForge network packets registered");
    }
    
    public static void registerClientPackets() {
        // Client-side packet handlers are registered in registerPackets()
    }
    
    /**
     * Runs the checks in order: entity type, configure permission, server level, then size. Wrong
     * entity, missing permission or a non-server level return with no message. The size limit
     * comes from ServerSkinManager.MAX_SKIN_BYTES, and the check is strictly greater-than, so data
     * of exactly that length passes. The clone's selected skin is set and synced to players
     * tracking it only when saveSkin returns true. On false the clone is left unchanged and the
     * player is told.
     */
    private static void handleUploadSkin(UploadSkinPacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (!(entity instanceof BattleCloneEntity clone)) return;
        
        // Check configure permission
        if (!canConfigureClone(player, clone)) return;
        
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        
        // Validate file size (16KB max)
        if (packet.skinData().length > ServerSkinManager.MAX_SKIN_BYTES) {
            player.sendSystemMessage(Component.literal("§cSkin file too large! Max 16KB."));
            return;
        }

        
        
        // Save skin
        if (ServerSkinManager.saveSkin(serverLevel, packet.skinName(), packet.skinData())) {
            // Update entity
            clone.setSelectedSkin(packet.skinName());
            
            // Sync to tracking players
            ServerSkinManager.syncSkinToTracking(clone);
            
            player.sendSystemMessage(Component.literal("§aSkin uploaded and synced!"));
        } else {
            player.sendSystemMessage(Component.literal("§cFailed to save skin. Invalid format?"));
        }
    }
    
    /**
     * Switches only the clone's selected skin name. Nothing is uploaded or synced from here, and
     * the name is passed through unchecked.
     */
    private static void handleUpdateSkin(UpdateSkinPacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (!(entity instanceof BattleCloneEntity clone)) return;
        
        // Check configure permission
        if (!canConfigureClone(player, clone)) return;
        
        clone.setSelectedSkin(packet.selectedSkin());
    }
    
    /**
     * Resolves the clone by UUID or id, which may turn a walking clone into a static one. It then
     * checks permission again, since a static clone comes back from the resolver unchecked. A null
     * result returns without a message. The full configure call runs first, followed by the
     * cooldown and the saved-team pool.
     */
    private static void handleBattleConfig(BattleConfigPacket packet, ServerPlayer player) {
        BattleCloneEntity clone = resolveConfigTargetClone(player, packet.entityId(), packet.entityUuid());
        if (clone != null) {
            if (canConfigureClone(player, clone)) {
                // Logged at info level on every config packet, not only at debug.
                Constants.LOGGER.info("SECRET BASE TRAINER: Received config packet with forcedBattleLevel={}", packet.forcedBattleLevel());
                clone.configure(packet.battleFormat(), packet.levelLimitEnabled(),
                              packet.noBagItems(), packet.noHeldItems(), packet.monotype(), packet.noLegendary(), packet.battleFormatCustom(),
                              packet.levelLimit(), packet.aiDifficulty(), packet.teamSizeEnabled(), packet.teamSizeLimit(),
                              packet.requireRewards(), packet.customName(), packet.selectedSkin(), packet.forcedBattleLevel(),
                              packet.noTera(), packet.noDynamax(),
                              packet.teraSlotRestrictionEnabled(), packet.allowedTeraSlots(),
                              packet.dynamaxSlotRestrictionEnabled(), packet.allowedDynamaxSlots(),
                              packet.infiniteRewards(), packet.randomSavedTeamsOnChallenge(),
                              packet.coopBattleEnabled(), packet.battleMusic(), packet.linkId(),
                              packet.requiredDefeatLinkIds(), packet.requiredDefeatsLockedMessage(),
                              packet.lineOfSightBattleEnabled(), packet.lineOfSightBattleRange(),
                              packet.randomWalkingEnabled(), packet.randomWalkingRadius());
                clone.setBattleCooldownMinutes(packet.battleCooldownMinutes());
                // Passes the pool names and encoded data together in one call rather than one
                // entry at a time.
                clone.replaceSavedTeamPoolFromEncoded(packet.savedTeamPoolNames(), packet.savedTeamPoolEncoded());
                player.sendSystemMessage(Component.literal("Battle Clone configured successfully!"));
            } else {
                player.sendSystemMessage(Component.literal("You don't have permission to configure this Battle Clone!"));
            }
        }
    }

    /**
     * Needs both operator level 2 and canConfigureClone, so an owner below level 2 is refused. The
     * packet's entry and option records are rebuilt in order into domain objects and sanitized.
     * Only one of the two dialogue sets is replaced, chosen by the line-of-sight flag, and the
     * other set is left untouched.
     */
    private static void handleDialogueConfig(DialogueConfigPacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (!(entity instanceof BattleCloneEntity clone)) return;

        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal(
                    "\u00a7cYou need operator level 2 to configure dialogues."));
            return;
        }

        if (!canConfigureClone(player, clone)) {
            player.sendSystemMessage(Component.literal(
                    "You don't have permission to configure this Battle Clone!"));
            return;
        }

        // Each option carries its text, command, start-battle flag and jump target, and each entry
        // keeps its once-per-player flag.
        List<CloneDialogueEntry> entries = new ArrayList<>();
        for (DialogueConfigPacket.DialogueEntryData entryData : packet.entries()) {
            List<CloneDialogueOption> options = new ArrayList<>();
            for (DialogueConfigPacket.DialogueOptionData optionData : entryData.options()) {
                options.add(new CloneDialogueOption(optionData.text(), optionData.command(), optionData.startBattleOnSelect(), optionData.jumpToLine()));
            }
            entries.add(new CloneDialogueEntry(entryData.text(), options, entryData.oncePerPlayer()));
        }

        // Applied in both branches; the non-line-of-sight branch also passes the same two values
        // again to setDialogueConfiguration.
        clone.setVictoryDialogueConfiguration(packet.victoryDialogueOnWin(), packet.victoryDialogueStartLine());

        if (packet.lineOfSightDialogue()) {
            clone.setLineOfSightDialogueConfiguration(CloneDialogueUtils.sanitize(entries));
        } else {
            clone.setDialogueConfiguration(CloneDialogueUtils.sanitize(entries), packet.startBattleAfterDialogue(), packet.victoryDialogueOnWin(), packet.victoryDialogueStartLine());
        }
        // After the replacement, so the start line is clamped against the new line-of-sight set.
        clone.setLineOfSightVictoryDialogueConfiguration(packet.lineOfSightVictoryDialogueOnWin(), packet.lineOfSightVictoryDialogueStartLine());
        // Sent after either branch. There is no failure path once the permission checks pass.
        player.sendSystemMessage(Component.literal("Dialogue configuration updated."));
    }

    /**
     * Has no permission check, so any player may send choices. The step and option indexes go
     * straight to the clone, and this method does not check them.
     */
    private static void handleDialogueChoice(DialogueChoicePacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (!(entity instanceof BattleCloneEntity clone)) return;
        clone.handleDialogueChoice(player, packet.stepIndex(), packet.optionIndex());
    }

    /**
     * Uses the same two gates as handleDialogueConfig. The flag selects whether the line-of-sight
     * dialogue set or the regular set is started for the test.
     */
    private static void handleTestDialogue(TestDialoguePacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (!(entity instanceof BattleCloneEntity clone)) return;

        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal(
                    "\u00a7cYou need operator level 2 to test dialogues."));
            return;
        }

        if (!canConfigureClone(player, clone)) {
            player.sendSystemMessage(Component.literal(
                    "You don't have permission to configure this Battle Clone!"));
            return;
        }

        clone.startDialogueForTest(player, packet.lineOfSightDialogue());
    }
    
    /**
     * Uses canConfigureClone, so an admin allowed by the server flag can also start the owner
     * battle, not only the owner.
     */
    private static void handleOwnerBattle(OwnerBattlePacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (entity instanceof BattleCloneEntity clone) {
            if (canConfigureClone(player, clone)) {
                clone.startOwnerBattleFromConfig(player);
            } else {
                player.sendSystemMessage(Component.literal("You don't have permission to start battle on this Battle Clone!"));
            }
        }
    }
    
    /**
     * Drops each non-empty reward slot as an item entity half a block above the clone's position.
     * The slot is then cleared, and the clone is discarded last, so no reward is lost with the
     * entity. The dropped entity gets a copy of the stack, so it does not share the object that
     * was in the inventory. A denied player gets no message.
     */
    private static void handleRemoveClone(RemoveClonePacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (entity instanceof BattleCloneEntity clone) {
            if (canConfigureClone(player, clone)) {
                // Drop all reward items
                var inventory = clone.getRewardInventory();
                for (int i = 0; i < inventory.getContainerSize(); i++) {
                    var stack = inventory.getItem(i);
                    if (!stack.isEmpty()) {
                        var itemEntity = new net.minecraft.world.entity.item.ItemEntity(
                            player.level(), clone.getX(), clone.getY() + 0.5, clone.getZ(), stack.copy()
                        );
                        player.level().addFreshEntity(itemEntity);
                        inventory.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                    }
                }
                // Remove the clone
                clone.discard();
                player.sendSystemMessage(Component.literal("Battle Clone removed! Reward items dropped."));
            }
        }
    }
    
    /**
     * The anonymous MenuProvider builds the menu directly on the clone's reward inventory, so
     * changes in the menu land in the clone's container. The extra-data writer sends the clone's
     * entity id to the client with the menu-open packet. A denied player gets no message.
     */
    private static void handleOpenRewards(OpenRewardsPacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (entity instanceof BattleCloneEntity clone) {
            if (canConfigureClone(player, clone)) {
                // Open the rewards menu
                player.openMenu(new MenuProvider() {
                    @Override
                    public Component getDisplayName() {
                        return Component.literal("Battle Clone Rewards");
                    }
                    
                    @Override
                    public AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory playerInventory, Player player) {
                        return new BattleCloneRewardsMenu(containerId, playerInventory, clone.getRewardInventory(), clone);
                    }
                }, buf -> buf.writeInt(clone.getId()));
            }
        }
    }
    
    /**
     * The operator check runs before the entity lookup, so a non-operator is refused even if the
     * entity is missing. After both checks the win command, its once-per-player flag and the loss
     * command are all overwritten, and no confirmation is sent.
     */
    private static void handleUpdateRewardCommand(UpdateRewardCommandPacket packet, ServerPlayer player) {
        // Check operator permissions (level 2+)
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("§cYou need operator level 2 to set reward commands."));
            return;
        }
        
        var entity = player.level().getEntity(packet.entityId());
        if (entity instanceof BattleCloneEntity clone) {
            if (canConfigureClone(player, clone)) {
                clone.setRewardWinCommand(packet.winCommand());
                clone.setRewardWinCommandOnePerPlayer(packet.onePerPlayer());
                clone.setRewardLossCommand(packet.lossCommand());
            } else {
                player.sendSystemMessage(Component.literal("You don't have permission to configure this Battle Clone!"));
            }
        }
    }
    
    /**
     * Changes server-wide settings gated only by operator level 2, with no clone involved. The
     * four values are set in memory first, and the adminsCanEditOtherClones value is read by later
     * permission checks in this class. They are written to disk only when getConfigDir returns
     * non-null; otherwise they last only in memory.
     */
    private static void handleUpdateServerConfig(UpdateServerConfigPacket packet, ServerPlayer player) {
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("§cYou need operator level 2 to change server config."));
            return;
        }
        var config = ServerConfig.get();
        config.setCloneBattleXpMultiplier(packet.cloneBattleXpMultiplier());
        config.setStuckBattleTimeoutEnabled(packet.stuckBattleTimeoutEnabled());
        config.setStuckBattleTimeoutSeconds(packet.stuckBattleTimeoutSeconds());
        config.setAdminsCanEditOtherClones(packet.adminsCanEditOtherClones());
        // Save to disk
        var configDir = CobblemonSecretBaseTrainer.getConfigDir();
        if (configDir != null) ServerConfig.save(configDir);
    }
    
    /**
     * Allows viewing when the player may configure the clone or the clone is configured. Otherwise
     * no reply is sent. Each Pokémon becomes a summary with empty strings for missing parts. For
     * example, an unnamed single-type Pokémon with no held item sends nickname "", secondaryType
     * "" and heldItem "". The reply goes to the client's TeamViewHandler through the
     * TeamInfoPacket receiver.
     */
    private static void handleRequestTeam(RequestTeamPacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (!(entity instanceof BattleCloneEntity clone)) return;
        
        // Allow team viewing for players who can configure the clone or for configured clones
        if (canConfigureClone(player, clone) || clone.isConfigured()) {
            var team = clone.getClonedTeam();
            var summaries = new ArrayList<TeamInfoPacket.PokemonSummary>();
            
            for (var pokemon : team) {
                // Get basic info
                String species = pokemon.getSpecies().getName();
                String nickname = pokemon.getNickname() != null ? pokemon.getNickname().getString() : "";
                int level = pokemon.getLevel();
                
                // Get type info
                String primaryType = pokemon.getPrimaryType().getName();
                String secondaryType = pokemon.getSecondaryType() != null ? 
                    pokemon.getSecondaryType().getName() : "";
                
                // Get held item
                String heldItem = "";
                if (pokemon.heldItem() != null && !pokemon.heldItem().isEmpty()) {
                    heldItem = pokemon.heldItem().getHoverName().getString();
                }
                
                // Get ability
                String ability = pokemon.getAbility().getTemplate().getName();
                
                summaries.add(new TeamInfoPacket.PokemonSummary(
                    species, nickname, level, primaryType, secondaryType, heldItem, ability
                ));
            }
            
            // Send team info back to client
            NetworkHelperImpl.sendToClient(player, new TeamInfoPacket(clone.getId(), summaries));
        }
    }

    /**
     * Removes the player from any co-op queue before the solo start, so a pending co-op entry
     * cannot match after this request. A clone that fails the screen checks gets its screen
     * closed. A started battle closes the screen, and a failed start reopens it to refresh its
     * state.
     */
    private static void handleStartCloneBattle(StartCloneBattlePacket packet, ServerPlayer player) {
        BattleCloneEntity clone = getCloneForChallenge(player, packet.entityId());
        if (clone == null) {
            return;
        }
        CloneCoopMatchmaking.leaveQueue(player);
        if (!canUseChallengeScreen(player, clone, true)) {
            clone.closeBattleChallengeScreen(player);
            return;
        }
        if (clone.startConfiguredBattleFromChallenge(player)) {
            clone.closeBattleChallengeScreen(player);
        } else {
            clone.openBattleChallengeScreen(player);
        }
    }

    /**
     * Eligibility is checked, with warnings, only when joining. A player who is already queued can
     * always leave. QUEUED and LEFT_QUEUE only refresh the caller's screen. Any other state with a
     * partner is treated as a match: the partner is checked again quietly, and if that fails only
     * the caller is told and both screens refresh. A successful start closes both screens, and a
     * failure reopens both.
     */
    private static void handleToggleCloneCoopQueue(ToggleCloneCoopQueuePacket packet, ServerPlayer player) {
        BattleCloneEntity clone = getCloneForChallenge(player, packet.entityId());
        if (clone == null) {
            return;
        }
        boolean alreadyQueued = CloneCoopMatchmaking.isQueuedForClone(player, clone);
        if (!alreadyQueued) {
            if (!canUseChallengeScreen(player, clone, true)) {
                clone.closeBattleChallengeScreen(player);
                return;
            }
            if (!clone.canQueueForCoop(player, true)) {
                clone.openBattleChallengeScreen(player);
                return;
            }
        }

        CloneCoopMatchmaking.ToggleResult result = CloneCoopMatchmaking.toggleQueue(player, clone);
        if (result.state() == CloneCoopMatchmaking.QueueState.QUEUED
                || result.state() == CloneCoopMatchmaking.QueueState.LEFT_QUEUE) {
            clone.openBattleChallengeScreen(player);
            return;
        }

        ServerPlayer partner = result.partner();
        if (partner == null) {
            clone.openBattleChallengeScreen(player);
            return;
        }
        // Warnings are off for the partner so that player receives no messages caused by someone
        // else's request.
        if (!canUseChallengeScreen(partner, clone, false) || !clone.canQueueForCoop(partner, false)) {
            player.sendSystemMessage(Component.literal(
                    "§cThe other player can no longer join this co-op battle."));
            clone.openBattleChallengeScreen(player);
            clone.openBattleChallengeScreen(partner);
            return;
        }
        if (clone.startCoopBattle(player, partner)) {
            clone.closeBattleChallengeScreen(player);
            clone.closeBattleChallengeScreen(partner);
        } else {
            clone.openBattleChallengeScreen(player);
            clone.openBattleChallengeScreen(partner);
        }
    }

    /**
     * Accepts only a static BattleCloneEntity. Unlike the config path, a walking clone is not
     * restored here and yields null.
     */
    private static BattleCloneEntity getCloneForChallenge(ServerPlayer player, int entityId) {
        var entity = player.level().getEntity(entityId);
        return entity instanceof BattleCloneEntity clone ? clone : null;
    }

    /**
     * Returns true only for a non-null, configured clone without configured dialogues. A clone
     * with dialogue cannot use this screen. sendWarnings controls only whether the reason is
     * messaged, not the result.
     */
    private static boolean canUseChallengeScreen(ServerPlayer player, BattleCloneEntity clone, boolean sendWarnings) {
        if (clone == null) {
            return false;
        }
        if (!clone.isConfigured()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("This Battle Clone hasn't been configured yet!"));
            }
            return false;
        }
        if (clone.hasConfiguredDialogues()) {
            if (sendWarnings) {
                player.sendSystemMessage(Component.literal("This Battle Clone uses dialogue before battles."));
            }
            return false;
        }
        return true;
    }
    
    /**
     * An empty JSON list is refused with a message. Otherwise the list is loaded using the level's
     * registry access, and the success message follows without looking at any result from the
     * load.
     */
    private static void handleLoadTeam(LoadTeamPacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (!(entity instanceof BattleCloneEntity clone)) return;
        
        if (canConfigureClone(player, clone)) {
            if (!packet.pokemonJsonList().isEmpty()) {
                clone.loadTeamFromJson(packet.pokemonJsonList(), player.level().registryAccess());
                player.sendSystemMessage(Component.literal("§aTeam loaded successfully with full data!"));
            } else {
                player.sendSystemMessage(Component.literal("§cNo team data to load!"));
            }
        } else {
            player.sendSystemMessage(Component.literal("You don't have permission to configure this Battle Clone!"));
        }
    }
    
    /**
     * Serializes each Pokémon with saveToJSON into a fresh JsonObject and then to a string with
     * Gson. A Pokémon that throws is logged and skipped, so the list can be shorter than the team.
     * The display name falls back to the owner name when the custom name is null or empty. A
     * denied player gets no reply.
     */
    private static void handleRequestFullTeam(RequestFullTeamPacket packet, ServerPlayer player) {
        var entity = player.level().getEntity(packet.entityId());
        if (!(entity instanceof BattleCloneEntity clone)) return;
        
        if (canConfigureClone(player, clone)) {
            var team = clone.getClonedTeam();
            var pokemonJsonList = new ArrayList<String>();
            
            // Convert each Pokemon to JSON using Gson
            var gson = new com.google.gson.Gson();
            for (var pokemon : team) {
                try {
                    var jsonObj = pokemon.saveToJSON(player.level().registryAccess(), new com.google.gson.JsonObject());
                    pokemonJsonList.add(gson.toJson(jsonObj));
                } catch (Exception e) {
                    Constants.LOGGER.error("Failed to serialize Pokemon to JSON", e);
                }
            }
            
            // Get the clone's display name
            String cloneName = clone.getCloneCustomName();
            if (cloneName == null || cloneName.isEmpty()) {
                cloneName = clone.getOwnerName();
            }
            
            // Send the full team data back to client
            NetworkHelperImpl.sendToClient(player, new FullTeamDataPacket(clone.getId(), cloneName, pokemonJsonList));
        }
    }
    
    /**
     * Both paths are relative to the process working directory. The requested name is appended to
     * the music folder, and both paths are made canonical. Path.startsWith compares whole name
     * elements, so "../server.properties" falls outside and is rejected, and a sibling folder
     * named "music2" would not match "music". A path outside the folder gets the same not-found
     * message as a missing file. Any exception is logged and reported to the player.
     */
    private static void handleRequestMusic(RequestMusicPacket packet, ServerPlayer player) {
        String musicFileName = packet.fileName();
        
        try {
            // Resolve the music file
            java.io.File musicDir = new java.io.File("config/cobblemon_secret_base_trainer/music");
            java.io.File musicFile = new java.io.File("config/cobblemon_secret_base_trainer/music/" + musicFileName);
            
            // Only serve files inside the music directory
            if (!musicFile.getCanonicalFile().toPath().startsWith(musicDir.getCanonicalFile().toPath())) {
                Constants.LOGGER.warn("Client requested music file outside the music directory: {}", musicFileName);
                player.sendSystemMessage(Component.literal("§cMusic file not found on server: " + musicFileName));
                return;
            }
            
            if (!musicFile.exists()) {
                Constants.LOGGER.warn("Client requested music file that doesn't exist on server: {}", musicFileName);
                player.sendSystemMessage(Component.literal("§cMusic file not found on server: " + musicFileName));
                return;
            }
            
            // Check file size
            long fileSize = musicFile.length();
            // The limit is 10 * 1024 * 1024 = 10,485,760 bytes; a file of exactly that size is
            // still sent.
            if (fileSize > 10 * 1024 * 1024) { // 10MB max
                Constants.LOGGER.warn("Music file too large to send: {} ({} bytes, max {})", musicFileName, fileSize, 10 * 1024 * 1024);
                player.sendSystemMessage(Component.literal("§cMusic file too large: " + musicFileName));
                return;
            }
            
            // Read file data
            byte[] fileData = java.nio.file.Files.readAllBytes(musicFile.toPath());
            
            // Send to client
            NetworkHelperImpl.sendToClient(player, new MusicFilePacket(packet.battleId(), musicFileName, fileData));
            
            Constants.LOGGER.info("Sent music file to client: {} ({} bytes)", musicFileName, fileData.length);
            
        } catch (Exception e) {
            Constants.LOGGER.error("Failed to send music file to client: {}", e.getMessage(), e);
            player.sendSystemMessage(Component.literal("§cFailed to load music file: " + musicFileName));
        }
    }
    
    /**
     * Rebuilds a fresh index of the music folder on every request, so new files show up without a
     * restart. Only entries whose extension equals "ogg" exactly are listed, in the order the
     * index's map returns them. On any exception the error is logged and no reply is sent, so the
     * client cache keeps its previous contents.
     */
    private static void handleRequestMusicList(RequestMusicListPacket packet, ServerPlayer player) {
        try {
            java.nio.file.Path musicDir = java.nio.file.Path.of("config/cobblemon_secret_base_trainer/music");
            
            MusicFileIndex index = new MusicFileIndex(musicDir);
            index.rebuild();
            
            List<String> musicFiles = new ArrayList<>();
            for (MusicFileIndex.Entry entry : index.getEntries().values()) {
                if (!"ogg".equals(entry.extension())) {
                    continue;
                }
                musicFiles.add(entry.fileName());
            }
            
            NetworkHelperImpl.sendToClient(player, new MusicListPacket(musicFiles));
            Constants.LOGGER.info("Sent music list to client ({} entries)", musicFiles.size());
            
        } catch (Exception e) {
            Constants.LOGGER.error("Failed to send music list to client: {}", e.getMessage(), e);
        }
    }
}
