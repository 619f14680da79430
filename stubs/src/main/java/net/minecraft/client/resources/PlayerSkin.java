// Stand-in for the host's (Minecraft) record; see README, "stubs/".
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, Model model) {
    public enum Model {
        SLIM,
        WIDE;

        public static Model byName(String name) {
            return "slim".equals(name) ? SLIM : WIDE;
        }
    }
}
