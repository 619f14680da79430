/*
 * Queues the two clone entity types, the clone item, the rewards menu type and a creative tab on
 * the shared deferred registers. Each returned holder, apart from the tab's, is then handed to the
 * matching ModContent entry through bind. Every object is built lazily by a supplier, so no
 * EntityType, item or menu type exists until the registry events run. The holders bound here
 * resolve only after those events.
 */
package com.ralvivel.secretbasetrainer.neoforge.registry;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.entity.WalkingBattleCloneEntity;
import com.ralvivel.secretbasetrainer.item.BattleCloneItem;
import com.ralvivel.secretbasetrainer.menu.BattleCloneRewardsMenu;
import com.ralvivel.secretbasetrainer.neoforge.platform.NeoforgePlatformHelperImpl;
import com.ralvivel.secretbasetrainer.registry.ModContent;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Adds the entity types, the item, the rewards menu and the creative tab to the deferred
 * registers and binds the ModContent holders to them. Runs once, from the mod constructor.
 */
public final class NeoForgeRegistries {

    /**
     * Set on the first call, so that a later call returns at once instead of queuing the same
     * names on the registers a second time.
     */
    private static boolean registered = false;

    private NeoForgeRegistries() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        // Set before any registration work, so if a later step throws, a repeated call still does
        // nothing.
        registered = true;

        // Both clones are player sized.
        DeferredHolder<EntityType<?>, EntityType<BattleCloneEntity>> battleClone =
                NeoforgePlatformHelperImpl.ENTITY_TYPES.register("battle_clone",
                        () -> EntityType.Builder.<BattleCloneEntity>of(BattleCloneEntity::new, MobCategory.MISC)
                                .sized(0.6F, 1.8F)
                                .build("battle_clone"));
        // Same shape as the battle_clone entry above: the supplier runs only when the registry
        // fires, and the name passed to build matches the registry name.
        DeferredHolder<EntityType<?>, EntityType<WalkingBattleCloneEntity>> walkingClone =
                NeoforgePlatformHelperImpl.ENTITY_TYPES.register("walking_battle_clone",
                        () -> EntityType.Builder.<WalkingBattleCloneEntity>of(WalkingBattleCloneEntity::new, MobCategory.MISC)
                                .sized(0.6F, 1.8F)
                                .build("walking_battle_clone"));

        // stacksTo(1) means a stack never holds more than one clone item.
        DeferredHolder<Item, BattleCloneItem> item = NeoforgePlatformHelperImpl.ITEMS.register("battle_clone",
                () -> new BattleCloneItem(new Item.Properties().stacksTo(1)));

        // The client builds its menu from the clone's entity id written by the server.
        DeferredHolder<MenuType<?>, MenuType<BattleCloneRewardsMenu>> rewardsMenu =
                NeoforgePlatformHelperImpl.MENU_TYPES.register("battle_clone_rewards",
                        () -> IMenuTypeExtension.<BattleCloneRewardsMenu>create(BattleCloneRewardsMenu::new));

        // The icon and the displayItems callback both call item.get() inside lambdas because the
        // item holder has no value yet at this point. They are evaluated later, after
        // registration. The holder for the tab itself is discarded.
        NeoforgePlatformHelperImpl.CREATIVE_TABS.register("battle_clones", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.cobblemon_secret_base_trainer"))
                .icon(() -> new ItemStack(item.get()))
                .displayItems((parameters, output) -> output.accept(item.get()))
                .build());

        // Bound while the holders are still empty; they resolve to real objects once the registry
        // events have run.
        ModContent.BATTLE_CLONE_ENTITY.bind(battleClone);
        ModContent.WALKING_BATTLE_CLONE_ENTITY.bind(walkingClone);
        ModContent.BATTLE_CLONE_ITEM.bind(item);
        ModContent.BATTLE_CLONE_REWARDS_MENU.bind(rewardsMenu);
    }
}
