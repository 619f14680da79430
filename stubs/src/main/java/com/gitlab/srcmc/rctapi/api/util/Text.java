// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Text {
    private final MutableComponent component;

    private Text(MutableComponent component) {
        this.component = component;
    }

    public static Text literal(String text) {
        return new Text(Component.literal(text));
    }

    public MutableComponent getComponent() {
        return component;
    }
}
