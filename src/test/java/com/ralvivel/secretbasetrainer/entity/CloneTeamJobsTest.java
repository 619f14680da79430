/*
 * Tests for the clone's team features, driven through network packets sent by simulated players
 * and checked through reply packets, chat messages, the clone's stored team and the Cobblemon
 * battle registry. The helpers turn teams into "Species level" strings, so each check is a plain
 * list comparison. configure has to be sent before team requests get answers or challenges can
 * start, so each test sends it before those steps.
 */
package com.ralvivel.secretbasetrainer.entity;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.FullTeamDataPacket;
import com.ralvivel.secretbasetrainer.network.LoadTeamPacket;
import com.ralvivel.secretbasetrainer.network.RequestFullTeamPacket;
import com.ralvivel.secretbasetrainer.network.RequestTeamPacket;
import com.ralvivel.secretbasetrainer.network.TeamInfoPacket;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CloneTeamJobsTest {
    /**
     * Sends a complete singles configuration in which only the random-pool flag, pool names and
     * pool contents vary; the first test shows that until this arrives, team requests go
     * unanswered.
     */
    private static void configure(ServerPlayer owner, BattleCloneEntity clone, boolean randomPool, List<String> poolNames,
            List<String> pool) {
        send(owner, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, false, false,
                false, false, false, "", 0, "medium", 0, false, 0, false, "", "", 0, false, false, false, List.of(),
                false, List.of(), false, randomPool, false, poolNames, pool, "", "", List.of(), "", false, 8, false, 4));
    }

    private static List<String> species(List<Pokemon> team) {
        // Formats each member as, for example, "Charmander 30", so a team is checked with a single
        // list equality.
        return team.stream().map(p -> p.getSpecies().getName() + " " + p.getLevel()).toList();
    }

    /** The clone's side of the player's battle, as species and level. */
    private static List<String> opposingTeam(ServerPlayer player) {
        // Null when the player is in no battle; the failure text then shows the player's chat,
        // which holds any refusal reason.
        PokemonBattle battle = Cobblemon.INSTANCE.getBattleRegistry().getBattleByParticipatingPlayer(player);
        assertNotNull(battle, () -> "no battle: " + messages(player));
        // Every actor whose UUID is not the player's belongs to the clone's side, so their Pokémon
        // form the opposing team.
        return battle.getActors().stream().filter(a -> !a.getUuid().equals(player.getUUID()))
                .flatMap(a -> a.getPokemonList().stream()).map(bp -> bp.getEffectedPokemon())
                .map(p -> p.getSpecies().getName() + " " + p.getLevel()).toList();
    }

    private static void assertTold(ServerPlayer player, String text) {
        // The supplier reads the messages again only if the assertion fails.
        assertTrue(messages(player).stream().anyMatch(m -> m.contains(text)), () -> text + " not in " + messages(player));
    }

    @Test
    void teamRequestsAreAnsweredWithTheClonesTeam() {
        ServerPlayer owner = join("Owner", 0, 12, "bulbasaur", "charmander");
        BattleCloneEntity clone = placeClone(owner);
        ServerPlayer viewer = join("Viewer", 0, 30, "pikachu");

        // Before any configuration the request gets no TeamInfoPacket back.
        send(viewer, new RequestTeamPacket(clone.getId()));
        assertEquals(List.of(), received(viewer, TeamInfoPacket.class));
        configure(owner, clone, false, List.of(), List.of());
        send(viewer, new RequestTeamPacket(clone.getId()));
        TeamInfoPacket info = received(viewer, TeamInfoPacket.class).get(0);
        assertEquals(clone.getId(), info.entityId());
        assertEquals(List.of("Bulbasaur", "Charmander"), info.team().stream().map(TeamInfoPacket.PokemonSummary::species).toList());
        TeamInfoPacket.PokemonSummary bulbasaur = info.team().get(0);
        // Level 12 comes from the join call; types and ability are reported in lower case.
        assertEquals(List.of(12, "grass", "poison", "overgrow"), List.of(bulbasaur.level(), bulbasaur.primaryType(),
                bulbasaur.secondaryType(), bulbasaur.ability()));
        // Charmander has a single type, so its second type is an empty string rather than null.
        assertEquals("", info.team().get(1).secondaryType());

        // Full team data goes to the owner only; the viewer's request gets no reply.
        send(viewer, new RequestFullTeamPacket(clone.getId()));
        assertEquals(List.of(), received(viewer, FullTeamDataPacket.class));
        send(owner, new RequestFullTeamPacket(clone.getId()));
        FullTeamDataPacket full = received(owner, FullTeamDataPacket.class).get(0);
        // The clone's name defaults to its owner's player name.
        assertEquals(owner.getName().getString(), full.cloneName());
        assertEquals(2, full.pokemonJsonList().size());
        assertTrue(full.pokemonJsonList().get(0).contains("cobblemon:bulbasaur"), full.pokemonJsonList().get(0));
    }

    @Test
    void loadTeamReplacesTheClonesTeamForItsOwnerOnly() {
        ServerPlayer source = join("Source", 0, 70, "mewtwo");
        BattleCloneEntity template = placeClone(source);
        send(source, new RequestFullTeamPacket(template.getId()));
        // The serialized Mewtwo team from another clone is the payload that LoadTeamPacket carries
        // below.
        List<String> json = received(source, FullTeamDataPacket.class).get(0).pokemonJsonList();

        ServerPlayer owner = join("Owner", 0, 30, "charmander", "squirtle");
        BattleCloneEntity clone = placeClone(owner);
        ServerPlayer stranger = join("Stranger", 0, 30, "pikachu");
        // A non-owner is refused with a chat message.
        send(stranger, new LoadTeamPacket(clone.getId(), json));
        assertTold(stranger, "You don't have permission to configure this Battle Clone!");
        // An empty list is rejected, and the team stays the owner's party from placement.
        send(owner, new LoadTeamPacket(clone.getId(), List.of()));
        assertTold(owner, "No team data to load!");
        assertEquals(List.of("Charmander 30", "Squirtle 30"), species(clone.getClonedTeam()));

        // A successful load replaces both the team and the team size, here 2 members down to 1.
        send(owner, new LoadTeamPacket(clone.getId(), json));
        assertTold(owner, "Team loaded successfully with full data!");
        assertEquals(List.of("Mewtwo 70"), species(clone.getClonedTeam()));
        assertEquals(1, clone.getCloneTeamSize());
        configure(owner, clone, false, List.of(), List.of());
        // The challenger then faces the loaded team, not the owner's party.
        challenge(stranger, clone);
        assertEquals(List.of("Mewtwo 70"), opposingTeam(stranger));
    }

    @Test
    void aChallengeBattlesATeamFromTheSavedPool() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        ServerPlayer challenger = join("Challenger", 0, 30, "pikachu");
        // Random pool is on but no teams are saved, so the challenge is refused and no battle is
        // registered.
        configure(owner, clone, true, List.of(), List.of());
        challenge(challenger, clone);
        assertTold(challenger, "No saved teams are synced for this clone yet.");
        assertNull(Cobblemon.INSTANCE.getBattleRegistry().getBattleByParticipatingPlayer(challenger));

        Pokemon snorlax = new Pokemon();
        snorlax.setSpecies(PokemonSpecies.INSTANCE.getByName("snorlax"));
        snorlax.setLevel(44);
        // A pool entry is a JSON array of Pokémon JSON strings, so one Snorlax becomes a
        // one-element array.
        String snorlaxJson = new Gson().toJson(snorlax.saveToJSON(owner.level().registryAccess(), new JsonObject()));
        // "not a team" cannot be parsed, so it and its name "Broken" are dropped, leaving only
        // "Sleepy".
        configure(owner, clone, true, List.of("Broken", "Sleepy"), List.of("not a team", new Gson().toJson(List.of(snorlaxJson))));
        assertEquals(List.of("Sleepy"), clone.getRandomSavedTeamPoolNames());
        // The challenge picks from the one valid team and copies it into the clone's own team as
        // well.
        challenge(challenger, clone);
        assertEquals(List.of("Snorlax 44"), opposingTeam(challenger));
        assertEquals(List.of("Snorlax 44"), species(clone.getClonedTeam()));
    }
}
