/*
 * Sets up the client side of the mod under NeoForge; with Dist.CLIENT on the @Mod annotation, this
 * class is only constructed on a physical client. The constructor starts skin and battle music
 * support. It then attaches private handlers to two buses: the mod bus for loading-time
 * registration of renderers, menu screens, packet handlers and resource packs, and
 * NeoForge.EVENT_BUS for in-game entity clicks and client ticks. It also plugs a config screen
 * into the mod list. The instance holds no fields.
 */
package com.ralvivel.secretbasetrainer.neoforge.client;

import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.client.BattleMusicHandler;
import com.ralvivel.secretbasetrainer.client.audio.BattleMusicManager;
import com.ralvivel.secretbasetrainer.client.audio.MusicResourcePackManager;
import com.ralvivel.secretbasetrainer.client.renderer.BattleCloneRenderer;
import com.ralvivel.secretbasetrainer.client.renderer.WalkingBattleCloneRenderer;
import com.ralvivel.secretbasetrainer.client.screen.BattleCloneRewardsScreen;
import com.ralvivel.secretbasetrainer.client.screen.ServerConfigScreen;
import com.ralvivel.secretbasetrainer.client.skin.CloneSkinManager;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.item.BattleCloneItem;
import com.ralvivel.secretbasetrainer.neoforge.network.NeoForgeNetworkHandler;
import com.ralvivel.secretbasetrainer.registry.ModContent;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod(value = "cobblemon_secret_base_trainer", dist = Dist.CLIENT)
public class CobblemonSecretBaseTrainerClientNeoForge {

    /**
     * NeoForge injects the mod event bus. Both init calls run before any listener is attached, so
     * skin and music handling are ready before any handler below can run.
     */
    public CobblemonSecretBaseTrainerClientNeoForge(IEventBus modEventBus) {
        CloneSkinManager.init();
        CobblemonSecretBaseTrainer.LOGGER.debug("Initialized CloneSkinManager");

        BattleMusicHandler.init();
        CobblemonSecretBaseTrainer.LOGGER.debug("Initialized BattleMusicHandler");

        // Registration events are posted on the mod bus during loading, while the interaction and
        // tick events below come from the game bus; each listener has to go on the bus that posts
        // its event type.
        modEventBus.addListener(this::registerEntityRenderers);
        modEventBus.addListener(this::registerMenuScreens);
        modEventBus.addListener(this::onRegisterPayloadHandlers);
        modEventBus.addListener(this::onAddPackFinders);

        NeoForge.EVENT_BUS.addListener(this::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(this::onClientTick);

        // The factory ignores the mod container and builds a ServerConfigScreen whose parent is
        // the screen the player opened it from.
        ModLoadingContext.get().registerExtensionPoint(
                IConfigScreenFactory.class,
                () -> (modContainer, parent) -> new ServerConfigScreen(parent)
        );
    }

    private void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        NeoForgeNetworkHandler.registerClientPackets();
    }

    private void onAddPackFinders(AddPackFindersEvent event) {
        // This event is posted for both client resources and server data, and only the client
        // resources pass gets the music pack. A null result from buildClientPack means no pack is
        // offered.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;

        Pack pack = MusicResourcePackManager.buildClientPack();
        if (pack != null) {
            event.addRepositorySource(p -> p.accept(pack));
        }
    }

    private void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModContent.BATTLE_CLONE_ENTITY.get(), BattleCloneRenderer::new);
        event.registerEntityRenderer(ModContent.WALKING_BATTLE_CLONE_ENTITY.get(), WalkingBattleCloneRenderer::new);
    }

    private void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ModContent.BATTLE_CLONE_REWARDS_MENU.get(),
                (menu, inventory, title) -> new BattleCloneRewardsScreen(
                        menu, inventory, title));
    }

    /**
     * Only clicks on a BattleCloneEntity are handled. Holding a BattleCloneItem in the interacting
     * hand leaves the event as it is; any other item, or an empty hand, sets PASS as the
     * cancellation result.
     */
    private void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget() instanceof BattleCloneEntity) {
            Player player = event.getEntity();
            if (player.getItemInHand(event.getHand()).getItem() instanceof BattleCloneItem) {
                return;
            }
            event.setCancellationResult(InteractionResult.PASS);
        }
    }

    /**
     * Post fires after each client tick, giving BattleMusicManager one guard check per tick.
     */
    private void onClientTick(ClientTickEvent.Post event) {
        BattleMusicManager.clientTickGuard();
    }

    public static void init(Object modEventBus) {}
}
