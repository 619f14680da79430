// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.util.Text;
import net.minecraft.world.entity.LivingEntity;

public class TrainerNPC extends Trainer {
    private final Text name;
    private final Pokemon[] team;
    private final TrainerBag bag;
    private final BattleAI battleAI;
    private final LivingEntity entity;

    public TrainerNPC(Text name, Pokemon[] team, TrainerBag bag, BattleAI battleAI, LivingEntity entity) {
        this.name = name;
        this.team = team;
        this.bag = bag;
        this.battleAI = battleAI;
        this.entity = entity;
    }

    @Override
    public Text getName() {
        return name;
    }

    public Pokemon[] getTeam() {
        return team;
    }

    public TrainerBag getBag() {
        return bag;
    }

    public BattleAI getBattleAI() {
        return battleAI;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
