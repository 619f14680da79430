/*
 * Renders walking battle clones as players, choosing both the texture and the wide or slim arm
 * model per entity. The texture comes from the clone's selected custom skin, else the owner's skin
 * from the client's player list, else a skin looked up from the clone's cached owner profile, else
 * the default wide skin. The arm model uses only the owner sources, the player list and then the
 * cached profile, so a custom texture is drawn on the owner's model shape. Every lookup failure
 * falls back to wide, which matches the default texture.
 */
package com.ralvivel.secretbasetrainer.client.renderer;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.ralvivel.secretbasetrainer.client.skin.CloneSkinManager;
import com.ralvivel.secretbasetrainer.entity.WalkingBattleCloneEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Walking clone renderer with slim mode support (Alex skins).
 *
 * Paths:
 * - Custom clone skin selected for this clone.
 * - Owner skin from the tab list when available.
 * - Best effort owner texture fetch (cached by SkinManager).
 */
@Environment(EnvType.CLIENT)
public class WalkingBattleCloneRenderer extends HumanoidMobRenderer<WalkingBattleCloneEntity, PlayerModel<WalkingBattleCloneEntity>> {

    /**
     * Both models are built once and swapped into the inherited model field on each render.
     */
    private final PlayerModel<WalkingBattleCloneEntity> wideModel;
    private final PlayerModel<WalkingBattleCloneEntity> slimModel;

    private static final ResourceLocation DEFAULT_SKIN =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public WalkingBattleCloneRenderer(EntityRendererProvider.Context context) {
        this(context,
                new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false),
                new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true)
        );
    }

    private WalkingBattleCloneRenderer(
            EntityRendererProvider.Context context,
            PlayerModel<WalkingBattleCloneEntity> wideModel,
            PlayerModel<WalkingBattleCloneEntity> slimModel
    ) {
        // 0.45f is the shadow radius; the wide model is the initial default until render swaps it.
        super(context, wideModel, 0.45f);
        this.wideModel = wideModel;
        this.slimModel = slimModel;
    }

    // Switch to slim model when the owner's skin uses the slim model
    @Override
    public void render(WalkingBattleCloneEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Set on every call because one renderer draws all clones; without this, a clone would
        // keep the model chosen for the previous one.
        this.model = resolveIsSlim(entity) ? this.slimModel : this.wideModel;
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    // Checks owner skin (tab list) when available; otherwise tries to fetch via cached profile; fallback is wide
    private boolean resolveIsSlim(WalkingBattleCloneEntity entity) {
        if (entity.getOwnerUUID() != null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection() != null) {
                // The player list only has entries for players on the current server, so an
                // offline owner falls through to the cached profile.
                PlayerInfo playerInfo = mc.getConnection().getPlayerInfo(entity.getOwnerUUID());
                if (playerInfo != null) {
                    return playerInfo.getSkin().model() == PlayerSkin.Model.SLIM;
                }
            }
        }

        // Any Throwable during the profile or skin lookup yields the wide model instead of
        // breaking the frame.
        try {
            GameProfile cached = entity.buildCachedOwnerProfile();
            if (cached == null) return false;
            PlayerSkin skin = Minecraft.getInstance().getSkinManager().getInsecureSkin(cached);
            if (skin == null) return false;
            return skin.model() == PlayerSkin.Model.SLIM;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public ResourceLocation getTextureLocation(WalkingBattleCloneEntity entity) {
        String selectedSkin = entity.getSelectedSkin();
        // A selected name that CloneSkinManager cannot resolve falls through to the owner's skin
        // rather than failing.
        if (selectedSkin != null && !selectedSkin.isEmpty()) {
            ResourceLocation customSkin = CloneSkinManager.getSkinTexture(selectedSkin);
            if (customSkin != null) {
                return customSkin;
            }
        }

        if (entity.getOwnerUUID() != null) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getConnection() != null) {
                PlayerInfo playerInfo = minecraft.getConnection().getPlayerInfo(entity.getOwnerUUID());
                if (playerInfo != null) {
                    return playerInfo.getSkin().texture();
                }
            }
        }

        try {
            GameProfile cached = entity.buildCachedOwnerProfile();
            if (cached != null) {
                PlayerSkin skin = Minecraft.getInstance().getSkinManager().getInsecureSkin(cached);
                // Returns the looked-up texture only when both the skin and its texture are
                // non-null; otherwise it goes on to the default.
                if (skin != null && skin.texture() != null) {
                    return skin.texture();
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when every source fails; it is a wide skin, consistent with resolveIsSlim
        // returning false.
        return DEFAULT_SKIN;
    }
}
