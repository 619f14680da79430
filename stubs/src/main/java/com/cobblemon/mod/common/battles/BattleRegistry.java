// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedPostEvent;
import com.cobblemon.mod.common.api.events.battles.BattleStartedPreEvent;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BattleRegistry {
    public static final BattleRegistry INSTANCE = new BattleRegistry();
    private final Map<UUID, PokemonBattle> battles = new LinkedHashMap<>();

    private BattleRegistry() {
    }

    /**
     * Starts a battle: every actor needs a Pokémon that has not fainted and no player may already be
     * battling. Posts BATTLE_STARTED_PRE (cancelling it fails the start), registers the battle, then
     * posts BATTLE_STARTED_POST.
     */
    public BattleStartResult startBattle(BattleFormat battleFormat, BattleSide side1, BattleSide side2, boolean silent) {
        for (BattleSide side : List.of(side1, side2)) {
            if (side.getActors().length == 0) {
                return new ErroredBattleStart("A side has no actors");
            }
            for (BattleActor actor : side.getActors()) {
                if (actor.getPokemonList().stream().map(BattlePokemon::getEffectedPokemon).allMatch(p -> p == null || p.isFainted())) {
                    return new ErroredBattleStart(actor.getName().getString() + " has no Pokémon that can battle");
                }
                if (actor instanceof PlayerBattleActor && getBattleByParticipatingPlayerId(actor.getUuid()) != null) {
                    return new ErroredBattleStart(actor.getName().getString() + " is already in a battle");
                }
            }
        }
        PokemonBattle battle = new PokemonBattle(UUID.randomUUID(), battleFormat, side1, side2);
        BattleStartedPreEvent pre = new BattleStartedPreEvent(battle);
        CobblemonEvents.BATTLE_STARTED_PRE.emit(pre);
        if (pre.isCanceled()) {
            return new ErroredBattleStart("Battle start was cancelled");
        }
        // This stub only registers the battle, while Cobblemon's registry also starts the battle's
        // simulation.
        synchronized (battles) {
            battles.put(battle.getBattleId(), battle);
        }
        CobblemonEvents.BATTLE_STARTED_POST.emit(new BattleStartedPostEvent(battle));
        return new SuccessfulBattleStart(battle);
    }

    public BattleStartResult startBattle(BattleFormat battleFormat, BattleSide side1, BattleSide side2) {
        return startBattle(battleFormat, side1, side2, false);
    }

    public PokemonBattle getBattle(UUID battleId) {
        synchronized (battles) {
            return battles.get(battleId);
        }
    }

    public PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return getBattleByParticipatingPlayerId(player.getUUID());
    }

    public PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        for (PokemonBattle battle : getBattles()) {
            for (BattleActor actor : battle.getActors()) {
                if (actor instanceof PlayerBattleActor && actor.getUuid().equals(playerId)) {
                    return battle;
                }
            }
        }
        return null;
    }

    public void closeBattle(PokemonBattle battle) {
        synchronized (battles) {
            battles.remove(battle.getBattleId());
        }
    }

    /** SI: the running battles, in start order. */
    public Collection<PokemonBattle> getBattles() {
        synchronized (battles) {
            return new ArrayList<>(battles.values());
        }
    }
}
