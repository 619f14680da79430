package com.ralvivel.secretbasetrainer.entity;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerBag;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.util.Text;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.audio.MusicFileIndex;
import com.ralvivel.secretbasetrainer.network.BattleMusicPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;
import com.ralvivel.secretbasetrainer.progression.CloneLinkUtils;
import com.ralvivel.secretbasetrainer.registry.ModContent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

/**
 * Entity that stands in for a player's battle clone. Its settings live twice: in synced entity
 * data, which clients read, and in plain fields, which the server uses when it builds the trainer
 * and registers battles. configure() writes both, so new settings must be added to both places.
 */
public class BattleCloneEntity extends Entity {

    // Synced configuration
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> BATTLE_FORMAT =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> CONFIGURED =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> LEVEL_50_FORCED =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_BAG_ITEMS =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_HELD_ITEMS =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> MONOTYPE =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NO_LEGENDARY =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> BATTLE_FORMAT_CUSTOM =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> LEVEL_LIMIT =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> AI_DIFFICULTY =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> LINE_OF_SIGHT_BATTLE_ENABLED =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LINE_OF_SIGHT_BATTLE_RANGE =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> RANDOM_WALKING_ENABLED =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RANDOM_WALKING_RADIUS =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COOP_BATTLE_ENABLED =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> TEAM_SIZE_ENABLED =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> TEAM_SIZE_LIMIT =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> REQUIRE_REWARDS =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> CUSTOM_NAME =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SELECTED_SKIN =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> LINK_ID =
            SynchedEntityData.defineId(BattleCloneEntity.class, EntityDataSerializers.STRING);

    // Clone's Pokemon team
    private List<Pokemon> clonedTeam = new ArrayList<>();

    // Trainer used to run the clone's battles
    private TrainerNPC trainer;

    private boolean noTera = false;
    private boolean noDynamax = false;
    private boolean teraSlotRestrictionEnabled = false;
    private boolean dynamaxSlotRestrictionEnabled = false;
    private final Set<Integer> allowedTeraSlots = new HashSet<>();
    private final Set<Integer> allowedDynamaxSlots = new HashSet<>();
    /**
     * Applies until configure() runs. It is passed to createAIForDifficulty whenever a trainer is
     * built.
     */
    private String aiDifficulty = "Medium";

    // Track the current active battle
    private UUID currentBattleId = null;
    /**
     * Records, per battle id, whether a line-of-sight encounter started that battle. It is filled
     * in finalizeStartedBattle.
     */
    private final Map<UUID, Boolean> battleLineOfSightContextByBattleId = new HashMap<>();

    /**
     * Restore clone team levels from the given original levels and heal the restored Pokemon.
     */
    private void restoreCloneLevels(Map<UUID, Integer> cloneLevels) {
        // A null or empty map does nothing. Pokemon without an entry keep their current level and
        // are not healed.
        if (cloneLevels == null || cloneLevels.isEmpty()) {
            return;
        }

        for (Pokemon pokemon : clonedTeam) {
            if (pokemon == null) {
                continue;
            }

            Integer originalLevel = cloneLevels.get(pokemon.getUuid());
            if (originalLevel != null) {
                pokemon.setLevel(originalLevel);
                pokemon.heal();
            }
        }

        // The trainer is built only when none exists. An existing trainer is reused with the
        // restored team objects.
        if (trainer == null) {
            createTrainer();
        }
    }

    /**
     * The zombie is created but not spawned here. It gives the TrainerNPC a named, positioned host
     * entity, and it is made invulnerable, AI-less, silent and invisible so it stays inert.
     */
    private TrainerNPC createTemporaryTrainer(ServerLevel serverLevel, Pokemon[] team, String trainerName) {
        Zombie dummyEntity = new Zombie(EntityType.ZOMBIE, serverLevel);
        dummyEntity.setPos(this.position());
        dummyEntity.setInvulnerable(true);
        dummyEntity.setNoAi(true);
        dummyEntity.setSilent(true);
        dummyEntity.setInvisible(true);
        dummyEntity.setCustomName(Component.literal(trainerName));
        dummyEntity.setCustomNameVisible(false);

        return new TrainerNPC(
                Text.literal(trainerName),
                team,
                new TrainerBag(),
                createAIForDifficulty(this.aiDifficulty),
                dummyEntity
        );
    }

