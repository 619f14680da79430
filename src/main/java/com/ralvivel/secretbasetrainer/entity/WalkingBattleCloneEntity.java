/*
 * Gives a static BattleCloneEntity a walking, invulnerable, non-despawning mob form and later
 * turns it back. copyFromStaticClone stores the static clone's full state tag in staticCloneData
 * and mirrors owner, name, skin, texture, walking radius and yaw into synced data so clients can
 * render them. restoreStaticClone rebuilds a BattleCloneEntity from that snapshot at the current
 * position, discards this entity and spawns the rebuilt one. A server-side click and any server
 * tick while unconfigured both go through convertToStaticClone, and the convertingBackToStatic
 * latch stops a second conversion. While configured, the nested goal walks to random standable
 * points within a clamped radius of an anchor, idling a random cooldown between walks.
 */
package com.ralvivel.secretbasetrainer.entity;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.ralvivel.secretbasetrainer.registry.ModContent;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WalkingBattleCloneEntity extends PathfinderMob implements Npc {
    /**
     * Synced keys whose defaults are set in defineSynchedData; an owner-less clone holds
     * Optional.empty() rather than null.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(WalkingBattleCloneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.defineId(WalkingBattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DISPLAY_NAME =
            SynchedEntityData.defineId(WalkingBattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SELECTED_SKIN =
            SynchedEntityData.defineId(WalkingBattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER_TEXTURE_VALUE =
            SynchedEntityData.defineId(WalkingBattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER_TEXTURE_SIGNATURE =
            SynchedEntityData.defineId(WalkingBattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> CONFIGURED =
            SynchedEntityData.defineId(WalkingBattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RANDOM_WALKING_RADIUS =
            SynchedEntityData.defineId(WalkingBattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> CLONE_YAW =
            SynchedEntityData.defineId(WalkingBattleCloneEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Idle time between walks is 10 plus a random 0 to 20, so 10 to 30 goal checks;
     * restoreStaticClone also uses four times this value (40) as the static clone's resume
     * cooldown.
     */
    private static final int RANDOM_WALKING_MIN_IDLE_TICKS = 10;
    private static final int RANDOM_WALKING_IDLE_VARIANCE_TICKS = 20;
    /**
     * Upper clamp for the walking radius, applied on copy, on load and again when picking a
     * target; the lower clamp is 1.
     */
    private static final int RANDOM_WALKING_MAX_RADIUS = 32;
    /**
     * Speed modifier passed to the navigation, multiplying the MOVEMENT_SPEED attribute.
     */
    private static final double RANDOM_WALKING_SPEED = 0.8D;

    /**
     * Full state snapshot of the static clone; it is copied on the way in and out so no caller
     * shares this tag.
     */
    private CompoundTag staticCloneData = new CompoundTag();
    /**
     * NaN marks an unset anchor; getAnchor replaces it with the current position on first use.
     */
    private double anchorX = Double.NaN;
    private double anchorY = Double.NaN;
    private double anchorZ = Double.NaN;
    private Vec3 randomWalkingTarget;
    /**
     * Starts at 0, so the goal's first check picks a target at once; it is only decremented inside
     * canUse.
     */
    private int randomWalkingTargetCooldown;
    /**
     * Set once restoreStaticClone begins and never cleared, which stops tick, the goal and later
     * clicks from converting again.
     */
    private boolean convertingBackToStatic;

    public WalkingBattleCloneEntity(EntityType<? extends WalkingBattleCloneEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the clone from despawning.
        this.setPersistenceRequired();
        this.randomWalkingTargetCooldown = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void registerGoals() {
        this.getNavigation().setCanFloat(true);
        // Lower numbers win, so floating in water takes precedence over random walking.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new RandomWalkingGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(OWNER_NAME, "");
        builder.define(DISPLAY_NAME, "Battle Clone");
        builder.define(SELECTED_SKIN, "");
        builder.define(OWNER_TEXTURE_VALUE, "");
        builder.define(OWNER_TEXTURE_SIGNATURE, "");
        builder.define(CONFIGURED, false);
        builder.define(RANDOM_WALKING_RADIUS, 4);
        builder.define(CLONE_YAW, 0.0F);
    }

    /**
     * Takes over the static clone's UUID, so identity carries through the swap and
     * restoreStaticClone hands the same UUID back.
     */
    public void copyFromStaticClone(BattleCloneEntity clone) {
        CompoundTag fullTag = clone.createFullStateTag();
        this.staticCloneData = fullTag.copy();
        UUID ownerUuid = clone.getOwnerUUID();
        this.entityData.set(OWNER_UUID, ownerUuid != null ? Optional.of(ownerUuid) : Optional.empty());
        this.entityData.set(OWNER_NAME, clone.getOwnerName());
        this.entityData.set(DISPLAY_NAME, clone.getCloneDisplayName());
        this.entityData.set(SELECTED_SKIN, clone.getSelectedSkin());
        // Null texture fields become empty strings, which buildCachedOwnerProfile reads as "no
        // texture".
        this.entityData.set(OWNER_TEXTURE_VALUE, clone.getOwnerTextureValue() != null ? clone.getOwnerTextureValue() : "");
        this.entityData.set(OWNER_TEXTURE_SIGNATURE, clone.getOwnerTextureSignature() != null ? clone.getOwnerTextureSignature() : "");
        this.entityData.set(CONFIGURED, clone.isConfigured());
        // The radius is clamped into 1 to 32, for example 0 becomes 1 and 50 becomes 32.
        this.entityData.set(RANDOM_WALKING_RADIUS, Math.max(1, Math.min(RANDOM_WALKING_MAX_RADIUS, clone.getRandomWalkingRadius())));
        this.entityData.set(CLONE_YAW, clone.getYRot());
        Vec3 anchor = clone.getRandomWalkingAnchorPosition();
        this.anchorX = anchor.x;
        this.anchorY = anchor.y;
        this.anchorZ = anchor.z;
        this.setUUID(clone.getUUID());
        // Keeps the static clone's position and yaw but resets pitch to 0.
        this.moveTo(clone.getX(), clone.getY(), clone.getZ(), clone.getYRot(), 0.0F);
    }

    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(null);
    }

    public String getOwnerName() {
        return this.entityData.get(OWNER_NAME);
    }

    public String getCloneDisplayName() {
        return this.entityData.get(DISPLAY_NAME);
    }

    public String getSelectedSkin() {
        return this.entityData.get(SELECTED_SKIN);
    }

    public String getOwnerTextureValue() {
        return this.entityData.get(OWNER_TEXTURE_VALUE);
    }

    public String getOwnerTextureSignature() {
        return this.entityData.get(OWNER_TEXTURE_SIGNATURE);
    }

    public boolean isConfigured() {
        return this.entityData.get(CONFIGURED);
    }

    public int getRandomWalkingRadius() {
        return this.entityData.get(RANDOM_WALKING_RADIUS);
    }

    /**
     * Returns null when no texture value is stored; with no owner UUID a new random one is
     * generated on every call, and a blank name falls back to "Battle Clone".
     */
    public GameProfile buildCachedOwnerProfile() {
        String value = getOwnerTextureValue();
        if (value != null && !value.isBlank()) {
            UUID id = getOwnerUUID();
            String name = getOwnerName();
            GameProfile profile = new GameProfile(
                    id != null ? id : UUID.randomUUID(),
                    name != null && !name.isBlank() ? name : "Battle Clone"
            );
            String signature = getOwnerTextureSignature();
            // A blank signature gives an unsigned texture property.
            profile.getProperties().put("textures", new Property("textures", value,
                    signature != null && !signature.isBlank() ? signature : null));
            return profile;
        }
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        // Conversion only happens on the server; clients just render the synced data.
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // After restore has started this entity is already discarded but may still get this tick,
        // so it must not convert again.
        if (this.convertingBackToStatic) {
            return;
        }
        // An unconfigured walking clone reverts to its static form
        if (!this.entityData.get(CONFIGURED)) {
            // No player is passed, so the result is only the side effect of the swap.
            this.convertToStaticClone(serverLevel, null, null);
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        return this.convertToStaticClone(serverLevel, player, hand);
    }

    /**
     * FAIL covers both an already running conversion and a spawn the level rejected.
     */
    private InteractionResult convertToStaticClone(ServerLevel serverLevel, Player player, InteractionHand hand) {
        BattleCloneEntity staticClone = this.restoreStaticClone(serverLevel);
        if (staticClone == null) {
            return InteractionResult.FAIL;
        }
        if (player != null && hand != null) {
            return staticClone.interact(player, hand);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns null if a conversion already ran or if the level refuses the new entity.
     */
    public BattleCloneEntity restoreStaticClone(ServerLevel serverLevel) {
        if (this.convertingBackToStatic) {
            return null;
        }
        this.convertingBackToStatic = true;
        BattleCloneEntity staticClone = new BattleCloneEntity(ModContent.BATTLE_CLONE_ENTITY.get(), serverLevel);
        staticClone.setUUID(this.getUUID());
        // Loading the snapshot restores the static clone's own saved fields; the copy leaves
        // staticCloneData untouched for a later save.
        staticClone.readAdditionalSaveData(this.staticCloneData.copy());
        // Overrides any position stored in the snapshot with where the clone has walked to.
        staticClone.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0F);
        staticClone.setRandomWalkingResumeCooldownTicks(RANDOM_WALKING_MIN_IDLE_TICKS * 4);
        // Discarding before adding keeps two entities with the same UUID out of the level at once;
        // if the add then fails, this entity is already gone and no clone remains.
        this.discard();
        if (!serverLevel.addFreshEntity(staticClone)) {
            return null;
        }
        return staticClone;
    }

    /**
     * An anchor missing from copy or load, or non-finite, is replaced with the current position,
     * which is kept from then on and also written on save.
     */
    private Vec3 getAnchor() {
        if (!Double.isFinite(this.anchorX) || !Double.isFinite(this.anchorY) || !Double.isFinite(this.anchorZ)) {
            this.anchorX = this.getX();
            this.anchorY = this.getY();
            this.anchorZ = this.getZ();
        }
        return new Vec3(this.anchorX, this.anchorY, this.anchorZ);
    }

    private void resetRandomWalkingTarget() {
        this.randomWalkingTarget = null;
        // Clearing the target and drawing a new idle delay here gives the pause between walks.
        this.randomWalkingTargetCooldown = RANDOM_WALKING_MIN_IDLE_TICKS
                + this.random.nextInt(RANDOM_WALKING_IDLE_VARIANCE_TICKS + 1);
    }

    /**
     * Never returns null: it returns a sampled point or falls back to the anchor.
     */
    private Vec3 chooseRandomWalkingTarget() {
        Vec3 anchor = this.getAnchor();
        int radius = Math.max(1, Math.min(RANDOM_WALKING_MAX_RADIUS, this.entityData.get(RANDOM_WALKING_RADIUS)));
        // With radius 4, a clone more than 5 blocks (squared distance above 25) from the anchor is
        // sent straight back to the anchor.
        if (this.position().distanceToSqr(anchor) > (radius + 1.0D) * (radius + 1.0D)) {
            return anchor;
        }
        // Samples up to 12 points in the square around the anchor and rejects those outside the
        // circle, keeping the anchor's height for every candidate.
        for (int attempt = 0; attempt < 12; attempt++) {
            double offsetX = this.random.nextDouble() * (radius * 2.0D) - radius;
            double offsetZ = this.random.nextDouble() * (radius * 2.0D) - radius;
            if ((offsetX * offsetX) + (offsetZ * offsetZ) > radius * radius) {
                continue;
            }
            Vec3 candidate = new Vec3(anchor.x + offsetX, anchor.y, anchor.z + offsetZ);
            if (this.canStandAt(candidate)) {
                return candidate;
            }
        }
        return anchor;
    }

    private boolean canStandAt(Vec3 pos) {
        // Moves the current bounding box to the candidate so the collision check uses the clone's
        // real size.
        AABB movedBox = this.getBoundingBox().move(pos.x - this.getX(), pos.y - this.getY(), pos.z - this.getZ());
        // Checks the block 0.2 below the feet, so the candidate needs solid footing under it.
        BlockPos belowPos = BlockPos.containing(pos.x, pos.y - 0.2D, pos.z);
        return this.level().getBlockState(belowPos).blocksMotion() && this.level().noCollision(this, movedBox);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    /**
     * Together with hurt returning false, no damage source can harm the clone.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource damageSource) {
        return true;
    }

    @Override
    public boolean hurt(DamageSource damageSource, float amount) {
        return false;
    }

    @Override
    public Component getName() {
        return Component.literal(this.getCloneDisplayName());
    }

    @Override
    public boolean shouldShowName() {
        return true;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // A missing or non-compound snapshot becomes an empty tag, from which restoreStaticClone
        // would rebuild a static clone with default fields.
        this.staticCloneData = tag.contains("StaticCloneData", CompoundTag.TAG_COMPOUND)
                ? tag.getCompound("StaticCloneData").copy()
                : new CompoundTag();
        if (tag.hasUUID("OwnerUUID")) {
            this.entityData.set(OWNER_UUID, Optional.of(tag.getUUID("OwnerUUID")));
        } else {
            this.entityData.set(OWNER_UUID, Optional.empty());
        }
        // Missing string keys read as empty strings, so absent texture data means no cached
        // profile.
        this.entityData.set(OWNER_NAME, tag.getString("OwnerName"));
        // Only DisplayName falls back to "Battle Clone"; the other strings default to empty.
        this.entityData.set(DISPLAY_NAME, tag.contains("DisplayName") ? tag.getString("DisplayName") : "Battle Clone");
        this.entityData.set(SELECTED_SKIN, tag.getString("SelectedSkin"));
        this.entityData.set(OWNER_TEXTURE_VALUE, tag.getString("OwnerTextureValue"));
        this.entityData.set(OWNER_TEXTURE_SIGNATURE, tag.getString("OwnerTextureSignature"));
        this.entityData.set(CONFIGURED, tag.getBoolean("Configured"));
        // A missing radius defaults to 4, and any stored value is clamped into 1 to 32.
        this.entityData.set(RANDOM_WALKING_RADIUS, Math.max(1, Math.min(RANDOM_WALKING_MAX_RADIUS, tag.contains("RandomWalkingRadius") ? tag.getInt("RandomWalkingRadius") : 4)));
        this.entityData.set(CLONE_YAW, tag.contains("CloneYaw") ? tag.getFloat("CloneYaw") : this.getYRot());
        // The anchor is only taken when all three coordinates are present; otherwise it stays NaN
        // and getAnchor later uses the current position.
        if (tag.contains("RandomWalkingAnchorX") && tag.contains("RandomWalkingAnchorY") && tag.contains("RandomWalkingAnchorZ")) {
            this.anchorX = tag.getDouble("RandomWalkingAnchorX");
            this.anchorY = tag.getDouble("RandomWalkingAnchorY");
            this.anchorZ = tag.getDouble("RandomWalkingAnchorZ");
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        UUID ownerUuid = this.getOwnerUUID();
        if (ownerUuid != null) {
            tag.putUUID("OwnerUUID", ownerUuid);
        }
        tag.putString("OwnerName", this.getOwnerName());
        tag.putString("DisplayName", this.getCloneDisplayName());
        tag.putString("SelectedSkin", this.getSelectedSkin());
        tag.putString("OwnerTextureValue", this.getOwnerTextureValue());
        tag.putString("OwnerTextureSignature", this.getOwnerTextureSignature());
        tag.putBoolean("Configured", this.isConfigured());
        tag.putInt("RandomWalkingRadius", this.entityData.get(RANDOM_WALKING_RADIUS));
        // Yaw is stored wrapped into the range -180 to 180 degrees.
        tag.putFloat("CloneYaw", Mth.wrapDegrees(this.getYRot()));
        // Calling getAnchor here fills in an unset anchor, so it is always written on save.
        Vec3 anchor = this.getAnchor();
        tag.putDouble("RandomWalkingAnchorX", anchor.x);
        tag.putDouble("RandomWalkingAnchorY", anchor.y);
        tag.putDouble("RandomWalkingAnchorZ", anchor.z);
        // The snapshot is saved as a copy so later changes to the written tag cannot reach it.
        tag.put("StaticCloneData", this.staticCloneData.copy());
    }

    /**
     * Claims MOVE and LOOK, so a goal using the same flags at equal or lower priority can't steer
     * or turn the clone while this one runs.
     */
    private static final class RandomWalkingGoal extends Goal {
        private final WalkingBattleCloneEntity clone;
        private Vec3 target;

        private RandomWalkingGoal(WalkingBattleCloneEntity clone) {
            this.clone = clone;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (this.clone.convertingBackToStatic || !this.clone.isConfigured()) {
                return false;
            }
            // Each idle check spends one unit of the cooldown and declines, so walking resumes
            // only after the cooldown reaches 0.
            if (this.clone.randomWalkingTargetCooldown > 0) {
                this.clone.randomWalkingTargetCooldown--;
                return false;
            }
            this.target = this.clone.chooseRandomWalkingTarget();
            // chooseRandomWalkingTarget never returns null, so this branch only matters if it is
            // changed to do so.
            if (this.target == null) {
                this.clone.resetRandomWalkingTarget();
                return false;
            }
            this.clone.randomWalkingTarget = this.target;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // The walk ends once navigation reports done, either on arrival or when no path was
            // found, or when conversion starts.
            return this.target != null
                    && !this.clone.convertingBackToStatic
                    && !this.clone.getNavigation().isDone();
        }

        @Override
        public void start() {
            if (this.target == null) {
                return;
            }
            // Navigation paths toward the target at 0.8 times the movement attribute, while the
            // look control faces the target at eye height.
            this.clone.getNavigation().moveTo(this.target.x, this.target.y, this.target.z, RANDOM_WALKING_SPEED);
            this.clone.getLookControl().setLookAt(this.target.x, this.target.y + this.clone.getEyeHeight(), this.target.z);
        }

        @Override
        public void tick() {
            if (this.target == null) {
                return;
            }
            // The look target is set again each tick, so the head keeps facing the destination
            // during the walk.
            this.clone.getLookControl().setLookAt(this.target.x, this.target.y + this.clone.getEyeHeight(), this.target.z);
        }

        @Override
        public void stop() {
            // Stopping navigation and starting a new idle cooldown run whether the walk finished
            // or was cut short.
            this.clone.getNavigation().stop();
            this.target = null;
            this.clone.resetRandomWalkingTarget();
        }
    }
}
