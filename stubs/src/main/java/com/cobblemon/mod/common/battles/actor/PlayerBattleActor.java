// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.List;
import java.util.UUID;

public class PlayerBattleActor extends BattleActor implements EntityBackedBattleActor<ServerPlayer> {
    /**
     * Stored but never read in this stub, while Cobblemon sends the theme to the player's client
     * as battle music.
     */
    private SoundEvent battleTheme;

    public PlayerBattleActor(UUID playerUuid, List<BattlePokemon> pokemonList) {
        super(playerUuid, pokemonList);
    }

    @Override
    public ServerPlayer getEntity() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayer(getUuid());
    }

    @Override
    public MutableComponent getName() {
        ServerPlayer player = getEntity();
        return Component.literal(player != null ? player.getGameProfile().getName() : getUuid().toString());
    }

    @Override
    public ActorType getType() {
        return ActorType.PLAYER;
    }

    public void setBattleTheme(SoundEvent battleTheme) {
        this.battleTheme = battleTheme;
    }
}
