/*
 * Builds the /sol leveling command tree for Brigadier when the command-registration event fires,
 * and sends each subcommand to the leveling service, the network layer or the Limit Breaker
 * handler. "open" syncs the caller's data and opens their screen. "inspect" and the whole "admin"
 * branch are each gated by a permission level read from common config. The XP, level, mastery,
 * points, reset and reconcile-apply mutations all end in finishMutation: on success it force-syncs
 * the target, logs who did what and replies; if the service rejects the change it replies with a
 * failure and returns 0. Partial admin input prints the matching ADMIN_USAGES line, and free-text
 * mastery or reset words are mapped through alias tables before they reach the service.
 */
package com.pelnera.levelingsystem.neoforge1211.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.core.data.LimitBreakerSavedState;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.progression.MobExperienceFormula;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.event.CombatProgressionHandler;
import com.pelnera.levelingsystem.neoforge1211.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static-only holder; all state is the constant tables below, so handlers share nothing mutable.
 */
public final class LevelingCommands {
    /**
     * Audit channel for admin mutations; only finishMutation writes to it, so rejected changes and
     * read-only commands leave no log line.
     */
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/Admin");
    /**
     * Tab-completion hints only: the argument is a free word, and masteryId also accepts other
     * aliases such as "weap" and "ranged".
     */
    private static final String[] MASTERY_SUGGESTIONS = {"str", "weapon", "range"};
    /**
     * Serves as both the completion list and the allow-list of canonical areas in resetArea, so
     * adding an area here makes it accepted as well as suggested.
     */
    private static final String[] RESET_SUGGESTIONS = {"aptitudes", "masteries", "player", "survival", "all"};
    /**
     * adminTree, setMastery and reset pick entries by fixed index (0 is addxp through 10 is
     * reload), so reordering or inserting lines shows the wrong usage text; adminHelp prints them
     * all in this order.
     */
    private static final String[] ADMIN_USAGES = {
            "/sol leveling admin addxp <player> <amount>",
            "/sol leveling admin setxp <player> <amount>",
            "/sol leveling admin setlevel <player> <level>",
            "/sol leveling admin setmastery <player> <str|weapon|range> <level>",
            "/sol leveling admin grantpoints <player> <points>",
            "/sol leveling admin reset <player> <aptitudes|masteries|player|survival|all>",
            "/sol leveling admin reconcile <preview|apply> <player>",
            "/sol leveling admin audit <player>",
            "/sol leveling admin debugmob <entity>",
            "/sol leveling admin limitbreaker <status|clear|start|outcome> ...",
            "/sol leveling admin reload"
    };

    /**
     * Never instantiated; the event listener and handlers are static.
     */
    private LevelingCommands() {
    }

