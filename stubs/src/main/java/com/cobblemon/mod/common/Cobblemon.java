// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.battles.BattleRegistry;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    /**
     * Created here with the object. In Cobblemon the storage manager is assigned during mod
     * initialisation.
     */
    private final PokemonStoreManager storage = new PokemonStoreManager();

    private Cobblemon() {
    }

    public PokemonStoreManager getStorage() {
        return storage;
    }

    public BattleRegistry getBattleRegistry() {
        return BattleRegistry.INSTANCE;
    }
}
