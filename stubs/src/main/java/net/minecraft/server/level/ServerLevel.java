// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level {
    // Players track the entities within this many blocks.
    public static final double TRACKING_RANGE = 64.0;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<Entity, Set<ServerPlayer>> tracking = new IdentityHashMap<>();

    // SI: a level of the given server; the overworld keeps its data in <world>/data.
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path dir = dimension.equals(OVERWORLD) ? root : root.resolve("dimensions")
                .resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(dir.resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entitySnapshot()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return entitySnapshot();
    }

    public boolean addNewPlayer(ServerPlayer player) {
        return addFreshEntity(player);
    }

    @Override
    protected void onEntityAdded(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            players.add(player);
        }
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        super.onEntityRemoved(entity);
        if (entity instanceof ServerPlayer player) {
            players.remove(player);
        }
        synchronized (tracking) {
            tracking.remove(entity);
            tracking.values().forEach(set -> set.removeIf(p -> p == entity));
        }
    }

    // SI: one game tick: every loaded entity ticks, then tracking is updated.
    public void tick() {
        gameTime++;
        for (Entity entity : entitySnapshot()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        updateTracking();
    }

    // A player starts tracking an entity (StartTracking is posted once) when it comes within
    // range, and stops when it leaves the range or either is removed.
    private void updateTracking() {
        List<PlayerEvent.StartTracking> started = new ArrayList<>();
        synchronized (tracking) {
            tracking.keySet().removeIf(Entity::isRemoved);
            for (Entity entity : entitySnapshot()) {
                if (entity.isRemoved()) {
                    continue;
                }
                Set<ServerPlayer> seenBy = tracking.computeIfAbsent(entity, e -> new LinkedHashSet<>());
                for (ServerPlayer player : players) {
                    if (player == entity) {
                        continue;
                    }
                    // One fixed range for every entity here, while Minecraft's range depends on
                    // the entity type and server settings.
                    boolean inRange = !player.isRemoved() && player.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE;
                    if (inRange && seenBy.add(player)) {
                        started.add(new PlayerEvent.StartTracking(player, entity));
                    } else if (!inRange) {
                        // No StopTracking event is posted here, unlike NeoForge.
                        seenBy.remove(player);
                    }
                }
            }
        }
        started.forEach(NeoForge.EVENT_BUS::post);
    }

    // SI: the players currently tracking the entity.
    public List<ServerPlayer> getTrackingPlayers(Entity entity) {
        synchronized (tracking) {
            Set<ServerPlayer> seenBy = tracking.get(entity);
            return seenBy == null ? List.of() : List.copyOf(seenBy);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
