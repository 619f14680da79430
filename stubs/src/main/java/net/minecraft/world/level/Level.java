// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// A plain flat world (every block below y=64 is stone, the rest air) holding the loaded
// entities by network id.
public abstract class Level {
    // SI: the top of the ground; blocks at y < FLOOR_Y are solid.
    public static final int FLOOR_Y = 64;
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        // Always empty here, while the real level returns its loaded registries, so registry
        // lookups through it find nothing.
        return RegistryAccess.EMPTY;
    }

    public long getGameTime() {
        return gameTime;
    }

    public abstract List<? extends Player> players();

    // Adds the entity unless it was removed or an entity with its UUID is already here.
    public synchronized boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity.level() != this) {
            return false;
        }
        for (Entity other : entities.values()) {
            if (other == entity || other.getUUID().equals(entity.getUUID())) {
                return false;
            }
        }
        entities.put(entity.getId(), entity);
        onEntityAdded(entity);
        return true;
    }

    protected void onEntityAdded(Entity entity) {
    }

    // SI: called by Entity.remove; unloads the entity from this level.
    public synchronized void onEntityRemoved(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    public synchronized Entity getEntity(int id) {
        return entities.get(id);
    }

    // A snapshot, so callers may add or remove entities while iterating.
    protected synchronized List<Entity> entitySnapshot() {
        return new ArrayList<>(entities.values());
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entitySnapshot()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, area, type::isInstance)) {
            T cast = type.cast(entity);
            if (filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    // Only the ground can be hit: a ray starting in it hits at once, one going down into it hits
    // the top face; every other ray misses and ends at its target.
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.y < FLOOR_Y) {
            return new BlockHitResult(from, Direction.UP, BlockPos.containing(from.x, from.y, from.z), true);
        }
        if (to.y < FLOOR_Y) {
            double t = (from.y - FLOOR_Y) / (from.y - to.y);
            Vec3 hit = new Vec3(from.x + (to.x - from.x) * t, FLOOR_Y, from.z + (to.z - from.z) * t);
            return new BlockHitResult(hit, Direction.UP, BlockPos.containing(hit.x, FLOOR_Y - 1, hit.z), false);
        }
        return BlockHitResult.miss(to, nearest(from.subtract(to)), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction nearest(Vec3 v) {
        double ax = Math.abs(v.x);
        double ay = Math.abs(v.y);
        double az = Math.abs(v.z);
        if (ax >= ay && ax >= az) {
            return v.x >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return v.y >= 0 ? Direction.UP : Direction.DOWN;
        }
        return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < FLOOR_Y ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    // Only the ground collides; a box resting on it does not.
    public boolean noCollision(Entity entity, AABB area) {
        // The entity is ignored, so other entities' collision shapes and the world border never
        // block here; the real check counts both.
        return noCollision(area);
    }

    public boolean noCollision(AABB area) {
        return area.minY > FLOOR_Y - 1.0E-7;
    }

    public synchronized LevelChunk getChunkAt(BlockPos pos) {
        // Makes an empty chunk on first request and keeps it in the map for good; no terrain is
        // loaded or generated.
        int x = pos.getX() >> 4;
        int z = pos.getZ() >> 4;
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), key -> new LevelChunk(this, x, z));
    }
}
