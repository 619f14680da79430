/*
 * Gives the mod's integration tests one shared booted game and helpers that act as players and as
 * their clients against it. The game is built lazily in a temporary folder under the working
 * directory. join and joinLocal add players with numbered names and a Cobblemon party. placeClone
 * and click use the mod's item and entity the way a player would. send and received imitate client
 * packets and inspect server packets through NeoForge's PacketDistributor, and challenge combines
 * the two. widget and press reach into the in-process client's open screen, which joinLocal points
 * at a chosen player.
 */
package com.ralvivel.secretbasetrainer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.OpenCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.StartCloneBattlePacket;
import com.ralvivel.secretbasetrainer.network.ToggleCloneCoopQueuePacket;
import com.ralvivel.secretbasetrainer.registry.ModContent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import secretbasetrainer.launcher.Launcher;

/**
 * One launcher boot per test JVM (the game bus and Cobblemon's events are static), shared by the
 * tests that run the mod's jobs. Each test joins its own players and places its own clones.
 */
public final class ModTestSupport {
    /**
     * Booted once and kept for the whole JVM; only launcher() assigns it, under its lock.
     */
    private static Launcher launcher;
    /**
     * Shared counter appended to every joined name, so tests that reuse a name still get distinct
     * players: join("Owner") then join("First") gives "Owner1" and "First2".
     */
    private static final AtomicInteger NAMES = new AtomicInteger();
    /**
     * Counter for placeClone's spots; each spot lies 200 blocks further along X, so no earlier
     * clone falls inside the 8-block box placeClone searches.
     */
    private static final AtomicInteger SPOTS = new AtomicInteger();

    private ModTestSupport() {
    }

    /**
     * Synchronized so that two first calls boot only once; the checked IOException from creating
     * the folder is rethrown unchecked so helpers need no throws clause.
     */
    public static synchronized Launcher launcher() {
        if (launcher == null) {
            try {
                launcher = Launcher.boot(Files.createTempDirectory(Path.of("").toAbsolutePath(), "boot"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return launcher;
    }

    /** Joins a new player holding a party of the given species, each at the given level. */
    public static ServerPlayer join(String name, int permission, int level, String... species) {
        ServerPlayer player = launcher().join(name + NAMES.incrementAndGet(), permission);
        // Each species becomes a fresh Pokemon at the given level, healed to full, and added to
        // the party in the order given.
        for (String s : species) {
            Pokemon pokemon = new Pokemon();
            pokemon.setSpecies(PokemonSpecies.INSTANCE.getByName(s));
            pokemon.setLevel(level);
            pokemon.heal();
            Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon);
        }
        return player;
    }

    /** Joins a player as {@link #join} does and makes it the player of the process's client. */
    public static ServerPlayer joinLocal(String name, int permission, int level, String... species) {
        ServerPlayer player = join(name, permission, level, species);
        // Makes this player the one the in-process client controls, which widget and press then
        // read through its open screen.
        launcher().playOn(player);
        return player;
    }

    /** The owner places a clone with the mod's item on a fresh spot, well apart from the others. */
    public static BattleCloneEntity placeClone(ServerPlayer owner) {
        // Spot n is the block at (n*200, 63, 0); for the first call the owner stands at (203.5,
        // 64, 0.5), on top of the block row and three blocks east of the target block's centre.
        BlockPos ground = new BlockPos(SPOTS.incrementAndGet() * 200, 63, 0);
        owner.setPos(ground.getX() + 3.5, 64, ground.getZ() + 0.5);
        ItemStack held = owner.getItemInHand(InteractionHand.MAIN_HAND);
        // Replaces the held item only when it is not already the clone item.
        if (!(held.getItem() == ModContent.BATTLE_CLONE_ITEM.get())) {
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.BATTLE_CLONE_ITEM.get()));
        }
        // Uses the item on the top face of the ground block, as a right click on it would.
        InteractionResult result = owner.getItemInHand(InteractionHand.MAIN_HAND).useOn(new UseOnContext(owner,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atBottomCenterOf(ground), Direction.UP, ground, false)));
        // A result that does not consume the action means nothing was placed, so the helper fails
        // here rather than on an empty entity list below.
        if (!result.consumesAction()) {
            throw new IllegalStateException("placing the clone gave " + result);
        }
        // Takes the first clone within 8 blocks of the owner; the 200-block spacing keeps clones
        // from earlier calls out of this box.
        return owner.serverLevel().getEntitiesOfClass(BattleCloneEntity.class, owner.getBoundingBox().inflate(8)).get(0);
    }

    /** Puts the player next to the clone with an empty hand and clicks it. */
    public static InteractionResult click(ServerPlayer player, BattleCloneEntity clone) {
        // Stands two blocks east of the clone at its height, with an empty hand, so the click is a
        // bare-hand interaction whatever the player held before.
        player.setPos(clone.getX() + 2, clone.getY(), clone.getZ());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return player.interactOn(clone, InteractionHand.MAIN_HAND);
    }

    /** Clicks the clone and, if its challenge screen opens, presses Battle (Co-op on a co-op clone). */
    public static void challenge(ServerPlayer player, BattleCloneEntity clone) {
        // Counts screen packets before the click, so only a screen sent in reply to this click
        // leads to a button press; a click answered only by chat leaves the count unchanged and
        // sends nothing.
        int screens = received(player, OpenCloneBattleScreenPacket.class).size();
        click(player, clone);
        if (received(player, OpenCloneBattleScreenPacket.class).size() > screens) {
            // A co-op clone gets the queue toggle that its Co-op button sends; any other clone
            // gets a direct start.
            send(player, clone.isCoopBattleEnabled() ? new ToggleCloneCoopQueuePacket(clone.getId()) : new StartCloneBattlePacket(clone.getId()));
        }
    }

    /** What a client of this player would send. */
    public static void send(ServerPlayer sender, CustomPacketPayload payload) {
        // Hands the payload to the server-side handler as if it had arrived on this player's
        // connection.
        PacketDistributor.receiveFromClient(sender, payload);
    }

    /** The payloads of one type that reached the player. */
    public static <T extends CustomPacketPayload> List<T> received(ServerPlayer player, Class<T> type) {
        // sentTo holds everything sent to the player so far, so counts only grow during a test;
        // the class filter keeps one payload type in send order.
        return PacketDistributor.sentTo(player).stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Every chat line the player got, as text. */
    public static List<String> messages(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(c -> c.getString()).toList();
    }

    /** The first widget of the client's open screen whose label starts with the text. */
    public static <T extends AbstractWidget> T widget(Class<T> type, String prefix) {
        // Matches on the label's start only, so "Music: " finds the music button whatever track it
        // shows; throws AssertionError naming the prefix when nothing matches.
        return Minecraft.getInstance().screen.renderables().stream()
                .filter(r -> type.isInstance(r) && ((AbstractWidget) r).getMessage().getString().startsWith(prefix))
                .map(type::cast).findFirst().orElseThrow(() -> new AssertionError("no " + prefix));
    }

    /** Presses the first button of the client's open screen whose label starts with the text. */
    public static void press(String prefix) {
        widget(Button.class, prefix).onPress();
    }
}
