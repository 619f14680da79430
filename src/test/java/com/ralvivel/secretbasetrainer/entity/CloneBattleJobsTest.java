/*
 * Covers challenging a clone. A click opens a challenge screen, and StartCloneBattlePacket starts
 * a Cobblemon battle against a trainer named after the clone. Each configured rule refuses a
 * challenge with its own message. Declared outcomes update win and loss counts, pay rewards, run
 * the win and loss commands, and record link progress that unlocks clones requiring it. config
 * builds a singles packet in which a level or team limit above 0 switches that rule on. sideOf and
 * otherSide locate the challenger by actor UUID so either side can be declared the winner.
 */
package com.ralvivel.secretbasetrainer.entity;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.pokemon.Species;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.CloseCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.OpenCloneBattleScreenPacket;
import com.ralvivel.secretbasetrainer.network.OpenRewardsPacket;
import com.ralvivel.secretbasetrainer.network.StartCloneBattlePacket;
import com.ralvivel.secretbasetrainer.network.UpdateRewardCommandPacket;
import com.ralvivel.secretbasetrainer.progression.CloneLinkProgressSavedData;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

class CloneBattleJobsTest {
    /**
     * levelLimit and teamLimit both fill a value slot and set their enabling flag from being above
     * 0, so passing 0 switches that rule off.
     */
    private static BattleConfigPacket config(BattleCloneEntity clone, int levelLimit, int cooldown, int teamLimit,
            boolean requireRewards, String linkId, List<String> required) {
        return new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, levelLimit > 0,
                false, false, false, false, "", levelLimit, "medium", cooldown, teamLimit > 0, teamLimit,
                requireRewards, "", "", 0, false, false, false, List.of(), false, List.of(), false, false, false,
                List.of(), List.of(), "", linkId, required, "", false, 8, false, 4);
    }

    private static BattleConfigPacket plain(BattleCloneEntity clone) {
        return config(clone, 0, 0, 0, false, "", List.of());
    }

    private static PokemonBattle battleOf(ServerPlayer player) {
        return Cobblemon.INSTANCE.getBattleRegistry().getBattleByParticipatingPlayer(player);
    }

    private static BattleSide sideOf(PokemonBattle battle, ServerPlayer player) {
        // Only side1 is searched, and any player not found there is taken to be on side2.
        boolean first = Arrays.stream(battle.getSide1().getActors()).anyMatch(a -> a.getUuid().equals(player.getUUID()));
        return first ? battle.getSide1() : battle.getSide2();
    }

    private static BattleSide otherSide(PokemonBattle battle, ServerPlayer player) {
        return sideOf(battle, player) == battle.getSide1() ? battle.getSide2() : battle.getSide1();
    }

    private static void assertTold(ServerPlayer player, String text) {
        // The message supplier is built lazily, listing all received chat only when the assertion
        // fails.
        assertTrue(messages(player).stream().anyMatch(m -> m.contains(text)), () -> text + " not in " + messages(player));
    }

    /** Stands next to the clone looking at it (the clone commands act on the looked-at clone). */
    private static void face(ServerPlayer player, BattleCloneEntity clone) {
        // Two blocks east with yaw 90 faces the clone within command reach.
        player.setPos(clone.getX() + 2, clone.getY(), clone.getZ());
        player.setYRot(90);
        player.setXRot(0);
    }

    private static void challengeAndFace(ServerPlayer player, BattleCloneEntity clone) {
        challenge(player, clone);
        // /battleclone commands act on the clone in view, and the last test's reward commands are
        // such commands. The challenger is therefore left facing the clone after the challenge.
        face(player, clone);
    }

    @Test
    void clickAndChallengeScreenStartABattleWithTheClonesTrainer() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander", "squirtle");
        BattleCloneEntity clone = placeClone(owner);
        send(owner, plain(clone));
        ServerPlayer first = join("First", 0, 30, "pikachu");
        ServerPlayer second = join("Second", 0, 30, "bulbasaur");

        // The click succeeds but starts no battle. It only sends the challenge screen for this
        // clone.
        assertEquals(InteractionResult.SUCCESS, click(first, clone));
        assertNull(battleOf(first));
        assertEquals(List.of(clone.getId()), received(first, OpenCloneBattleScreenPacket.class).stream()
                .map(OpenCloneBattleScreenPacket::entityId).toList());
        send(first, new StartCloneBattlePacket(clone.getId()));
        PokemonBattle battle = battleOf(first);
        assertNotNull(battle);
        assertEquals(battle.getBattleId(), clone.getCurrentBattleId());
        // The opposing side has exactly one actor, named with the clone's battle name, whose two
        // Pokémon match the owner's two species.
        assertEquals(List.of(clone.getBattleName()), Arrays.stream(otherSide(battle, first).getActors())
                .map(a -> a.getName().getString()).toList());
        assertEquals(2, otherSide(battle, first).getActors()[0].getPokemonList().size());
        assertTold(first, "Battle started against " + clone.getBattleName());

        // A second challenger is refused while the clone is busy. The refused start still sends
        // them one challenge-screen packet.
        send(second, new StartCloneBattlePacket(clone.getId()));
        assertNull(battleOf(second));
        assertTold(second, "This Battle Clone is already in a battle!");
        assertEquals(1, received(second, OpenCloneBattleScreenPacket.class).size());

        // Stopping the battle frees the clone. The next start records the new battle id and closes
        // the challenger's screen with a packet naming the clone.
        battle.stop();
        send(second, new StartCloneBattlePacket(clone.getId()));
        assertNotNull(battleOf(second));
        assertEquals(battleOf(second).getBattleId(), clone.getCurrentBattleId());
        assertEquals(List.of(clone.getId()), received(second, CloseCloneBattleScreenPacket.class).stream()
                .map(CloseCloneBattleScreenPacket::entityId).toList());
    }

    @Test
    void eachRuleRefusesTheChallengeWithItsMessage() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander", "squirtle");
        BattleCloneEntity clone = placeClone(owner);
        ServerPlayer challenger = join("Challenger", 0, 30, "pikachu", "bulbasaur");

        // An unconfigured clone fails the click itself, with its own notice.
        assertEquals(InteractionResult.FAIL, click(challenger, clone));
        assertTold(challenger, "This Battle Clone hasn't been configured yet!");
        send(owner, config(clone, 20, 0, 0, false, "", List.of()));
        challenge(challenger, clone);
        assertTold(challenger, "All Pokémon must be Level 20 or below!");
        // The refusal lists each Pokémon over the limit by name and level.
        assertTold(challenger, "Too high: Pikachu (Lv. 30), Bulbasaur (Lv. 30)");
        send(owner, config(clone, 0, 0, 1, false, "", List.of()));
        challenge(challenger, clone);
        assertTold(challenger, "You can only use up to 1 Pokémon to battle this clone!");
        send(owner, config(clone, 0, 0, 0, true, "", List.of()));
        challenge(challenger, clone);
        assertTold(challenger, "No rewards available!");
        send(owner, config(clone, 0, 0, 0, false, "", List.of("Gym Leader")));
        send(challenger, new StartCloneBattlePacket(clone.getId()));
        // The required "Gym Leader" is reported as gym_leader, so ids are lowercased with spaces
        // turned to underscores.
        assertTold(challenger, "You must first defeat: gym_leader");
        assertNull(battleOf(challenger));

        // This differs from the plain packet only in the fourth boolean, and the reply shows that
        // it is the monotype rule.
        send(owner, new BattleConfigPacket(clone.getId(), clone.getUUID(), BattleFormat.GEN_9_SINGLES, false, false,
                false, true, false, "", 0, "medium", 0, false, 0, false, "", "", 0, false, false, false, List.of(),
                false, List.of(), false, false, false, List.of(), List.of(), "", "", List.of(), "", false, 8, false, 4));
        challenge(challenger, clone);
        assertTold(challenger, "This battle requires a monotype team!");
        // Ekans is registered as Poison. Bulbasaur is Grass and Poison, so the two share a type
        // and the team passes.
        PokemonSpecies.INSTANCE.register(new Species("Ekans", ResourceLocation.fromNamespaceAndPath("cobblemon", "ekans"),
                ElementalTypes.POISON, null, false));
        ServerPlayer poisonTeam = join("Poison", 0, 30, "bulbasaur", "ekans");
        challenge(poisonTeam, clone);
        assertNotNull(battleOf(poisonTeam), messages(poisonTeam).toString());
        battleOf(poisonTeam).stop();

        // Cooldown is 5 minutes. After the clone wins, its win count is 1 and an immediate
        // rechallenge is refused.
        send(owner, config(clone, 0, 5, 0, false, "", List.of()));
        challenge(challenger, clone);
        PokemonBattle battle = battleOf(challenger);
        battle.declareWinner(otherSide(battle, challenger));
        assertEquals(1, clone.getWins());
        challenge(challenger, clone);
        assertTold(challenger, "minute(s) before battling this clone again!");
        assertNull(battleOf(challenger));
    }

    /** An op places a configured clone and runs one clone command looking at it. */
    private static BattleCloneEntity cloneAfterCommand(ItemStack held, String command) {
        // The owner joins at level 2 because /battleclone commands need operator rights.
        ServerPlayer owner = join("Owner", 2, 30, "charmander");
        BattleCloneEntity clone = placeClone(owner);
        send(owner, plain(clone));
        face(owner, clone);
        owner.setItemInHand(InteractionHand.MAIN_HAND, held);
        launcher().runCommand(owner, command);
        return clone;
    }

    @Test
    void renameByCommandNamesTheNextBattlesTrainer() {
        BattleCloneEntity clone = cloneAfterCommand(ItemStack.EMPTY, "/battleclone name Cave Gym Leader");
        ServerPlayer challenger = join("Challenger", 0, 30, "pikachu");
        challenge(challenger, clone);
        assertEquals(List.of("Cave Gym Leader"), Arrays.stream(otherSide(battleOf(challenger), challenger).getActors())
                .map(a -> a.getName().getString()).toList());
    }

    @Test
    void rewardItemMessageNamesTheItemGiven() {
        BattleCloneEntity clone = cloneAfterCommand(new ItemStack(Items.DIAMOND, 3), "/battleclone reward");
        ServerPlayer winner = join("Winner", 0, 30, "pikachu");
        challenge(winner, clone);
        PokemonBattle battle = battleOf(winner);
        battle.declareWinner(sideOf(battle, winner));
        // The whole held stack of 3 diamonds reaches the winner's first slot. The chat names the
        // item by its hover name.
        assertEquals(3, winner.getInventory().getItem(0).getCount());
        assertTold(winner, "§aYou received: " + new ItemStack(Items.DIAMOND).getHoverName().getString() + "!");
    }

    @Test
    void battleOutcomesCountRewardRunCommandsAndUnlockLinkedClones() throws Exception {
        ServerPlayer owner = join("Owner", 2, 30, "charmander", "squirtle");
        BattleCloneEntity gym = placeClone(owner);
        // Link id "Gym A" is stored as gym_a, and the elite clone's requirement "gym a" normalizes
        // to the same id.
        send(owner, config(gym, 0, 0, 0, false, "Gym A", List.of()));
        send(owner, new OpenRewardsPacket(gym.getId()));
        // Two diamonds go into the gym's reward container through the menu the OpenRewardsPacket
        // opened.
        owner.containerMenu.getSlot(0).set(new ItemStack(Items.DIAMOND, 2));
        // The win command starts with a slash and the loss command does not. Both are run with
        // %player% replaced by the challenger's name.
        send(owner, new UpdateRewardCommandPacket(gym.getId(), "/battleclone name %player%", true,
                "battleclone name lost to %player%"));
        ServerPlayer elite = join("Elite", 0, 30, "snorlax");
        BattleCloneEntity locked = placeClone(elite);
        send(elite, config(locked, 0, 0, 0, false, "", List.of("gym a")));

        ServerPlayer winner = join("Winner", 0, 30, "pikachu");
        challengeAndFace(winner, locked);
        assertTold(winner, "You must first defeat: gym_a");
        challengeAndFace(winner, gym);
        PokemonBattle battle = battleOf(winner);
        battle.declareWinner(sideOf(battle, winner));
        assertEquals(1, gym.getLosses());
        // Losses count the clone's defeats, and the defeated list stores player names.
        assertEquals(List.of(winner.getName().getString()), gym.getDefeatedPlayers());
        assertEquals(Items.DIAMOND, winner.getInventory().getItem(0).getItem());
        // One of the two diamonds goes to the winner, and one remains in the guaranteed reward.
        assertEquals(1, winner.getInventory().getItem(0).getCount());
        assertEquals(1, gym.getGuaranteedReward().getCount());
        assertEquals(winner.getName().getString(), gym.getCloneCustomName());
        assertEquals(List.of(), CloneLinkProgressSavedData.get(winner.server)
                .getMissingRequiredIds(winner.getUUID(), List.of("gym_a")));
        // saveAll writes link progress to a data file in the world folder. Read back as text, it
        // contains the winner's UUID followed by the unlocked id.
        winner.server.saveAll();
        String saved = Files.readString(winner.server.getWorldPath(LevelResource.ROOT)
                .resolve("data/cobblemon_secret_base_trainer_link_progress.dat"));
        assertTrue(saved.contains(winner.getUUID() + ":[\"gym_a\"]"), saved);
        challengeAndFace(winner, locked);
        assertNotNull(battleOf(winner));
        battleOf(winner).stop();

        face(owner, gym);
        launcher().runCommand(owner, "/battleclone name Ace");
        challengeAndFace(winner, gym);
        battle = battleOf(winner);
        battle.declareWinner(sideOf(battle, winner));
        // A second win by the same player raises losses to 2 but leaves the name as Ace, so the
        // win command did not run again. That win empties the reward slot.
        assertEquals(2, gym.getLosses());
        assertEquals("Ace", gym.getCloneCustomName());
        assertTrue(gym.getRewardInventory().getItem(0).isEmpty());

        ServerPlayer loser = join("Loser", 0, 30, "bulbasaur");
        challengeAndFace(loser, gym);
        battle = battleOf(loser);
        // The clone wins. The loss command renames it, and the loser is not added to the defeated
        // list.
        battle.declareWinner(otherSide(battle, loser));
        assertEquals(1, gym.getWins());
        assertEquals(2, gym.getLosses());
        assertEquals("lost to " + loser.getName().getString(), gym.getCloneCustomName());
        assertFalse(gym.getDefeatedPlayers().contains(loser.getName().getString()));
    }
}
