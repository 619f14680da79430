// Stand-in for the host's (NeoForge) class; see README, "stubs/".
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