    /**
     * Records the clone's side of a battle that has already started. It always returns true, so
     * callers can return its result directly.
     */
    private boolean finalizeStartedBattle(
            UUID battleId,
            boolean useLineOfSightContext,
            List<ServerPlayer> challengers,
            String successMessage) {
        // The id is stored before the global registrations, so hasActiveBattleNow() sees the
        // battle as soon as it is registered.
        this.currentBattleId = battleId;

        CobblemonSecretBaseTrainer.registerBattleCloneForBattle(battleId, this);
        battleLineOfSightContextByBattleId.put(battleId, useLineOfSightContext);
        CobblemonSecretBaseTrainer.registerBattleDifficulty(battleId, this.aiDifficulty);
        CobblemonSecretBaseTrainer.registerBattleNoTera(battleId, this.noTera);
        CobblemonSecretBaseTrainer.registerBattleNoDynamax(battleId, this.noDynamax);
        // Slot restrictions are registered together with a fresh slot map of the clone's Pokemon.
        // Each later battle gets the sets as they are at this moment.
        CobblemonSecretBaseTrainer.registerBattleGimmickSlotRestrictions(
            battleId,
            buildClonePokemonSlotMap(),
            this.teraSlotRestrictionEnabled,
            this.allowedTeraSlots,
            this.dynamaxSlotRestrictionEnabled,
            this.allowedDynamaxSlots
        );

        String music = getBattleMusic();
        // Null or empty music means no music is registered and no packet is sent. The success
        // message is still sent to every challenger.
        if (music != null && !music.isEmpty()) {
            String resolvedMusic = resolveBattleMusicFileName(music);
            CobblemonSecretBaseTrainer.registerBattleMusic(battleId, resolvedMusic);
            for (ServerPlayer challenger : challengers) {
                NetworkHelper.sendToClient(challenger, new BattleMusicPacket(battleId, resolvedMusic, false));
            }
            CobblemonSecretBaseTrainer.LOGGER.info("Sent battle music packet to client(s): {}", resolvedMusic);
        }

        for (ServerPlayer challenger : challengers) {
            challenger.sendSystemMessage(Component.literal(successMessage));
        }
        return true;
    }

    /**
     * Only ids shaped like "cobblemon_secret_base_trainer:music/..." are mapped to a file name.
     * Any other string is returned unchanged, for example "minecraft:music/x" or "boss".
     */
    private String resolveBattleMusicFileName(String music) {
        String resolvedMusic = music;
        if (!music.contains(":")) {
            return resolvedMusic;
        }

        // The limit of 2 keeps any later colons inside the sound path.
        String[] parts = music.split(":", 2);
        String namespace = parts[0];
        String soundPath = parts[1];
        if (!"cobblemon_secret_base_trainer".equals(namespace) || !soundPath.startsWith("music/")) {
            return resolvedMusic;
        }

        Path configDir = CobblemonSecretBaseTrainer.getConfigDir();
        // When no config dir is known, this relative path is used instead.
        Path musicDir = configDir != null
                ? configDir.resolve("cobblemon_secret_base_trainer").resolve("music")
                : Path.of("config/cobblemon_secret_base_trainer/music");
        // The directory is scanned again on every call. If no entry matches the sound path, the id
        // is returned as given.
        MusicFileIndex index = new MusicFileIndex(musicDir);
        index.rebuild();
        for (MusicFileIndex.Entry entry : index.getEntries().values()) {
            if (entry.soundPath().equals(soundPath)) {
                return entry.fileName();
            }
        }
        return resolvedMusic;
    }

    public UUID getOwnerUUID() {
        // An empty Optional is turned into null for callers.
        return entityData.get(OWNER_UUID).orElse(null);
    }

    public String getOwnerName() {
        return entityData.get(OWNER_NAME);
    }

    public void setBattleFormat(String format) {
        entityData.set(BATTLE_FORMAT, format);
    }

    public String getBattleFormat() {
        return entityData.get(BATTLE_FORMAT);
    }

