// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/** A player's six party slots; empty slots are null. */
public class PlayerPartyStore implements Iterable<Pokemon> {
    private final UUID playerUuid;
    private final Pokemon[] slots = new Pokemon[6];

    public PlayerPartyStore(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public int size() {
        return slots.length;
    }

    public synchronized Pokemon get(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    /** Puts the Pokémon in the slot (null clears it) and updates its store coordinates. */
    public synchronized void set(int slot, Pokemon pokemon) {
        if (slots[slot] != null) {
            slots[slot].getStoreCoordinates().set(null);
        }
        slots[slot] = pokemon;
        if (pokemon != null) {
            pokemon.getStoreCoordinates().set(new StoreCoordinates<>(this, slot));
        }
    }

    /** Puts the Pokémon in the first empty slot; false when the party is full. */
    public synchronized boolean add(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                set(i, pokemon);
                return true;
            }
        }
        return false;
    }

    /** The Pokémon in slot order, without empty slots. */
    public synchronized List<Pokemon> toList() {
        List<Pokemon> list = new ArrayList<>();
        for (Pokemon pokemon : slots) {
            if (pokemon != null) {
                list.add(pokemon);
            }
        }
        return list;
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return toList().iterator();
    }
}
