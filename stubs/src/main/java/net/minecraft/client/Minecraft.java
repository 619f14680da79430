// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;

// The game client of the launcher's one process: it shares the integrated server's level and player.
public class Minecraft {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance = new Minecraft();

    public Screen screen;
    public LocalPlayer player;
    public Level level;
    public final Font font = new Font();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final SkinManager skinManager = new SkinManager();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final List<Pack> clientPacks = new ArrayList<>();
    private ClientPacketListener connection;
    private AbstractContainerMenu serverMenuShown;

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Null just clears the screen here, whereas Minecraft substitutes a title screen when no level
     * is loaded; the size is fixed at GUI_WIDTH by GUI_HEIGHT rather than the window's scaled
     * size.
     */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * Always queues until the next runTick, even when called from the thread that runs the ticks.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // SI: the launcher's client start; posts the client registration events on the mod bus.
    public void registerClient(IEventBus modBus) {
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, source -> source.loadPacks(clientPacks::add)));
    }

    // SI: the client resource packs the pack finders added.
    public List<Pack> getClientPacks() {
        return clientPacks;
    }

    // SI: joins the client as this server player (null disconnects).
    public void setLocalPlayer(ServerPlayer serverPlayer) {
        if (serverPlayer == null) {
            setScreen(null);
            player = null;
            level = null;
            connection = null;
        } else {
            player = new LocalPlayer(serverPlayer);
            level = serverPlayer.level();
            connection = new ClientPacketListener();
        }
        serverMenuShown = null;
    }

    // SI: one client tick, run by the launcher after every server tick.
    public void runTick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (player != null) {
            player.syncFromServer();
        }
        syncMenu();
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // Opens the client screen for a menu the server opened for the local player, closes it when the server closed it.
    private void syncMenu() {
        if (player == null) {
            return;
        }
        ServerPlayer server = player.getServerPlayer();
        AbstractContainerMenu menu = server.containerMenu;
        if (menu == serverMenuShown) {
            return;
        }
        serverMenuShown = menu;
        if (menu == server.inventoryMenu) {
            if (screen instanceof AbstractContainerScreen<?>) {
                setScreen(null);
            }
            return;
        }
        RegistryFriendlyByteBuf data = server.getLastMenuData();
        // In Minecraft the client builds this menu when the server's open-screen packet arrives;
        // here it is built from the server player's stored open data, or from an empty buffer when
        // there is none.
        AbstractContainerMenu clientMenu = menu.getType().create(menu.containerId, player.getInventory(),
                new RegistryFriendlyByteBuf(data == null ? Unpooled.EMPTY_BUFFER : data));
        MenuScreens.open(clientMenu, player.getInventory(), server.getLastMenuTitle());
    }
}