    public void configure(BattleFormat format, boolean level50Forced, boolean noBagItems,
                          boolean noHeldItems, boolean monotype, boolean noLegendary,
                          String battleFormatCustom, int levelLimit, String aiDifficulty,
            boolean teamSizeEnabled, int teamSizeLimit, boolean requireRewards,
                            String customName, String selectedSkin, int forcedBattleLevel,
                            boolean noTera, boolean noDynamax,
                            boolean teraSlotRestrictionEnabled, List<Integer> allowedTeraSlots,
                            boolean dynamaxSlotRestrictionEnabled, List<Integer> allowedDynamaxSlots,
                boolean infiniteRewards, boolean randomSavedTeamsOnChallenge,
                boolean coopBattleEnabled, String battleMusic, String linkId,
                List<String> requiredDefeatLinkIds, String requiredDefeatsLockedMessage,
            boolean lineOfSightBattleEnabled, int lineOfSightBattleRange,
                            boolean randomWalkingEnabled, int randomWalkingRadius) {
            // Link ids and the lock message are cleaned once here. The same cleaned values then go
            // into both synced data and the fields.
            String normalizedLinkId = CloneLinkUtils.normalizeLinkId(linkId);
            List<String> normalizedRequiredIds = CloneLinkUtils.normalizeRequiredDefeatIds(requiredDefeatLinkIds, normalizedLinkId);
            String sanitizedLockedMessage = CloneLinkUtils.sanitizeLockMessage(requiredDefeatsLockedMessage);
            // Co-op always forces GEN_9_DOUBLES and turns line-of-sight battles off, whatever the
            // caller passed.
            BattleFormat effectiveFormat = coopBattleEnabled ? BattleFormat.GEN_9_DOUBLES : format;
            boolean effectiveLineOfSightBattleEnabled = lineOfSightBattleEnabled && !coopBattleEnabled;
            // Clamped to 1..32. For example, 0 becomes 1 and 50 becomes 32.
            int sanitizedRandomWalkingRadius = Math.max(1, Math.min(32, randomWalkingRadius));

        entityData.set(BATTLE_FORMAT, effectiveFormat.name());
        entityData.set(LEVEL_50_FORCED, level50Forced);
        entityData.set(NO_BAG_ITEMS, noBagItems);
        entityData.set(NO_HELD_ITEMS, noHeldItems);
        entityData.set(MONOTYPE, monotype);
        entityData.set(NO_LEGENDARY, noLegendary);
        entityData.set(BATTLE_FORMAT_CUSTOM, battleFormatCustom);
        entityData.set(LEVEL_LIMIT, levelLimit);
        entityData.set(AI_DIFFICULTY, aiDifficulty);
        entityData.set(TEAM_SIZE_ENABLED, teamSizeEnabled);
        entityData.set(TEAM_SIZE_LIMIT, teamSizeLimit);
        entityData.set(REQUIRE_REWARDS, requireRewards);
        // Synced strings are stored as "" rather than null.
        entityData.set(CUSTOM_NAME, customName != null ? customName : "");
        entityData.set(SELECTED_SKIN, selectedSkin != null ? selectedSkin : "");
        entityData.set(FORCED_BATTLE_LEVEL, forcedBattleLevel);
        entityData.set(NO_TERA, noTera);
        entityData.set(NO_DYNAMAX, noDynamax);
            entityData.set(TERA_SLOT_RESTRICTION_ENABLED, teraSlotRestrictionEnabled);
            entityData.set(DYNAMAX_SLOT_RESTRICTION_ENABLED, dynamaxSlotRestrictionEnabled);
        entityData.set(INFINITE_REWARDS, infiniteRewards);
        entityData.set(RANDOM_SAVED_TEAMS_ON_CHALLENGE, randomSavedTeamsOnChallenge);
            entityData.set(COOP_BATTLE_ENABLED, coopBattleEnabled);
            entityData.set(BATTLE_MUSIC, battleMusic != null ? battleMusic : "");
            entityData.set(LINK_ID, normalizedLinkId);
            entityData.set(REQUIRED_DEFEAT_LINK_IDS, String.join("\u001F", normalizedRequiredIds));
            entityData.set(REQUIRED_DEFEATS_LOCKED_MESSAGE, sanitizedLockedMessage);
            entityData.set(LINE_OF_SIGHT_BATTLE_ENABLED, effectiveLineOfSightBattleEnabled);
            // This uses the same 1..32 clamp as the walking radius. The field further down repeats
            // it, so the two values agree.
            entityData.set(LINE_OF_SIGHT_BATTLE_RANGE, Math.max(1, Math.min(32, lineOfSightBattleRange)));
            entityData.set(RANDOM_WALKING_ENABLED, randomWalkingEnabled);
            entityData.set(RANDOM_WALKING_RADIUS, sanitizedRandomWalkingRadius);
        // CONFIGURED is the last synced value written.
        entityData.set(CONFIGURED, true);

        this.level50Forced = level50Forced;
        this.noBagItems = noBagItems;
        this.noHeldItems = noHeldItems;
        this.monotype = monotype;
        this.noLegendary = noLegendary;
        this.battleFormatCustom = battleFormatCustom;
        this.levelLimit = levelLimit;
        this.aiDifficulty = aiDifficulty;
        this.teamSizeEnabled = teamSizeEnabled;
        this.teamSizeLimit = teamSizeLimit;
        this.requireRewards = requireRewards;
        this.noTera = noTera;
        this.noDynamax = noDynamax;
            this.teraSlotRestrictionEnabled = teraSlotRestrictionEnabled;
            this.dynamaxSlotRestrictionEnabled = dynamaxSlotRestrictionEnabled;
            // The sets are cleared first so earlier selections do not survive a reconfigure. The
            // sanitized sets are then synced in encoded form.
            this.allowedTeraSlots.clear();
            this.allowedTeraSlots.addAll(sanitizeSlotSet(allowedTeraSlots, this.teamSize));
            this.allowedDynamaxSlots.clear();
            this.allowedDynamaxSlots.addAll(sanitizeSlotSet(allowedDynamaxSlots, this.teamSize));
            entityData.set(ALLOWED_TERA_SLOTS, encodeSlotSet(this.allowedTeraSlots));
            entityData.set(ALLOWED_DYNAMAX_SLOTS, encodeSlotSet(this.allowedDynamaxSlots));
        this.infiniteRewards = infiniteRewards;
        this.randomSavedTeamsOnChallenge = randomSavedTeamsOnChallenge;
            this.coopBattleEnabled = coopBattleEnabled;
            this.battleMusic = battleMusic;
            this.linkId = normalizedLinkId;
            this.requiredDefeatLinkIds.clear();
            this.requiredDefeatLinkIds.addAll(normalizedRequiredIds);
            this.requiredDefeatsLockedMessage = sanitizedLockedMessage;
            this.lineOfSightBattleEnabled = effectiveLineOfSightBattleEnabled;
            this.lineOfSightBattleRange = Math.max(1, Math.min(32, lineOfSightBattleRange));
            this.randomWalkingEnabled = randomWalkingEnabled;
            this.randomWalkingRadius = sanitizedRandomWalkingRadius;
        // The anchor must exist before walking is reset or stopped, because stopping moves the
        // clone onto the anchor.
        this.ensureRandomWalkingAnchorInitialized();
        if (this.randomWalkingEnabled) {
            this.resetRandomWalkingTarget();
        } else {
            this.stopRandomWalkingAndReturnToAnchor();
        }

        updateDisplayName(effectiveFormat);
        updateDisplayName(effectiveFormat);

            // The trainer is rebuilt after every field is set, so it picks up the new difficulty
            // and rules.
            createTrainer();
            markPersistentDataDirty();
    }

