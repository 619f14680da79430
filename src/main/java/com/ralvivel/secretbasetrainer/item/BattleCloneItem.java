/*
 * Handles use of the battle clone item on a block. On the server it centres a spawn point on the
 * block above the one clicked, computes a yaw toward the player, builds the clone and refuses if
 * the clone's bounding box collides. It then applies any configuration stored on the stack and
 * adds the entity. setCopiedCloneConfig and getCopiedCloneConfig keep that configuration under one
 * key of the stack's custom data component.
 */
package com.ralvivel.secretbasetrainer.item;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Places a battle clone of the user, with a copy of their party, on top of the clicked block,
 * facing the user. Used on a clone by an operator it copies that clone's configuration onto the
 * stack (see BattleCloneEntity), and later placements start from the copied configuration. The
 * item is not used up.
 */
public class BattleCloneItem extends Item {

    private static final String COPIED_CONFIG_KEY = "CopiedCloneConfig";

    public BattleCloneItem(Item.Properties properties) {
        super(properties);
    }

    /** Stores a copied clone configuration in the stack's custom data, keeping other custom data. */
    public static void setCopiedCloneConfig(ItemStack stack, CompoundTag config) {
        CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
        // The component's tag is copied and a new component is set, so the value already on the
        // stack is never changed in place.
        CompoundTag data = existing != null ? existing.copyTag() : new CompoundTag();
        // A null or empty config clears the key, removing any configuration copied before.
        if (config == null || config.isEmpty()) {
            data.remove(COPIED_CONFIG_KEY);
        } else {
            // The config is copied, so later changes to the caller's tag do not reach the stack.
            data.put(COPIED_CONFIG_KEY, config.copy());
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    /** The copied configuration on the stack, or null if it carries none. */
    public static CompoundTag getCopiedCloneConfig(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        CompoundTag tag = data.copyTag();
        // The tag comes from copyTag, so a caller may modify the result without changing the
        // stack.
        return tag.contains(COPIED_CONFIG_KEY) ? tag.getCompound(COPIED_CONFIG_KEY) : null;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) {
            // The client reports success so the use registers there; placement itself happens only
            // on the server.
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }

        BlockPos spawnPos = context.getClickedPos().above();
        // X and Z are centred on the block, and Y is the bottom of the block above, so the clone
        // stands on the clicked block.
        Vec3 position = new Vec3(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        // Yaw 0 faces +Z; this turns the clone to look at the player.
        double dx = player.getX() - position.x;
        double dz = player.getZ() - position.z;
        // atan2 measures from +X, so 90 degrees is subtracted: a player 3 blocks toward +Z gives
        // atan2(3, 0) = 90, so yaw 0, and a player toward +X gives 0 - 90 = -90.
        float yaw = Mth.wrapDegrees((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);

        BattleCloneEntity clone = new BattleCloneEntity(serverLevel, player, position, yaw);
        // Collision is checked before any copied configuration is applied or the entity is added,
        // so a blocked spot leaves nothing behind.
        if (!serverLevel.noCollision(clone, clone.getBoundingBox())) {
            player.sendSystemMessage(Component.literal("§cNot enough room for a Battle Clone here."));
            return InteractionResult.FAIL;
        }

        CompoundTag copiedConfig = getCopiedCloneConfig(context.getItemInHand());
        // An empty copied tag is treated like none and leaves the clone at its defaults.
        if (copiedConfig != null && !copiedConfig.isEmpty()) {
            clone.applyCopiedConfiguration(copiedConfig);
        }
        // If the level refuses the entity, the use fails without a chat message.
        if (!serverLevel.addFreshEntity(clone)) {
            return InteractionResult.FAIL;
        }
        player.sendSystemMessage(Component.literal(copiedConfig != null
                ? "§aBattle Clone placed with the copied configuration."
                : "§aBattle Clone placed. Right-click it to configure."));
        // The stack is never shrunk here, so the item stays in the player's hand.
        return InteractionResult.CONSUME;
    }
}
