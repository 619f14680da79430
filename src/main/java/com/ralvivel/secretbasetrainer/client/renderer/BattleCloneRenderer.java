/*
 * Draws a battle clone as a player model, choosing the skin on every render. render picks the wide
 * or slim model for the entity and then hands off to the base renderer; getTextureLocation picks
 * the texture. Both check the owner's tab-list entry first and then a cached owner profile through
 * the skin manager. getModel returns whichever model the most recent render call chose, so it is
 * shared state across all clones drawn by this renderer.
 */
package com.ralvivel.secretbasetrainer.client.renderer;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.ralvivel.secretbasetrainer.client.skin.CloneSkinManager;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renderer for the standing clone. The clone is a plain Entity, so the player models are typed
 * for LivingEntity and only their geometry is used. Skin order matches WalkingBattleCloneRenderer:
 * the clone's selected custom skin, the owner's tab-list skin, the owner's cached profile, Steve.
 */
public class BattleCloneRenderer extends EntityRenderer<BattleCloneEntity> {

    /**
     * Last fallback when no custom skin, tab-list skin or cached-profile skin is found.
     */
    private static final ResourceLocation DEFAULT_SKIN =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    private final PlayerModel<LivingEntity> wideModel;
    private final PlayerModel<LivingEntity> slimModel;
    /** The model of the last rendered clone. */
    private PlayerModel<LivingEntity> model;

    public BattleCloneRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Both models are baked once here. The boolean argument selects the slim-arm variant.
        this.wideModel = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        this.slimModel = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.model = this.wideModel;
    }

    @Override
    public void render(BattleCloneEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Set before super.render, so getModel returns this clone's model for the rest of this
        // call.
        this.model = getModelFor(entity);
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    public PlayerModel<LivingEntity> getModelFor(BattleCloneEntity entity) {
        return resolveIsSlim(entity) ? this.slimModel : this.wideModel;
    }

    public PlayerModel<LivingEntity> getModel() {
        return this.model;
    }

    @Override
    protected boolean shouldShowName(BattleCloneEntity entity) {
        // Returning true means this check never hides a clone's name.
        return true;
    }

    // Same rule as the walking renderer: the owner's tab-list skin model, else the cached profile's, else wide.
    private boolean resolveIsSlim(BattleCloneEntity entity) {
        PlayerInfo playerInfo = ownerInfo(entity);
        if (playerInfo != null) {
            // A listed owner's current skin decides the arm model, even when a custom skin texture
            // is selected for the clone.
            return playerInfo.getSkin().model() == PlayerSkin.Model.SLIM;
        }
        // Any failure while building the profile or looking up the skin falls back to the wide
        // model, so rendering continues.
        try {
            GameProfile cached = entity.buildCachedOwnerProfile();
            if (cached == null) return false;
            PlayerSkin skin = Minecraft.getInstance().getSkinManager().getInsecureSkin(cached);
            return skin != null && skin.model() == PlayerSkin.Model.SLIM;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public ResourceLocation getTextureLocation(BattleCloneEntity entity) {
        String selectedSkin = entity.getSelectedSkin();
        // An empty selection, or a name CloneSkinManager has no texture for, falls through to the
        // owner's skin.
        if (selectedSkin != null && !selectedSkin.isEmpty()) {
            ResourceLocation customSkin = CloneSkinManager.getSkinTexture(selectedSkin);
            if (customSkin != null) {
                return customSkin;
            }
        }
        PlayerInfo playerInfo = ownerInfo(entity);
        if (playerInfo != null) {
            return playerInfo.getSkin().texture();
        }
        // Errors in the profile lookup are swallowed, so rendering continues with the Steve
        // texture.
        try {
            GameProfile cached = entity.buildCachedOwnerProfile();
            if (cached != null) {
                PlayerSkin skin = Minecraft.getInstance().getSkinManager().getInsecureSkin(cached);
                if (skin != null && skin.texture() != null) {
                    return skin.texture();
                }
            }
        } catch (Throwable ignored) {
        }
        return DEFAULT_SKIN;
    }

    private static PlayerInfo ownerInfo(BattleCloneEntity entity) {
        // A clone with no owner, or a client with no connection, has no tab-list entry.
        if (entity.getOwnerUUID() == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // getPlayerInfo finds only players listed on this client. For an owner who is not listed
        // it gives null, and the caller then tries the cached profile.
        return minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(entity.getOwnerUUID());
    }
}
