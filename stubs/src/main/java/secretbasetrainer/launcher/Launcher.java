// Stand-in for the host's (NeoForge) class; see README, "stubs/".
package secretbasetrainer.launcher;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Constructs whichever listed mod classes are on the classpath with one shared mod bus, posts
 * registration events to it, then builds a server world and posts the server starting, command,
 * reload-listener and started events before returning a launcher. Callers then join players (the
 * first joined becomes the local client player), run commands, tick server and client in step, and
 * stop, which clears the current server and local player. main gives the player up to three
 * level-20 Pokémon, then runs each non-blank stdin line as a command, ticks five times and prints
 * the chat messages that arrived.
 */
public final class Launcher {
    private static final String[] MOD_CLASSES = {
            "com.ralvivel.secretbasetrainer.neoforge.CobblemonSecretBaseTrainerNeoForge",
            "com.ralvivel.secretbasetrainer.neoforge.client.CobblemonSecretBaseTrainerClientNeoForge"};

    private final MinecraftServer server;
    private ServerPlayer localPlayer;

    private Launcher(MinecraftServer server) {
        this.server = server;
    }

    public static Launcher boot(Path workDir) {
        IEventBus modBus = BusBuilder.builder().build();
        for (String name : MOD_CLASSES) {
            Class<?> modClass;
            try {
                modClass = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (!modClass.isAnnotationPresent(Mod.class)) {
                throw new IllegalStateException(name + " is not annotated with @Mod");
            }
            try {
                modClass.getConstructor(IEventBus.class).newInstance(modBus);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct mod class " + name, e);
            }
        }
        for (var key : List.of(Registries.SOUND_EVENT, Registries.ENTITY_TYPE, Registries.ITEM, Registries.MENU,
                Registries.CREATIVE_MODE_TAB)) {
            modBus.post(new RegisterEvent(key));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new EntityAttributeCreationEvent()).getAttributes().forEach(AttributeSupplier::register);
        Minecraft.getInstance().registerClient(modBus);

        MinecraftServer server = new MinecraftServer(workDir.resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.setReloadListeners(NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new Launcher(server);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer join(String name, int permissionLevel) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.setPermissionLevel(permissionLevel);
        server.getPlayerList().placeNewPlayer(player);
        if (localPlayer == null) {
            playOn(player);
        }
        return player;
    }

    /** Makes this player the one whose client the process runs. */
    public void playOn(ServerPlayer player) {
        localPlayer = player;
        PacketDistributor.setLocalPlayer(player);
        Minecraft.getInstance().setLocalPlayer(player);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            Minecraft.getInstance().runTick();
        }
    }

    public void runCommand(ServerPlayer player, String line) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        ServerLifecycleHooks.setCurrentServer(null);
        PacketDistributor.setLocalPlayer(null);
        Minecraft.getInstance().setLocalPlayer(null);
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = boot(Path.of("").toAbsolutePath());
        ServerPlayer player = launcher.join("Player", 4);
        for (String name : List.of("charmander", "squirtle", "pikachu")) {
            Species species = PokemonSpecies.INSTANCE.getByName(name);
            if (species == null) {
                continue;
            }
            Pokemon pokemon = new Pokemon();
            pokemon.setSpecies(species);
            pokemon.setLevel(20);
            pokemon.heal();
            Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int seen = player.getReceivedMessages().size();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            launcher.runCommand(player, line);
            launcher.tick(5);
            List<Component> messages = player.getReceivedMessages();
            for (; seen < messages.size(); seen++) {
                System.out.println(messages.get(seen).getString());
            }
        }
        launcher.stop();
    }
}
