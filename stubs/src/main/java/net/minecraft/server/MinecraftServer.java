// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// A server without networking: the thread that calls tickServer is the server thread.
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private List<PreparableReloadListener> reloadListeners = List.of();
    private int tickCount;

    // SI: a server whose world lives in worldDir; it starts with the overworld.
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess registryAccess() {
        // No registries here, unlike Minecraft's server.
        return RegistryAccess.EMPTY;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // Always at the origin here; Minecraft places this source at the overworld spawn.
        return new CommandSourceStack(this, level, Vec3.ZERO, null, 4, "Server", false);
    }

    // Queued from any thread; runs on the server thread at the next tickServer.
    @Override
    public void execute(Runnable task) {
        // Queued even when called on the server thread, where Minecraft's server runs the task at
        // once.
        tasks.add(task);
    }

    // SI: one server tick: queued tasks, every level, then the tasks queued during the tick.
    public void tickServer() {
        serverThread = Thread.currentThread();
        runQueuedTasks();
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick();
        }
        runQueuedTasks();
    }

    private void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on Server", e);
            }
        }
    }

    // SI: writes the saved data of every level.
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
    }

    // SI: the listeners collected from AddReloadListenerEvent, run by /reload.
    public void setReloadListeners(List<PreparableReloadListener> listeners) {
        this.reloadListeners = List.copyOf(listeners);
    }

    // SI: what /reload does: every reload listener, in order, on this thread.
    public void reloadResources() {
        for (PreparableReloadListener listener : reloadListeners) {
            // Each listener sees an empty resource manager, where Minecraft hands it the loaded
            // data packs, and runs synchronously rather than in Minecraft's background reload.
            listener.reload(ResourceManager.Empty.INSTANCE);
        }
    }
}
