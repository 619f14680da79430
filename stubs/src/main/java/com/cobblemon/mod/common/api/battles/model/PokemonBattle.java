// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A registered battle. Nothing is simulated: turns, a winner or a flee are driven through the SI hooks. */
public class PokemonBattle {
    private final UUID battleId;
    private final BattleFormat format;
    private final BattleSide side1;
    private final BattleSide side2;
    private final List<Function1<PokemonBattle, Unit>> onEndHandlers = new ArrayList<>();
    private int turn = 1;
    private boolean ended;

    public PokemonBattle(UUID battleId, BattleFormat format, BattleSide side1, BattleSide side2) {
        this.battleId = battleId;
        this.format = format;
        this.side1 = side1;
        this.side2 = side2;
        side1.setBattle(this);
        side2.setBattle(this);
        getActors().forEach(actor -> actor.setBattle(this));
    }

    public UUID getBattleId() {
        return battleId;
    }

    public BattleSide getSide1() {
        return side1;
    }

    public BattleSide getSide2() {
        return side2;
    }

    public List<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(Arrays.asList(side1.getActors()));
        actors.addAll(Arrays.asList(side2.getActors()));
        return actors;
    }

    public int getTurn() {
        return turn;
    }

    public boolean isEnded() {
        return ended;
    }

    public List<Function1<PokemonBattle, Unit>> getOnEndHandlers() {
        return onEndHandlers;
    }

    /** Ends the battle once: marks it ended, runs every end handler, then unregisters it. */
    public void end() {
        if (ended) {
            return;
        }
        ended = true;
        for (Function1<PokemonBattle, Unit> handler : new ArrayList<>(onEndHandlers)) {
            handler.invoke(this);
        }
        BattleRegistry.INSTANCE.closeBattle(this);
    }

    /** Forced end without a winner; same cleanup as {@link #end()}. */
    public void stop() {
        end();
    }

    /** SI: one turn passes. */
    public void advanceTurn() {
        if (!ended) {
            turn++;
        }
    }

    /** SI: the given side wins; posts BATTLE_VICTORY, then ends the battle. */
    public void declareWinner(BattleSide winners) {
        if (ended) {
            return;
        }
        BattleSide losers = winners == side1 ? side2 : side1;
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(this,
                new ArrayList<>(Arrays.asList(winners.getActors())), new ArrayList<>(Arrays.asList(losers.getActors()))));
        end();
    }

    /** SI: a participant flees; posts BATTLE_FLED, then ends the battle. */
    public void flee() {
        if (ended) {
            return;
        }
        CobblemonEvents.BATTLE_FLED.emit(new BattleFledEvent(this));
        end();
    }
}