    private void initializeRandomWalkingAnchor(Vec3 pos) {
        this.randomWalkingAnchorX = pos.x;
        this.randomWalkingAnchorY = pos.y;
        this.randomWalkingAnchorZ = pos.z;
    }

    private void ensureRandomWalkingAnchorInitialized() {
        // If any coordinate is not finite, the anchor counts as unset and is taken from the
        // current position.
        if (!Double.isFinite(this.randomWalkingAnchorX)
            || !Double.isFinite(this.randomWalkingAnchorY)
            || !Double.isFinite(this.randomWalkingAnchorZ)) {
            initializeRandomWalkingAnchor(this.position());
        }
    }

    private Vec3 getRandomWalkingAnchor() {
        ensureRandomWalkingAnchorInitialized();
        return new Vec3(this.randomWalkingAnchorX, this.randomWalkingAnchorY, this.randomWalkingAnchorZ);
    }

    private void resetRandomWalkingTarget() {
        this.randomWalkingTarget = null;
        // Waits between 25 and 60 ticks, since nextInt(36) yields 0..35.
        this.randomWalkingTargetCooldown = 25 + this.random.nextInt(36);
    }

    private void stopRandomWalkingAndReturnToAnchor() {
        resetRandomWalkingTarget();
        Vec3 anchor = getRandomWalkingAnchor();
        // Motion is zeroed before the teleport so the clone does not drift away from the anchor.
        this.setDeltaMovement(Vec3.ZERO);
        this.setPos(anchor.x, anchor.y, anchor.z);
        applyCloneYaw(this.entityData.get(CLONE_YAW));
    }

