// Stand-in for the host's (Minecraft's) interface; see README, "stubs/".
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;


public interface Component extends Message, FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    @Override
    String getString();
}
