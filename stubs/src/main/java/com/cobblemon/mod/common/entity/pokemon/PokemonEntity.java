// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class PokemonEntity extends PathfinderMob {
    private Pokemon pokemon;
    private UUID battleId;
    private UUID ownerUUID;

    public PokemonEntity(EntityType<? extends PokemonEntity> type, Level level) {
        super(type, level);
        this.pokemon = new Pokemon();
    }

    /** SI: the entity of a sent-out Pokémon; the Pokémon's state points back here. */
    public PokemonEntity(Level level, Pokemon pokemon) {
        this(CobblemonEntities.POKEMON, level);
        this.pokemon = pokemon;
        pokemon.setState(new SentOutState(this));
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    /** The battle this entity fights in, or null. */
    public UUID getBattleId() {
        return battleId;
    }

    public void setBattleId(UUID battleId) {
        this.battleId = battleId;
    }

    /** The owning player, or null for wild and NPC Pokémon. */
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        pokemon = new Pokemon().loadFromNBT(level().registryAccess(), tag.getCompound("Pokemon"));
        battleId = tag.hasUUID("BattleId") ? tag.getUUID("BattleId") : null;
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Pokemon", pokemon.saveToNBT(level().registryAccess(), new CompoundTag()));
        if (battleId != null) {
            tag.putUUID("BattleId", battleId);
        }
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
    }
}