    /**
     * Event entry point that forwards to the dispatcher overload, so the same tree can also be
     * built against any dispatcher inside the package.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * "open" has no requires(), so any source can reach it, but a non-player source fails inside
     * getPlayerOrException. The inspect permission is read from config inside the lambda on each
     * requirement check, not captured once at registration.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("sol")
                .then(Commands.literal("leveling")
                        .then(Commands.literal("open")
                                .executes(LevelingCommands::open))
                        .then(Commands.literal("inspect")
                                .requires(source -> source.hasPermission(LevelingCommonConfig.INSPECT_PERMISSION.get()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(LevelingCommands::inspect)))
                        .then(adminTree())));
    }

    /**
     * The admin requires() covers every child node, and a bare "admin" prints the help list.
     * Intermediate executes() print a usage line instead of Brigadier's incomplete-command error.
     * Argument bounds are enforced by the parser before any handler runs: addxp 1 to 1,000,000,
     * setxp at least 0 with no upper bound, levels 1 to 1,000, points 1 to 100,000, and Limit
     * Breaker level 1 to 10. The limitbreaker subtree has no usage handlers, so partial input
     * there gets the standard parse error.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> adminTree() {
        return Commands.literal("admin")
                .requires(source -> source.hasPermission(LevelingCommonConfig.ADMIN_PERMISSION.get()))
                .executes(LevelingCommands::adminHelp)
                .then(Commands.literal("help")
                        .executes(LevelingCommands::adminHelp))
                .then(Commands.literal("addxp")
                        .executes(context -> usage(context, ADMIN_USAGES[0]))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> usage(context, ADMIN_USAGES[0]))
                                .then(Commands.argument("amount", LongArgumentType.longArg(1L, 1_000_000L))
                                        .executes(LevelingCommands::addXp))))
                .then(Commands.literal("setxp")
                        .executes(context -> usage(context, ADMIN_USAGES[1]))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> usage(context, ADMIN_USAGES[1]))
                                .then(Commands.argument("amount", LongArgumentType.longArg(0L))
                                        .executes(LevelingCommands::setXp))))
                .then(Commands.literal("setlevel")
                        .executes(context -> usage(context, ADMIN_USAGES[2]))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> usage(context, ADMIN_USAGES[2]))
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 1_000))
                                        .executes(LevelingCommands::setLevel))))
                .then(Commands.literal("setmastery")
                        .executes(context -> usage(context, ADMIN_USAGES[3]))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> usage(context, ADMIN_USAGES[3]))
                                .then(Commands.argument("mastery", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(MASTERY_SUGGESTIONS, builder))
                                        .executes(context -> usage(context, ADMIN_USAGES[3]))
                                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 1_000))
                                                .executes(LevelingCommands::setMastery)))))
                .then(Commands.literal("grantpoints")
                        .executes(context -> usage(context, ADMIN_USAGES[4]))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> usage(context, ADMIN_USAGES[4]))
                                .then(Commands.argument("points", IntegerArgumentType.integer(1, 100_000))
                                        .executes(LevelingCommands::grantPoints))))
                .then(Commands.literal("reset")
                        .executes(context -> usage(context, ADMIN_USAGES[5]))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> usage(context, ADMIN_USAGES[5]))
                                .then(Commands.argument("area", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(RESET_SUGGESTIONS, builder))
                                        .executes(LevelingCommands::reset))))
                .then(Commands.literal("reconcile")
                        .executes(context -> usage(context, ADMIN_USAGES[6]))
                        .then(Commands.literal("preview")
                                .executes(context -> usage(context, ADMIN_USAGES[6]))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(LevelingCommands::reconcilePreview)))
                        .then(Commands.literal("apply")
                                .executes(context -> usage(context, ADMIN_USAGES[6]))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(LevelingCommands::reconcileApply))))
                .then(Commands.literal("audit")
                        .executes(context -> usage(context, ADMIN_USAGES[7]))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(LevelingCommands::audit)))
                .then(Commands.literal("debugmob")
                        .executes(context -> usage(context, ADMIN_USAGES[8]))
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(LevelingCommands::debugMob)))
                .then(Commands.literal("limitbreaker")
                        .then(Commands.literal("status")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(LevelingCommands::limitStatus)))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(LevelingCommands::limitClear)))
                        .then(Commands.literal("start")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("entity", EntityArgument.entity())
                                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 10))
                                                        .executes(LevelingCommands::limitStart)))))
                        .then(Commands.literal("outcome")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("result", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        new String[]{"success", "failure", "neutral"}, builder))
                                                .executes(LevelingCommands::limitOutcome)))))
                .then(Commands.literal("reload")
                        .executes(LevelingCommands::reload));
    }

    /**
     * The force-sync is sent before the open-screen packet, so the client has the caller's current
     * data when the screen is shown. Console sources throw here and get Brigadier's
     * player-required error.
     */
    private static int open(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        LevelingService.INSTANCE.forceSync(player);
        LevelingNetwork.sendOpenScreen(player);
        return 1;
    }

    /**
     * Returns 0 with no message when the target has no progress data. Cooldown and crash times are
     * printed as raw millisecond values, not converted to durations.
     */
    private static int limitStatus(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        // Optional.map turns a null limitBreaker into an empty Optional, so missing data and a
        // missing state both end up as null here.
        LimitBreakerSavedState state = LevelingService.INSTANCE.data(target).map(PlayerProgressData::limitBreaker).orElse(null);
        if (state == null) {
            return 0;
        }
        success(context.getSource(), Component.literal("Limit Breaker: active=" + state.isActive()
                + ", target=" + state.getTargetId()
                + ", ticks=" + state.getRemainingTicks()
                + ", level=" + state.getPassiveLevel()
                + ", cooldownUntil=" + state.getCooldownUntilMillis()
                + ", crashUntil=" + state.getCrashUntilMillis()));
        return 1;
    }

