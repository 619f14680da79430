// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// The client's player: one process, so it stands for the server player of the same profile and
// delegates permissions, messages, inventory and menus to it.
public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        super(serverPlayer.level(), serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        syncFromServer();
    }

    // SI
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    // SI: copies the server player's position and rotation (each client tick).
    public void syncFromServer() {
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
    }

    @Override
    public boolean hasPermissions(int level) {
        return serverPlayer.hasPermissions(level);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        serverPlayer.displayClientMessage(message, actionBar);
    }

    @Override
    public Inventory getInventory() {
        return serverPlayer.getInventory();
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return serverPlayer.getItemInHand(hand);
    }

    @Override
    public void closeContainer() {
        serverPlayer.closeContainer();
    }
}
