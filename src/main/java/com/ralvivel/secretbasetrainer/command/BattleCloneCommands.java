/*
 * Registers the /battleclone command tree with Brigadier. Each subcommand acts on one clone found
 * by a ray cast from the player's eyes. Every executor resolves its target through targetClone,
 * which sends the failure message itself, so an executor just returns 0 on null; success returns 1
 * after a reply sent only to the caller. Sources that are not players fail in getPlayerOrException
 * before any lookup. Settings are written through the clone's setters, and only setFormat calls
 * BattleCloneConfigFileManager directly.
 */
package com.ralvivel.secretbasetrainer.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralvivel.secretbasetrainer.config.BattleCloneConfigFileManager;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /battleclone}: acts on the battle clone the player is looking at (within 8 blocks).
 * {@code info} is open to everyone; every other subcommand needs permission level 2.
 * <pre>
 * /battleclone info
 * /battleclone format singles|doubles|triples
 * /battleclone name [text]            (no text clears the custom name)
 * /battleclone coop true|false
 * /battleclone los true|false
 * /battleclone los range 1..32
 * /battleclone reward                 (the held item; an empty hand clears it)
 * /battleclone battle [player]        (starts the clone's battle against you or the player)
 * /battleclone dialogue test
 * </pre>
 */
public final class BattleCloneCommands {

    /**
     * The reach is in blocks. The failure text in targetClone spells out 8, so the two must change
     * together.
     */
    private static final double REACH = 8.0;
    /**
     * Must equal parseFormat's result for doubles, because setFormat compares against it and
     * setCoop writes it.
     */
    private static final String COOP_FORMAT = "GEN_9_DOUBLES";

    private BattleCloneCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // info has no permission requirement, so any player may run it. The other subcommands
        // check permission level 2 through requires, and Brigadier leaves them out of suggestions
        // for players below that level.
        dispatcher.register(Commands.literal("battleclone")
                .then(Commands.literal("info").executes(BattleCloneCommands::info))
                .then(Commands.literal("format").requires(BattleCloneCommands::isAdmin)
                        .then(Commands.argument("format", StringArgumentType.word())
                                .executes(BattleCloneCommands::setFormat)))
                .then(Commands.literal("name").requires(BattleCloneCommands::isAdmin)
                        .executes(ctx -> setName(ctx, ""))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> setName(ctx, StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("coop").requires(BattleCloneCommands::isAdmin)
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(BattleCloneCommands::setCoop)))
                .then(Commands.literal("los").requires(BattleCloneCommands::isAdmin)
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(BattleCloneCommands::setLineOfSight))
                        .then(Commands.literal("range")
                                .then(Commands.argument("blocks", IntegerArgumentType.integer(1, 32))
                                        .executes(BattleCloneCommands::setLineOfSightRange))))
                .then(Commands.literal("reward").requires(BattleCloneCommands::isAdmin)
                        .executes(BattleCloneCommands::setReward))
                .then(Commands.literal("battle").requires(BattleCloneCommands::isAdmin)
                        .executes(ctx -> battle(ctx, null))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ctx -> battle(ctx, StringArgumentType.getString(ctx, "player")))))
                .then(Commands.literal("dialogue").requires(BattleCloneCommands::isAdmin)
                        .then(Commands.literal("test").executes(BattleCloneCommands::testDialogue))));
    }

    private static boolean isAdmin(CommandSourceStack source) {
        return source.hasPermission(2);
    }

    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The player is needed for the cooldown line at the end.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        BattleCloneEntity clone = targetClone(ctx);
        if (clone == null) return 0;
        String format = clone.getBattleFormat();
        ItemStack guaranteed = clone.getGuaranteedReward();
        ItemStack rewardItem = clone.getRewardItem();
        reply(ctx, clone.getCloneDisplayName() + " (owner " + clone.getOwnerName() + ")"
                + (clone.isConfigured() ? "" : ", not configured yet"));
        // A null or blank format is shown as "none".
        reply(ctx, "Format: " + (format == null || format.isBlank() ? "none" : format)
                + ", team size: " + clone.getCloneTeamSize());
        reply(ctx, "Co-op: " + onOff(clone.isCoopBattleEnabled()) + ", line of sight: "
                + onOff(clone.isLineOfSightBattleEnabled()) + " (range " + clone.getLineOfSightBattleRange() + ")");
        reply(ctx, "Guaranteed reward: " + describe(guaranteed) + ", reward item: " + describe(rewardItem));
        // A non-null current battle id counts as being in a battle.
        reply(ctx, "Wins " + clone.getWins() + ", losses " + clone.getLosses() + ", beaten by "
                + clone.getDefeatedPlayers().size() + " player(s)"
                + (clone.getCurrentBattleId() != null ? ", in a battle now" : ""));
        reply(ctx, clone.isOnCooldown(player.getUUID()) ? "You are on cooldown for this clone." : "You may challenge this clone.");
        return 1;
    }

    private static int setFormat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The format word is parsed before the clone lookup, so an unknown word fails even when no
        // clone is targeted.
        String format = parseFormat(StringArgumentType.getString(ctx, "format"));
        if (format == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown format. Use singles, doubles or triples."));
            return 0;
        }
        BattleCloneEntity clone = targetClone(ctx);
        if (clone == null) return 0;
        // A co-op clone accepts only doubles. For example, "singles" maps to GEN_9_SINGLES and is
        // refused, while "double" passes.
        if (clone.isCoopBattleEnabled() && !format.equals(COOP_FORMAT)) {
            ctx.getSource().sendFailure(Component.literal("Co-op clones always battle doubles."));
            return 0;
        }
        clone.setBattleFormat(format);
        // The format setter does not mark the clone changed itself.
        BattleCloneConfigFileManager.onCloneUpdated(clone);
        reply(ctx, "Battle format set to " + format + ".");
        return 1;
    }

    private static int setName(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        BattleCloneEntity clone = targetClone(ctx);
        if (clone == null) return 0;
        // The length limit applies after trimming; for example, "  abc " is stored as "abc". A
        // name that trims to empty clears the custom name.
        String trimmed = name.trim();
        if (trimmed.length() > 32) {
            ctx.getSource().sendFailure(Component.literal("Names are at most 32 characters."));
            return 0;
        }
        clone.setCloneCustomName(trimmed);
        reply(ctx, trimmed.isEmpty() ? "Custom name cleared." : "Name set to " + trimmed + ".");
        return 1;
    }

    private static int setCoop(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BattleCloneEntity clone = targetClone(ctx);
        if (clone == null) return 0;
        boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
        // Turning co-op off leaves the current format unchanged.
        if (enabled) {
            // Co-op battles are always doubles, as in the config screen. Set first: the co-op
            // setter writes the clone's config file.
            clone.setBattleFormat(COOP_FORMAT);
        }
        clone.setCoopBattleEnabled(enabled);
        reply(ctx, "Co-op battles " + onOff(enabled) + (enabled ? " (doubles; line-of-sight battles are now off)." : "."));
        return 1;
    }

    private static int setLineOfSight(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BattleCloneEntity clone = targetClone(ctx);
        if (clone == null) return 0;
        boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
        clone.setLineOfSightBattleEnabled(enabled);
        reply(ctx, "Line-of-sight battles " + onOff(enabled) + (enabled ? " (co-op battles are now off)." : "."));
        return 1;
    }

    private static int setLineOfSightRange(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BattleCloneEntity clone = targetClone(ctx);
        if (clone == null) return 0;
        // The reply reads the value back from the clone rather than echoing the argument.
        clone.setLineOfSightBattleRange(IntegerArgumentType.getInteger(ctx, "blocks"));
        reply(ctx, "Line-of-sight range set to " + clone.getLineOfSightBattleRange() + " blocks.");
        return 1;
    }

    private static int setReward(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        BattleCloneEntity clone = targetClone(ctx);
        if (clone == null) return 0;
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        // The reward is a copy, so the clone does not share the stack held in the player's hand,
        // and the player keeps the item.
        clone.setRewardItem(held.isEmpty() ? ItemStack.EMPTY : held.copy());
        reply(ctx, held.isEmpty() ? "Reward item cleared." : "Reward item set to " + describe(held) + ".");
        return 1;
    }

    private static int battle(CommandContext<CommandSourceStack> ctx, String playerName) throws CommandSyntaxException {
        ServerPlayer challenger = ctx.getSource().getPlayerOrException();
        if (playerName != null) {
            // Looks up an online player by name. The caller must still be looking at the clone;
            // the named player need not be.
            challenger = ctx.getSource().getServer().getPlayerList().getPlayerByName(playerName);
            if (challenger == null) {
                ctx.getSource().sendFailure(Component.literal("No player named " + playerName + " is online."));
                return 0;
            }
        }
        BattleCloneEntity clone = targetClone(ctx);
        if (clone == null) return 0;
        String format = clone.getBattleFormat();
        // A clone without a format is refused before startBattle is called.
        if (format == null || format.isBlank()) {
            ctx.getSource().sendFailure(Component.literal("This clone has no battle format yet."));
            return 0;
        }
        // The clone tells the challenger why a battle cannot start.
        if (!clone.startBattle(challenger, format)) {
            ctx.getSource().sendFailure(Component.literal("The battle did not start."));
            return 0;
        }
        reply(ctx, "Battle started against " + challenger.getName().getString() + ".");
        return 1;
    }

    private static int testDialogue(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        BattleCloneEntity clone = targetClone(ctx);
        if (clone == null) return 0;
        // The test dialogue goes to the caller only, and no chat reply is sent here.
        clone.startDialogueForTest(player);
        return 1;
    }

    /** The clone the source's player looks at, or null after telling them there is none. */
    private static BattleCloneEntity targetClone(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        BattleCloneEntity clone = findLookedAtClone(player);
        if (clone == null) {
            ctx.getSource().sendFailure(Component.literal("Look at a Battle Clone within 8 blocks."));
        }
        return clone;
    }

    /** Nearest clone whose bounding box the view ray hits before any block, within reach. */
    static BattleCloneEntity findLookedAtClone(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        // The ray ends REACH blocks along the look direction, or at the first block it hits.
        Vec3 end = eye.add(player.getLookAngle().scale(REACH));
        // Only collision shapes stop the ray, and fluids are ignored, so a clone behind water can
        // still be targeted.
        HitResult blockHit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (blockHit.getType() != HitResult.Type.MISS) {
            end = blockHit.getLocation();
        }
        BattleCloneEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (BattleCloneEntity clone : player.level().getEntitiesOfClass(BattleCloneEntity.class,
                new AABB(eye, end).inflate(1.0))) {
            AABB box = clone.getBoundingBox();
            // An eye inside a clone's box counts as a hit at distance zero, which beats any other
            // clone.
            Optional<Vec3> hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
            if (hit.isPresent() && !clone.isRemoved()) {
                // Squared distance is enough to compare hits and avoids a square root.
                double distance = eye.distanceToSqr(hit.get());
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = clone;
                }
            }
        }
        return nearest;
    }

    private static String parseFormat(String input) {
        // Matching ignores case and accepts singular, plural and full ids; for example, "Doubles"
        // gives GEN_9_DOUBLES. Any other word gives null.
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "singles", "single", "gen_9_singles" -> "GEN_9_SINGLES";
            case "doubles", "double", "gen_9_doubles" -> "GEN_9_DOUBLES";
            case "triples", "triple", "gen_9_triples" -> "GEN_9_TRIPLES";
            default -> null;
        };
    }

    private static String describe(ItemStack stack) {
        // A null or empty stack reads "none"; otherwise the count and the display name are joined,
        // as in "16x Stone".
        return stack == null || stack.isEmpty() ? "none" : stack.getCount() + "x " + stack.getHoverName().getString();
    }

    private static String onOff(boolean value) {
        return value ? "on" : "off";
    }

    private static void reply(CommandContext<CommandSourceStack> ctx, String message) {
        // Passing false keeps the reply from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal(message), false);
    }
}
