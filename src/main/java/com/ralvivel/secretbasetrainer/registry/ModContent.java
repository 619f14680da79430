/*
 * Global holders through which common code reaches the mod's entity types, item and menu type.
 * Platform registration calls bind on each Binding with its registered supplier, and later get
 * calls forward to that supplier. Calling get before bind throws an IllegalStateException that
 * names the holder.
 */
package com.ralvivel.secretbasetrainer.registry;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.entity.WalkingBattleCloneEntity;
import com.ralvivel.secretbasetrainer.item.BattleCloneItem;
import com.ralvivel.secretbasetrainer.menu.BattleCloneRewardsMenu;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;

/**
 * The mod's registered objects as seen by common code. The platform registration binds each
 * holder to its registry entry; get() before that throws.
 */
public final class ModContent {

    public static final Binding<EntityType<BattleCloneEntity>> BATTLE_CLONE_ENTITY = new Binding<>("battle_clone");
    public static final Binding<EntityType<WalkingBattleCloneEntity>> WALKING_BATTLE_CLONE_ENTITY =
            new Binding<>("walking_battle_clone");
    /**
     * The name is used only in the not-registered error message, so its spelling affects nothing
     * else.
     */
    public static final Binding<BattleCloneItem> BATTLE_CLONE_ITEM = new Binding<>("battle_clone item");
    public static final Binding<MenuType<BattleCloneRewardsMenu>> BATTLE_CLONE_REWARDS_MENU =
            new Binding<>("battle_clone_rewards");

    private ModContent() {
    }

    /** A supplier that forwards to the registry entry it is bound to. */
    public static final class Binding<T> implements Supplier<T> {
        private final String name;
        /**
         * volatile so that a bind done on one thread is visible to get on another.
         */
        private volatile Supplier<? extends T> target;

        private Binding(String name) {
            this.name = name;
        }

        /**
         * May be called again; the latest supplier wins.
         */
        public void bind(Supplier<? extends T> registered) {
            this.target = registered;
        }

        @Override
        public T get() {
            Supplier<? extends T> registered = target;
            if (registered == null) {
                throw new IllegalStateException("ModContent " + name + " is not registered yet");
            }
            // No caching happens here, so each get asks the bound supplier again.
            return registered.get();
        }
    }
}
