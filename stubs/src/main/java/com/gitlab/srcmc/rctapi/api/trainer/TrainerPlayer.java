// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.trainer;

import com.gitlab.srcmc.rctapi.api.util.Text;
import net.minecraft.server.level.ServerPlayer;

public class TrainerPlayer extends Trainer {
    private final ServerPlayer player;

    public TrainerPlayer(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public Text getName() {
        return Text.literal(player.getGameProfile().getName());
    }
}
