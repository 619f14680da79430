// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerBag;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.util.Text;
import kotlin.Unit;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BattleManager {
    private static final Map<UUID, BattleManager> battleToManager = new HashMap<>();
    private final Map<UUID, BattleState> battleStates = new HashMap<>();

    /**
     * Builds a player actor per TrainerPlayer (copies of the party) and a trainer actor per TrainerNPC (copies of
     * the team), starts the battle through Cobblemon's registry and tracks it until it ends.
     * Returns the battle id, or null when the battle could not start.
     */
    public UUID startBattle(List<? extends Trainer> side1, List<? extends Trainer> side2, BattleFormat format, BattleRules rules) {
        BattleStartResult result = BattleRegistry.INSTANCE.startBattle(format.getCobblemonBattleFormat(),
                new BattleSide(actorsOf(side1)), new BattleSide(actorsOf(side2)), false);
        if (!(result instanceof SuccessfulBattleStart success)) {
            return null;
        }
        PokemonBattle battle = success.getBattle();
        UUID battleId = battle.getBattleId();
        synchronized (battleToManager) {
            battleStates.put(battleId, new BattleState(battle, format, rules, List.copyOf(side1), List.copyOf(side2)));
            battleToManager.put(battleId, this);
        }
        battle.getOnEndHandlers().add(ended -> {
            synchronized (battleToManager) {
                battleStates.remove(battleId);
                battleToManager.remove(battleId);
            }
            return Unit.INSTANCE;
        });
        return battleId;
    }

    private static BattleActor[] actorsOf(List<? extends Trainer> trainers) {
        List<BattleActor> actors = new ArrayList<>();
        for (Trainer trainer : trainers) {
            if (trainer instanceof TrainerPlayer player) {
                List<Pokemon> party = Cobblemon.INSTANCE.getStorage().getParty(player.getPlayer()).toList();
                actors.add(new PlayerBattleActor(player.getPlayer().getUUID(), copiesOf(party)));
            } else if (trainer instanceof TrainerNPC npc) {
                actors.add(new TrainerEntityBattleActor(npc.getName(), npc.getEntity(), npc.getEntity().getUUID(),
                        copiesOf(List.of(npc.getTeam())), npc.getBag().clone(), npc.getBattleAI()));
            }
        }
        return actors.toArray(new BattleActor[0]);
    }

    private static List<BattlePokemon> copiesOf(List<Pokemon> team) {
        List<BattlePokemon> list = new ArrayList<>();
        for (Pokemon pokemon : team) {
            if (pokemon != null && !pokemon.isFainted()) {
                list.add(BattlePokemon.safeCopyOf(pokemon));
            }
        }
        return list;
    }

    public static class TrainerEntityBattleActor extends AIBattleActor implements EntityBackedBattleActor<LivingEntity> {
        private final Text name;
        private final LivingEntity entity;
        private final TrainerBag bag;

        public TrainerEntityBattleActor(Text name, LivingEntity entity, UUID uuid, List<BattlePokemon> pokemonList, TrainerBag bag, BattleAI battleAI) {
            super(uuid, pokemonList, battleAI);
            this.name = name;
            this.entity = entity;
            this.bag = bag;
        }

        public TrainerEntityBattleActor(String name, LivingEntity entity, UUID uuid, List<BattlePokemon> pokemonList, TrainerBag bag, BattleAI battleAI) {
            this(Text.literal(name), entity, uuid, pokemonList, bag, battleAI);
        }

        @Override
        public MutableComponent getName() {
            return name.getComponent();
        }

        @Override
        public ActorType getType() {
            return ActorType.NPC;
        }

        @Override
        public LivingEntity getEntity() {
            return entity;
        }
    }
}
