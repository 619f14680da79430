// Stand-in for the host's (Mojang's brigadier) interface; see README, "stubs/".
package com.mojang.brigadier;

public interface Message {
    String getString();
}
