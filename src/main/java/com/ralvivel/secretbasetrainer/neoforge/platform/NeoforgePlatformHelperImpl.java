/*
 * Holds one static DeferredRegister for each kind of registry the mod adds to, all under
 * CobblemonSecretBaseTrainer.MOD_ID, so every class that queues entries shares the same instances.
 * The registers are created when the class is first loaded. Entries queued on them become real
 * registry objects only after each register has been attached to the mod event bus and that bus
 * has fired its registration events.
 */
package com.ralvivel.secretbasetrainer.neoforge.platform;

import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's deferred registers. The mod constructor attaches each to the mod bus, and
 * NeoForgeRegistries fills them.
 */
public final class NeoforgePlatformHelperImpl {

    /**
     * Wildcard-typed because the entity type registry holds EntityType of any entity class. The
     * holder that register returns keeps the concrete type.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, CobblemonSecretBaseTrainer.MOD_ID);
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, CobblemonSecretBaseTrainer.MOD_ID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, CobblemonSecretBaseTrainer.MOD_ID);
    // Battle music is played from the client's generated resource pack, so no sound event is
    // registered here yet.
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, CobblemonSecretBaseTrainer.MOD_ID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, CobblemonSecretBaseTrainer.MOD_ID);

    /**
     * Private and never called inside the class, so the class serves only as a holder for the
     * static registers.
     */
    private NeoforgePlatformHelperImpl() {
    }
}
