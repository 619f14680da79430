// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    // SI-ish: RegisterMenuScreensEvent registers through here.
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) {
            throw new IllegalStateException("Duplicate menu screen registration for " + type);
        }
    }

    // SI: opens the screen registered for the client menu's type; false if there is none.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean open(AbstractContainerMenu clientMenu, Inventory inventory, Component title) {
        ScreenConstructor factory = SCREENS.get(clientMenu.getType());
        if (factory == null) {
            return false;
        }
        Minecraft.getInstance().setScreen((Screen) factory.create(clientMenu, inventory, title));
        return true;
    }

    // U is bounded by Screen alone: with the host's extra MenuAccess<T> bound, javac cannot type the mod's
    // implicit lambda passed to RegisterMenuScreensEvent.register.
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
