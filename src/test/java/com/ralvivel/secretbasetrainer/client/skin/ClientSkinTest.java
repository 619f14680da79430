/*
 * Checks how clone skins reach the renderers: a skin file in the local skins folder is offered,
 * uploaded and selected, and both the standing and the walking clone renderers then use the
 * server's copy with the owner's model shape. A second test sends bytes that are not an image and
 * expects the renderer to fall back to the owner's own skin texture. `ownSkin` gives a player a
 * textures profile property whose model metadata decides slim or wide, and the renderer checks
 * follow a render call.
 */
package com.ralvivel.secretbasetrainer.client.skin;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;
import com.ralvivel.secretbasetrainer.client.renderer.BattleCloneRenderer;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.entity.WalkingBattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.SyncSkinPacket;
import com.ralvivel.secretbasetrainer.network.UpdateSkinPacket;
import com.ralvivel.secretbasetrainer.registry.ModContent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class ClientSkinTest {
    /**
     * Relative to the working directory.
     */
    private static final Path DIR = Path.of("config/cobblemon_secret_base_trainer/skins");

    private static void ownSkin(ServerPlayer player, String model) {
        // The textures JSON carries a skin URL and a model field; it is Base64-encoded as the
        // profile property value.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://skins.test/" + player.getGameProfile().getName()
                + "\",\"metadata\":{\"model\":\"" + model + "\"}}}}";
        player.getGameProfile().getProperties().put("textures",
                new Property("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void localSkinIsOfferedUploadedAndSelectedAndBothRenderersWearTheServersCopyOnTheSlimModel() throws Exception {
        Files.createDirectories(DIR);
        // A blank 64x64 PNG is enough for the skin to be listed.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", DIR.resolve("h5hero.png").toFile());
        ServerPlayer owner = joinLocal("Skinner", 0, 20, "pikachu");
        ownSkin(owner, "slim");
        BattleCloneEntity clone = placeClone(owner);
        launcher().tick(1);
        click(owner, clone);
        widget(Button.class, "Extras").onPress();
        // The skin button cycles through the skins; up to 20 presses stop once the clone has this
        // file selected, and its label shows the name without ".png".
        for (int i = 0; i < 20 && !"h5hero.png".equals(clone.getSelectedSkin()); i++) {
            widget(Button.class, "Skin: ").onPress();
        }
        assertEquals("Skin: h5hero", widget(Button.class, "Skin: ").getMessage().getString());

        EntityRenderer<BattleCloneEntity> renderer = EntityRenderers.create(ModContent.BATTLE_CLONE_ENTITY.get());
        ResourceLocation texture = renderer.getTextureLocation(clone);
        // A server-supplied skin is served from the "clone_skins/server/" texture path.
        assertTrue(texture.getPath().startsWith("clone_skins/server/"), texture.toString());
        renderer.render(clone, 0, 0, new PoseStack(), null, 0);
        // The slim model comes from the owner's profile "slim" metadata.
        assertTrue(((BattleCloneRenderer) renderer).getModel().isSlim());

        widget(Button.class, "Random Walking").onPress();
        widget(Button.class, "General").onPress();
        widget(Button.class, "Singles").onPress();
        widget(Button.class, "Save").onPress();
        // Saving as Random Walking puts a walking clone near the old one; two ticks pass before
        // searching a 16-block inflated box.
        launcher().tick(2);
        WalkingBattleCloneEntity walker = owner.serverLevel().getEntitiesOfClass(WalkingBattleCloneEntity.class,
                clone.getBoundingBox().inflate(16)).get(0);
        EntityRenderer<WalkingBattleCloneEntity> walking = EntityRenderers.create(ModContent.WALKING_BATTLE_CLONE_ENTITY.get());
        // The walking clone wears the same texture as the standing one.
        assertEquals(texture, walking.getTextureLocation(walker));
        walking.render(walker, 0, 0, new PoseStack(), null, 0);
        assertTrue(((PlayerModel<?>) ((LivingEntityRenderer<?, ?>) walking).getModel()).isSlim());
    }

    @Test
    void anUndecodableSkinFallsBackToTheOwnersOwnSkinAndEachCloneGetsItsOwnersModel() throws Exception {
        ServerPlayer alex = joinLocal("Alex", 0, 20, "pikachu");
        ownSkin(alex, "slim");
        BattleCloneEntity slimClone = placeClone(alex);
        ServerPlayer owner = joinLocal("Wide", 0, 20, "pikachu");
        ownSkin(owner, "default");
        BattleCloneEntity clone = placeClone(owner);
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve("h5broken.png"), "not a png");
        send(owner, new UpdateSkinPacket(clone.getId(), "h5broken.png"));
        // The broken bytes are both selected on the clone and synced to the client.
        PacketDistributor.sendToPlayer(owner, new SyncSkinPacket("h5broken.png", "not a png".getBytes(StandardCharsets.UTF_8)));
        assertEquals("h5broken.png", clone.getSelectedSkin());

        var renderer = (BattleCloneRenderer) EntityRenderers.<BattleCloneEntity>create(ModContent.BATTLE_CLONE_ENTITY.get());
        // One renderer draws both clones in turn, so its model must switch from slim to wide to
        // follow each clone's owner.
        renderer.render(slimClone, 0, 0, new PoseStack(), null, 0);
        assertTrue(renderer.getModel().isSlim());
        renderer.render(clone, 0, 0, new PoseStack(), null, 0);
        assertFalse(renderer.getModel().isSlim());
        // An undecodable skin falls back to the owner's own player-info skin texture.
        assertEquals(Minecraft.getInstance().getConnection().getPlayerInfo(owner.getUUID()).getSkin().texture(),
                renderer.getTextureLocation(clone));
    }
}
