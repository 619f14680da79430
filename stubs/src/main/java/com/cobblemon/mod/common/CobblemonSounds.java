// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class CobblemonSounds {
    public static final SoundEvent PVN_BATTLE =
            SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "battle.pvn.default"));

    private CobblemonSounds() {
    }
}