    /**
     * If the registry no longer knows the stored battle, the stale id is cleared here as a side
     * effect.
     */
    private boolean hasActiveBattleNow() {
        if (this.currentBattleId == null) {
            return false;
        }

        PokemonBattle cloneBattle = Cobblemon.INSTANCE.getBattleRegistry().getBattle(this.currentBattleId);
        if (cloneBattle != null) {
            return true;
        }

        this.currentBattleId = null;
        return false;
    }

    private void convertToWalkingClone(ServerLevel serverLevel) {
        // The state is copied from this clone before it is discarded. The flag is set before
        // discard() so the removal path sees it.
        WalkingBattleCloneEntity walkingClone = new WalkingBattleCloneEntity(ModContent.WALKING_BATTLE_CLONE_ENTITY.get(), serverLevel);
        walkingClone.copyFromStaticClone(this);
        this.suppressConfigFileRemoval = true;
        this.discard();
        serverLevel.addFreshEntity(walkingClone);
    }

    private void updateDisplayName(BattleFormat format) {
        String customName = this.entityData.get(CUSTOM_NAME);
        // A blank custom name falls back to "<owner>'s Battle Clone". getBattleName uses the same
        // rule.
        if (customName != null && !customName.isBlank()) {
            this.entityData.set(DISPLAY_NAME, customName);
        } else {
            String battleName = getOwnerName() + "'s Battle Clone";
            this.entityData.set(DISPLAY_NAME, battleName);
        }
    }

    public String getCloneDisplayName() {
        return this.entityData.get(DISPLAY_NAME);
    }

    public String getBattleName() {
        String customName = this.entityData.get(CUSTOM_NAME);
        if (customName != null && !customName.isBlank()) {
            return customName;
        }

        return getOwnerName() + "'s Battle Clone";
    }

    public String getCloneCustomName() {
        return this.entityData.get(CUSTOM_NAME);
    }

    public void setCloneCustomName(String name) {
        this.entityData.set(CUSTOM_NAME, name != null ? name : "");
        markPersistentDataDirty();
    }

    public String getLinkId() {
        return this.entityData.get(LINK_ID);
    }

    public List<String> getRequiredDefeatLinkIds() {
        // The server-side list takes precedence. Otherwise the synced string is parsed, which is
        // the path clients take.
        if (!this.requiredDefeatLinkIds.isEmpty()) {
            return List.copyOf(this.requiredDefeatLinkIds);
        }

        String encoded = this.entityData.get(REQUIRED_DEFEAT_LINK_IDS);
        if (encoded == null || encoded.isBlank()) {
            return List.of();
        }

        List<String> parsed = new ArrayList<>();
        for (String part : encoded.split("\u001F")) {
            String normalized = CloneLinkUtils.normalizeLinkId(part);
            if (!normalized.isBlank()) {
                parsed.add(normalized);
            }
        }
        // Duplicates are removed while the first-seen order is kept. For example, "a␟b␟a" gives
        // [a, b].
        return List.copyOf(new LinkedHashSet<>(parsed));
    }

    public String getRequiredDefeatsLockedMessage() {
        return this.entityData.get(REQUIRED_DEFEATS_LOCKED_MESSAGE);
    }

    public String getSelectedSkin() {
        return this.entityData.get(SELECTED_SKIN);
    }

    public void setSelectedSkin(String skinName) {
        this.entityData.set(SELECTED_SKIN, skinName != null ? skinName : "");
        markPersistentDataDirty();
    }

    public boolean isConfigured() {
        return this.entityData.get(CONFIGURED);
    }

    public boolean isLevel50Forced() {
        return this.entityData.get(LEVEL_50_FORCED);
    }

    public boolean isNoBagItems() {
        return this.entityData.get(NO_BAG_ITEMS);
    }

    public boolean isNoHeldItems() {
        return this.entityData.get(NO_HELD_ITEMS);
    }

    public boolean isMonotype() {
        return this.entityData.get(MONOTYPE);
    }

    public boolean isNoLegendary() {
        return this.entityData.get(NO_LEGENDARY);
    }

    public String getBattleFormatCustom() {
        return this.entityData.get(BATTLE_FORMAT_CUSTOM);
    }

    public int getLevelLimit() {
        return this.entityData.get(LEVEL_LIMIT);
    }

    public String getAIDifficulty() {
        return this.entityData.get(AI_DIFFICULTY);
    }

}
