// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private int permissionLevel;
    private final List<Component> receivedMessages = Collections.synchronizedList(new ArrayList<>());
    private int containerCounter;
    private RegistryFriendlyByteBuf lastMenuData;
    private Component lastMenuTitle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    @Override
    public int getPermissionLevel() {
        // Read from a field set through setPermissionLevel, whereas the game's ServerPlayer asks
        // the server for the level of the player's profile.
        return permissionLevel;
    }

    // SI: what the server's operator list would give this player (0 = not an operator).
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), this, permissionLevel,
                getGameProfile().getName(), false);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // The message is stored in a list instead of being sent to the client in a packet.
        receivedMessages.add(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // The action-bar flag is ignored, so overlay text joins the same list as chat.
        receivedMessages.add(message);
    }

    // SI: every chat/system message this player was sent, in order.
    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, null);
    }

    // Creates the menu under a new container id and keeps the extra data a client would be sent.
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer());
        if (extraDataWriter != null) {
            extraDataWriter.accept(data);
        }
        lastMenuData = data;
        lastMenuTitle = provider.getDisplayName();
        // No open-screen packet is sent and no slot listener is attached to the menu, unlike the
        // game's ServerPlayer, which does both when a menu opens.
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    // SI: the extra data written when the last menu was opened (what the client would read).
    public RegistryFriendlyByteBuf getLastMenuData() {
        return lastMenuData;
    }

    // SI: the title of the last opened menu.
    public Component getLastMenuTitle() {
        return lastMenuTitle;
    }

    @Override
    public void closeContainer() {
        // No close packet goes to a client here.
        containerMenu.removed(this);
        super.closeContainer();
    }
}
