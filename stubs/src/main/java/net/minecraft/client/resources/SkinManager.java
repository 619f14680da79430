// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import net.minecraft.resources.ResourceLocation;

// Reads the skin from the profile's "textures" property (base64 JSON); there is no download, so a
// skin url counts as loaded at once. Without one, the default skin (wide Steve).
public class SkinManager {
    public static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, PlayerSkin.Model.WIDE);

    public PlayerSkin getInsecureSkin(GameProfile profile) {
        Property textures = profile.getProperties().get("textures").stream().findFirst().orElse(null);
        if (textures == null) {
            return DEFAULT_SKIN;
        }
        try {
            JsonObject root = JsonParser.parseString(
                    new String(Base64.getDecoder().decode(textures.value()), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject skin = root.getAsJsonObject("textures").getAsJsonObject("SKIN");
            if (skin == null || !skin.has("url")) {
                return DEFAULT_SKIN;
            }
            String url = skin.get("url").getAsString();
            JsonObject metadata = skin.getAsJsonObject("metadata");
            String model = metadata != null && metadata.has("model") ? metadata.get("model").getAsString() : "default";
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8)));
            return new PlayerSkin(ResourceLocation.withDefaultNamespace("skins/" + hash), url, PlayerSkin.Model.byName(model));
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            return DEFAULT_SKIN;
        }
    }
}
