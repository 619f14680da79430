// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class CobblemonEntities {
    public static final EntityType<PokemonEntity> POKEMON =
            EntityType.Builder.<PokemonEntity>of(PokemonEntity::new, MobCategory.CREATURE).sized(0.8f, 0.8f).build("cobblemon:pokemon");

    private CobblemonEntities() {
    }
}
