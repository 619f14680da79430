// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.world.item.ItemStack;

public interface HeldItemEvent {
    Pokemon getPokemon();

    /** Posted before a held item changes; {@code receiving} is the new item, {@code returning} the old one. */
    class Pre extends Cancelable implements HeldItemEvent {
        private final Pokemon pokemon;
        private final ItemStack receiving;
        private final ItemStack returning;

        public Pre(Pokemon pokemon, ItemStack receiving, ItemStack returning) {
            this.pokemon = pokemon;
            this.receiving = receiving;
            this.returning = returning;
        }

        @Override
        public Pokemon getPokemon() {
            return pokemon;
        }

        public ItemStack getReceiving() {
            return receiving;
        }

        public ItemStack getReturning() {
            return returning;
        }
    }
}