    /**
     * Always reports success; the handler's own outcome is not checked, so clearing a player with
     * no active state still replies "Cleared".
     */
    private static int limitClear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        LimitBreakerHandler.adminClear(target);
        success(context.getSource(), Component.literal("Cleared Limit Breaker state for " + target.getName().getString()));
        return 1;
    }

    /**
     * Fails silently with 0 if the handler refuses. A non-living entity such as a dropped item
     * short-circuits the && and never reaches adminStart.
     */
    private static int limitStart(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        // Same Entity type as the import, written with its full name.
        net.minecraft.world.entity.Entity entity = EntityArgument.getEntity(context, "entity");
        int level = IntegerArgumentType.getInteger(context, "level");
        boolean changed = entity instanceof LivingEntity living && LimitBreakerHandler.adminStart(player, living, level);
        if (!changed) {
            return 0;
        }
        success(context.getSource(), Component.literal("Started reward-free Limit Breaker debug state."));
        return 1;
    }

    /**
     * The result word is lower-cased with Locale.ROOT, so "SUCCESS" matches "success" on any
     * server locale. Words outside the suggestions are still passed to the handler, which decides
     * whether they are valid; false returns 0 with no message.
     */
    private static int limitOutcome(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        boolean changed = LimitBreakerHandler.adminOutcome(player, StringArgumentType.getString(context, "result").toLowerCase(Locale.ROOT));
        if (!changed) {
            return 0;
        }
        success(context.getSource(), Component.literal("Applied reward-free Limit Breaker debug outcome."));
        return 1;
    }

    /**
     * A player running the command gets the target's snapshot as a network packet for their own
     * client to display. Console or command-block sources get a one-line translated summary
     * instead.
     */
    private static int inspect(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        Entity executor = context.getSource().getEntity();
        // Looked up by UUID, so a target whose snapshot is not loaded yields the no_data failure
        // instead of an exception.
        Optional<LevelingSnapshot> snapshot = LevelingService.INSTANCE.getSnapshot(target.getUUID());
        if (snapshot.isEmpty()) {
            failure(context.getSource(), Component.translatable("command.solslevelingsystem.no_data"));
            return 0;
        }
        // The viewer and the target can be different players; the packet always carries the
        // target's snapshot.
        if (executor instanceof ServerPlayer viewer) {
            LevelingNetwork.sendInspectSnapshot(viewer, snapshot.get());
        } else {
            LevelingSnapshot value = snapshot.get();
            // Mastery values come from map lookups by full id, so a mastery missing from the
            // snapshot appears as null in the message.
            success(context.getSource(), Component.translatable("command.solslevelingsystem.inspect.summary",
                    target.getName(), value.getPlayerLevel(), value.getPlayerCap(), value.getPlayerExperience(),
                    value.getAvailableAptitudePoints(),
                    value.getMasteryLevels().get("solslevelingsystem:str"),
                    value.getMasteryLevels().get("solslevelingsystem:weapon"),
                    value.getMasteryLevels().get("solslevelingsystem:range")));
        }
        return 1;
    }

    /**
     * Adds XP through the normal award path, tagged with the "solslevelingsystem:admin" source;
     * the parser already limits the amount to 1 to 1,000,000.
     */
    private static int addXp(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        long amount = LongArgumentType.getLong(context, "amount");
        boolean changed = LevelingService.INSTANCE.awardPlayerExperience(target, amount, "solslevelingsystem:admin");
        return finishMutation(context, target, "addxp " + amount, changed);
    }

    /**
     * Sets the player's XP directly to the amount; zero is allowed. Acceptance is left to the
     * service.
     */
    private static int setXp(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        long amount = LongArgumentType.getLong(context, "amount");
        return finishMutation(context, target, "setxp " + amount,
                LevelingService.INSTANCE.adminSetPlayerExperience(target, amount));
    }

    /**
     * Level range 1 to 1,000 is enforced by the parser; whether the level fits the player's cap is
     * left to the service.
     */
    private static int setLevel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        int level = IntegerArgumentType.getInteger(context, "level");
        return finishMutation(context, target, "setlevel " + level,
                LevelingService.INSTANCE.adminSetPlayerLevel(target, level));
    }

    /**
     * The mastery word is turned into a full id first; for example "Weap" becomes
     * "solslevelingsystem:weapon", and that full id is what appears in the log and reply. An
     * unknown word prints the invalid-mastery error plus the usage line and returns 0 without
     * touching the service.
     */
    private static int setMastery(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String mastery = masteryId(StringArgumentType.getString(context, "mastery"));
        if (mastery.isEmpty()) {
            failure(context.getSource(), Component.translatable("command.solslevelingsystem.invalid_mastery"));
            usage(context, ADMIN_USAGES[3]);
            return 0;
        }
        int level = IntegerArgumentType.getInteger(context, "level");
        return finishMutation(context, target, "setmastery " + mastery + " " + level,
                LevelingService.INSTANCE.adminSetMasteryLevel(target, mastery, level));
    }

    /**
     * Points are bounded 1 to 100,000 by the argument; the service decides if the grant is
     * accepted.
     */
    private static int grantPoints(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        int points = IntegerArgumentType.getInteger(context, "points");
        return finishMutation(context, target, "grantpoints " + points,
                LevelingService.INSTANCE.adminGrantAptitudePoints(target, points));
    }

    /**
     * Aliases become canonical areas before dispatch; for example "xp" becomes "player", giving
     * the action text "reset player". An unknown area prints the error and usage and returns 0.
     */
    private static int reset(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String area = resetArea(StringArgumentType.getString(context, "area"));
        if (area.isEmpty()) {
            failure(context.getSource(), Component.translatable("command.solslevelingsystem.invalid_reset_area"));
            usage(context, ADMIN_USAGES[5]);
            return 0;
        }
        return finishMutation(context, target, "reset " + area,
                LevelingService.INSTANCE.adminReset(target, area));
    }

    /**
     * Read-only: it shows what reconcile would change, with no sync and no audit log line, and
     * always returns 1.
     */
    private static int reconcilePreview(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        success(context.getSource(), Component.translatable("command.solslevelingsystem.result",
                target.getName(), LevelingService.INSTANCE.reconciliationPreview(target)));
        return 1;
    }

    /**
     * Applying goes through finishMutation, so a successful reconcile is synced and logged like
     * the other admin mutations.
     */
    private static int reconcileApply(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        return finishMutation(context, target, "reconcile apply",
                LevelingService.INSTANCE.applyReconciliation(target));
    }

    /**
     * Read-only report text from the service, shown under the target's name; nothing is synced or
     * logged.
     */
    private static int audit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        success(context.getSource(), Component.translatable("command.solslevelingsystem.result",
                target.getName(), LevelingService.INSTANCE.audit(target)));
        return 1;
    }

    /**
     * Non-living targets get the not_living failure. For living targets every multiplier is shown
     * to three decimals with Locale.ROOT, so the decimal mark is always a dot; the final award is
     * printed as-is.
     */
    private static int debugMob(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (!(entity instanceof LivingEntity living)) {
            failure(context.getSource(), Component.translatable("command.solslevelingsystem.not_living"));
            return 0;
        }
        MobExperienceFormula.Result result = CombatProgressionHandler.calculate(living);
        success(context.getSource(), Component.translatable("command.solslevelingsystem.debug_mob",
                result.award,
                String.format(Locale.ROOT, "%.3f", result.raw),
                String.format(Locale.ROOT, "%.3f", result.healthRoot),
                String.format(Locale.ROOT, "%.3f", result.defense),
                String.format(Locale.ROOT, "%.3f", result.threat),
                String.format(Locale.ROOT, "%.3f", result.encounterMultiplier),
                String.format(Locale.ROOT, "%.3f", result.categoryMultiplier),
                String.format(Locale.ROOT, "%.3f", result.originMultiplier),
                String.format(Locale.ROOT, "%.3f", result.bossMultiplier)));
        return 1;
    }

    /**
     * Runs the vanilla "reload" command as this same source, so that command's own permission
     * check applies to this source. The "reload requested" reply is sent whether or not that
     * dispatch succeeded.
     */
    private static int reload(CommandContext<CommandSourceStack> context) {
        context.getSource().getServer().getCommands().performPrefixedCommand(context.getSource(), "reload");
        success(context.getSource(), Component.translatable("command.solslevelingsystem.reload_requested"));
        return 1;
    }

    /**
     * Shared tail for the service mutations: a false result gives one failure reply and returns 0.
     * Success first force-syncs the target so their client sees the change, then logs and replies.
     */
    private static int finishMutation(CommandContext<CommandSourceStack> context, ServerPlayer target,
                                      String action, boolean changed) {
        if (!changed) {
            failure(context.getSource(), Component.translatable("command.solslevelingsystem.mutation_rejected"));
            return 0;
        }
        LevelingService.INSTANCE.forceSync(target);
        // The text name is the player's name for players or the source's display name for console
        // and command blocks.
        String actor = context.getSource().getTextName();
        // Both the profile name and the UUID are logged, so an entry still identifies the target
        // after a name change.
        LOGGER.info("{} performed {} on {} ({})", actor, action, target.getGameProfile().getName(), target.getUUID());
        success(context.getSource(), Component.translatable("command.solslevelingsystem.mutation_applied",
                action, target.getName()));
        return 1;
    }

    /**
     * Returns the full mastery id, or an empty string for unknown or null input, which callers
     * treat as invalid. Matching ignores case and accepts short, long and fully qualified forms;
     * for example "RANGED" becomes "ranged" and then "solslevelingsystem:range".
     */
    private static String masteryId(String input) {
        String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT);
        if ("str".equals(normalized) || "solslevelingsystem:str".equals(normalized)) {
            return "solslevelingsystem:str";
        }
        if ("weap".equals(normalized) || "weapon".equals(normalized) || "solslevelingsystem:weapon".equals(normalized)) {
            return "solslevelingsystem:weapon";
        }
        if ("range".equals(normalized) || "ranged".equals(normalized) || "solslevelingsystem:range".equals(normalized)) {
            return "solslevelingsystem:range";
        }
        return "";
    }

    /**
     * Aliases are checked before the canonical list, so "passives" becomes "aptitudes" and
     * "streak" becomes "survival". Canonical names such as "ALL" pass through lower-cased as
     * "all". Anything else, including null, returns an empty string.
     */
    private static String resetArea(String input) {
        String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT);
        if ("aptitude".equals(normalized) || "passives".equals(normalized)) {
            return "aptitudes";
        }
        if ("mastery".equals(normalized)) {
            return "masteries";
        }
        if ("xp".equals(normalized) || "exp".equals(normalized)) {
            return "player";
        }
        if ("streak".equals(normalized)) {
            return "survival";
        }
        // Reached only when no alias matched; the returned value is the already lower-cased input,
        // which equals the canonical entry.
        for (String allowed : RESET_SUGGESTIONS) {
            if (allowed.equals(normalized)) {
                return normalized;
            }
        }
        return "";
    }

    /**
     * Prints a header followed by one usage line for each ADMIN_USAGES entry, eleven lines in all.
     */
    private static int adminHelp(CommandContext<CommandSourceStack> context) {
        success(context.getSource(), Component.translatable("command.solslevelingsystem.admin.header"));
        for (String syntax : ADMIN_USAGES) {
            success(context.getSource(), Component.translatable("command.solslevelingsystem.admin.usage", syntax));
        }
        return 1;
    }

    /**
     * Returns 1, so an incomplete command counts as handled rather than as an error.
     */
    private static int usage(CommandContext<CommandSourceStack> context, String syntax) {
        success(context.getSource(), Component.translatable("command.solslevelingsystem.admin.usage", syntax));
        return 1;
    }

    /**
     * Passing false means the reply is not also broadcast to other operators; the message goes
     * through a supplier as sendSuccess requires.
     */
    private static void success(CommandSourceStack source, net.minecraft.network.chat.Component message) {
        source.sendSuccess(() -> message, false);
    }

    /**
     * Sent in the source's failure style; callers return 0 themselves.
     */
    private static void failure(CommandSourceStack source, net.minecraft.network.chat.Component message) {
        source.sendFailure(message);
    }
}
