/*
 * Builds the /sol leveling command tree and sends each command to LevelingService,
 * LimitBreakerHandler, CombatProgressionHandler or LevelingNetwork. The Forge event handler only
 * forwards the event's dispatcher to the overload that builds the tree. Admin commands that change
 * progress end in finishMutation, which turns the service's boolean into a 1 or 0 result, resyncs
 * the player, logs who did what and replies. An admin command typed without all its arguments
 * prints its usage line instead of failing. Every admin node sits behind a single permission check
 * read from LevelingCommonConfig.
 */
package com.pelnera.levelingsystem.forge1201.command;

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
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.event.CombatProgressionHandler;
import com.pelnera.levelingsystem.forge1201.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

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
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Registers the /sol leveling command tree, including the admin branch. */
public final class LevelingCommands
{
    /**
     * Only finishMutation writes to this logger, leaving one info line for each accepted admin
     * change.
     */
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/Admin");
    /**
     * These are tab-completion hints only; masteryId decides what is valid and also accepts
     * aliases such as "weap" and "ranged".
     */
    private static final String[] MASTERY_SUGGESTIONS = {"str", "weapon", "range"};
    /**
     * This array is both the suggestion list and the allow-list in resetArea's final loop, so a
     * name added here is suggested and also accepted and passed on to adminReset.
     */
    private static final String[] RESET_SUGGESTIONS = {"aptitudes", "masteries", "player", "survival", "all"};

    /**
     * adminTree, setMastery and reset pick entries by index (0 through 8), so reordering this
     * array makes them print the wrong usage; indices 9 and 10 are shown only by adminHelp, which
     * prints all eleven.
     */
    private static final String[] ADMIN_USAGES = {
        "/sol leveling admin addxp <player> <amount>", "/sol leveling admin setxp <player> <amount>",
        "/sol leveling admin setlevel <player> <level>", "/sol leveling admin setmastery <player> <str|weapon|range> <level>",
        "/sol leveling admin grantpoints <player> <points>", "/sol leveling admin reset <player> <aptitudes|masteries|player|survival|all>",
        "/sol leveling admin reconcile <preview|apply> <player>", "/sol leveling admin audit <player>",
        "/sol leveling admin debugmob <entity>", "/sol leveling admin limitbreaker <status|clear|start|outcome> ...", "/sol leveling admin reload"
    };

    /**
     * Static-only holder; it is never instantiated.
     */
    private LevelingCommands()
    {
    }

    /**
     * Runs when the command-registration event fires for this listener; it only passes the event's
     * dispatcher on.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event)
    {
        register(event.getDispatcher());
    }

    /**
     * Package-private, so the same tree can be registered on any dispatcher without an event.
     * "open" has no permission requirement, while "inspect" is offered only to sources that pass
     * the check against INSPECT_PERMISSION.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        dispatcher.register(Commands.m_82127_("sol")
            .then(Commands.m_82127_("leveling")
                .then(Commands.m_82127_("open").executes(LevelingCommands::open))
                .then(Commands.m_82127_("inspect")
                    .requires(source -> source.m_6761_(LevelingCommonConfig.INSPECT_PERMISSION.get()))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(LevelingCommands::inspect)))
                .then(adminTree())));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> adminTree()
    {
        // The requires check on the "admin" literal covers every child, so no subcommand repeats
        // it. Brigadier enforces the numeric bounds before any executor runs: addxp 1 to
        // 1,000,000, setxp 0 or more, setlevel and setmastery 1 to 1000, grantpoints 1 to 100,000,
        // limitbreaker start 1 to 10. Most branches attach usage executors at the literal and
        // player levels, so "/sol leveling admin addxp Steve" prints its usage line. The
        // limitbreaker branches have no such executors, so incomplete input gets Brigadier's own
        // error instead.
        return Commands.m_82127_("admin").requires(source -> source.m_6761_(LevelingCommonConfig.ADMIN_PERMISSION.get()))
            .executes(LevelingCommands::adminHelp)
            .then(Commands.m_82127_("help").executes(LevelingCommands::adminHelp))
            .then(Commands.m_82127_("addxp").executes(context -> usage(context, ADMIN_USAGES[0]))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> usage(context, ADMIN_USAGES[0]))
                    .then(Commands.m_82129_("amount", LongArgumentType.longArg(1L, 1_000_000L)).executes(context -> addXp(context)))))
            .then(Commands.m_82127_("setxp").executes(context -> usage(context, ADMIN_USAGES[1]))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> usage(context, ADMIN_USAGES[1]))
                    .then(Commands.m_82129_("amount", LongArgumentType.longArg(0L)).executes(context -> setXp(context)))))
            .then(Commands.m_82127_("setlevel").executes(context -> usage(context, ADMIN_USAGES[2]))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> usage(context, ADMIN_USAGES[2]))
                    .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 1000)).executes(context -> setLevel(context)))))
            .then(Commands.m_82127_("setmastery").executes(context -> usage(context, ADMIN_USAGES[3]))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> usage(context, ADMIN_USAGES[3]))
                    .then(Commands.m_82129_("mastery", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(MASTERY_SUGGESTIONS, builder))
                        .executes(context -> usage(context, ADMIN_USAGES[3]))
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 1000)).executes(context -> setMastery(context))))))
            .then(Commands.m_82127_("grantpoints").executes(context -> usage(context, ADMIN_USAGES[4]))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> usage(context, ADMIN_USAGES[4]))
                    .then(Commands.m_82129_("points", IntegerArgumentType.integer(1, 100_000)).executes(context -> grantPoints(context)))))
            .then(Commands.m_82127_("reset").executes(context -> usage(context, ADMIN_USAGES[5]))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> usage(context, ADMIN_USAGES[5]))
                    .then(Commands.m_82129_("area", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(RESET_SUGGESTIONS, builder))
                        .executes(context -> reset(context)))))
            .then(Commands.m_82127_("reconcile").executes(context -> usage(context, ADMIN_USAGES[6]))
                .then(Commands.m_82127_("preview").executes(context -> usage(context, ADMIN_USAGES[6]))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(LevelingCommands::reconcilePreview)))
                .then(Commands.m_82127_("apply").executes(context -> usage(context, ADMIN_USAGES[6]))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(LevelingCommands::reconcileApply))))
            .then(Commands.m_82127_("audit").executes(context -> usage(context, ADMIN_USAGES[7]))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(LevelingCommands::audit)))
            .then(Commands.m_82127_("debugmob").executes(context -> usage(context, ADMIN_USAGES[8]))
                .then(Commands.m_82129_("entity", EntityArgument.m_91449_()).executes(LevelingCommands::debugMob)))
            .then(Commands.m_82127_("limitbreaker")
                .then(Commands.m_82127_("status")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(LevelingCommands::limitStatus)))
                .then(Commands.m_82127_("clear")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(LevelingCommands::limitClear)))
                .then(Commands.m_82127_("start")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                            .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 10))
                                .executes(LevelingCommands::limitStart)))))
                .then(Commands.m_82127_("outcome")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("result", StringArgumentType.word())
                            .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(new String[]{"success", "failure", "neutral"}, builder))
                            .executes(LevelingCommands::limitOutcome)))))
            .then(Commands.m_82127_("reload").executes(LevelingCommands::reload));
    }

    /**
     * Resolves the executing entity as a ServerPlayer; this call is declared to throw
     * CommandSyntaxException, which is how a non-player source is refused.
     */
    private static int open(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer player = context.getSource().m_81375_();
        // The sync comes before the open-screen packet so the client screen starts with current
        // values rather than stale ones.
        LevelingService.INSTANCE.forceSync(player);
        LevelingNetwork.sendOpenScreen(player);
        return 1;
    }

    /**
     * Prints the target's raw Limit Breaker fields for debugging, reading the state through the
     * player's progress data.
     */
    private static int limitStatus(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        LimitBreakerSavedState state = LevelingService.INSTANCE.data(target).map(PlayerProgressData::limitBreaker).orElse(null);
        // When the player has no progress data this returns 0 with no message, so the caller sees
        // nothing.
        if (state == null) return 0;
        // The cooldown and crash values are printed as the raw long numbers the state returns,
        // without any formatting.
        success(context.getSource(), Component.m_237113_("Limit Breaker: active=" + state.isActive() + ", target=" + state.getTargetId() + ", ticks=" + state.getRemainingTicks() + ", level=" + state.getPassiveLevel() + ", cooldownUntil=" + state.getCooldownUntilMillis() + ", crashUntil=" + state.getCrashUntilMillis()));
        return 1;
    }

    /**
     * Reports success and returns 1 whatever adminClear did, because its result (if any) is not
     * checked here.
     */
    private static int limitClear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        LimitBreakerHandler.adminClear(target);
        success(context.getSource(), Component.m_237113_("Cleared Limit Breaker state for " + target.m_7755_().getString()));
        return 1;
    }

    private static int limitStart(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        Entity entity = EntityArgument.m_91452_(context, "entity");
        int level = IntegerArgumentType.getInteger(context, "level");
        // The && short-circuits, so a non-living entity never reaches adminStart; both that case
        // and a false from adminStart return 0 without a message.
        boolean changed = entity instanceof LivingEntity living && LimitBreakerHandler.adminStart(player, living, level);
        if (!changed) return 0;
        success(context.getSource(), Component.m_237113_("Started reward-free Limit Breaker debug state."));
        return 1;
    }

    /**
     * Suggestions are only hints: any single word reaches adminOutcome, and a false result returns
     * 0 silently.
     */
    private static int limitOutcome(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        // Lowercasing with Locale.ROOT makes "SUCCESS" and "success" the same and avoids
        // locale-specific case rules.
        boolean changed = LimitBreakerHandler.adminOutcome(player, StringArgumentType.getString(context, "result").toLowerCase(Locale.ROOT));
        if (!changed) return 0;
        success(context.getSource(), Component.m_237113_("Applied reward-free Limit Breaker debug outcome."));
        return 1;
    }

    /**
     * Looks up the target's snapshot by UUID and replies in one of two ways. A player executor
     * gets the snapshot sent over the network for its client to display. Any other source, such as
     * the console, gets a one-line translated summary in chat.
     */
    private static int inspect(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        Entity executor = context.getSource().m_81373_();
        Optional<LevelingSnapshot> snapshot = LevelingService.INSTANCE.getSnapshot(target.m_20148_());
        if (!snapshot.isPresent())
        {
            // A missing snapshot is reported as a failure and returns 0 before either delivery
            // path runs.
            failure(context.getSource(), Component.m_237115_("command.solslevelingsystem.no_data"));
            return 0;
        }
        if (executor instanceof ServerPlayer)
        {
            LevelingNetwork.sendInspectSnapshot((ServerPlayer) executor, snapshot.get());
        }
        else
        {
            LevelingSnapshot value = snapshot.get();
            // Mastery levels are read by their namespaced ids; a key missing from the map yields
            // null, which is passed into the message as is.
            success(context.getSource(), Component.m_237110_("command.solslevelingsystem.inspect.summary", target.m_7755_(), value.getPlayerLevel(), value.getPlayerCap(), value.getPlayerExperience(), value.getAvailableAptitudePoints(), value.getMasteryLevels().get("solslevelingsystem:str"), value.getMasteryLevels().get("solslevelingsystem:weapon"), value.getMasteryLevels().get("solslevelingsystem:range")));
        }
        return 1;
    }

    /**
     * The "solslevelingsystem:admin" string is the source tag passed to awardPlayerExperience
     * alongside the amount; the amount is already limited to 1 through 1,000,000 by the argument
     * type.
     */
    private static int addXp(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        long amount = LongArgumentType.getLong(context, "amount");
        boolean changed = LevelingService.INSTANCE.awardPlayerExperience(target, amount, "solslevelingsystem:admin");
        return finishMutation(context, target, "addxp " + amount, changed);
    }

    /**
     * The amount can be zero but not negative, because the argument type has a lower bound of 0
     * and no upper bound.
     */
    private static int setXp(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        long amount = LongArgumentType.getLong(context, "amount");
        return finishMutation(context, target, "setxp " + amount, LevelingService.INSTANCE.adminSetPlayerExperience(target, amount));
    }

    /**
     * The level can only be 1 to 1000; anything else is rejected by the argument type before this
     * runs.
     */
    private static int setLevel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        int level = IntegerArgumentType.getInteger(context, "level");
        return finishMutation(context, target, "setlevel " + level, LevelingService.INSTANCE.adminSetPlayerLevel(target, level));
    }

    /**
     * Normalizes the typed mastery to its namespaced id first, so "Weapon" and "weap" both become
     * "solslevelingsystem:weapon".
     */
    private static int setMastery(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        String mastery = masteryId(StringArgumentType.getString(context, "mastery"));
        // An empty id means the word matched no alias; this path prints an error followed by the
        // usage line and returns 0, even though usage itself returns 1.
        if (mastery.isEmpty())
        {
            failure(context.getSource(), Component.m_237115_("command.solslevelingsystem.invalid_mastery"));
            usage(context, ADMIN_USAGES[3]);
            return 0;
        }
        int level = IntegerArgumentType.getInteger(context, "level");
        return finishMutation(context, target, "setmastery " + mastery + " " + level, LevelingService.INSTANCE.adminSetMasteryLevel(target, mastery, level));
    }

    /**
     * Points are limited to 1 through 100,000 by the argument type, so zero or a negative grant
     * never reaches the service.
     */
    private static int grantPoints(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        int points = IntegerArgumentType.getInteger(context, "points");
        return finishMutation(context, target, "grantpoints " + points, LevelingService.INSTANCE.adminGrantAptitudePoints(target, points));
    }

    /**
     * Maps the typed area to a canonical name with resetArea; an empty result follows the same
     * error-plus-usage path as setMastery.
     */
    private static int reset(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        String area = resetArea(StringArgumentType.getString(context, "area"));
        if (area.isEmpty())
        {
            failure(context.getSource(), Component.m_237115_("command.solslevelingsystem.invalid_reset_area"));
            usage(context, ADMIN_USAGES[5]);
            return 0;
        }
        return finishMutation(context, target, "reset " + area, LevelingService.INSTANCE.adminReset(target, area));
    }

    /**
     * Read-only: the preview text is shown in the shared result message with no sync and no log
     * entry, unlike reconcileApply.
     */
    private static int reconcilePreview(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        success(context.getSource(), Component.m_237110_("command.solslevelingsystem.result", target.m_7755_(), LevelingService.INSTANCE.reconciliationPreview(target)));
        return 1;
    }

    /**
     * Applying goes through finishMutation, so a false from applyReconciliation is reported as
     * rejected and a true triggers a resync and a log line.
     */
    private static int reconcileApply(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        return finishMutation(context, target, "reconcile apply", LevelingService.INSTANCE.applyReconciliation(target));
    }

    /**
     * Like reconcilePreview, this only displays the service's audit text and changes nothing.
     */
    private static int audit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        success(context.getSource(), Component.m_237110_("command.solslevelingsystem.result", target.m_7755_(), LevelingService.INSTANCE.audit(target)));
        return 1;
    }

    /**
     * Shows the breakdown from CombatProgressionHandler.calculate for one living entity. Every
     * factor is formatted to three decimals with Locale.ROOT, so 1.5 prints as "1.500" with a dot
     * whatever the server locale. The award itself is passed unformatted.
     */
    private static int debugMob(CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        Entity entity = EntityArgument.m_91452_(context, "entity");
        // A non-living target is reported as a failure and returns 0 before calculate is called.
        if (!(entity instanceof LivingEntity))
        {
            failure(context.getSource(), Component.m_237115_("command.solslevelingsystem.not_living"));
            return 0;
        }
        MobExperienceFormula.Result result = CombatProgressionHandler.calculate((LivingEntity) entity);
        success(context.getSource(), Component.m_237110_("command.solslevelingsystem.debug_mob", result.award,
            String.format(Locale.ROOT, "%.3f", result.raw), String.format(Locale.ROOT, "%.3f", result.healthRoot), String.format(Locale.ROOT, "%.3f", result.defense),
            String.format(Locale.ROOT, "%.3f", result.threat), String.format(Locale.ROOT, "%.3f", result.encounterMultiplier),
            String.format(Locale.ROOT, "%.3f", result.categoryMultiplier), String.format(Locale.ROOT, "%.3f", result.originMultiplier),
            String.format(Locale.ROOT, "%.3f", result.bossMultiplier)));
        return 1;
    }

    /**
     * Passes the text "reload" to the server's command handling with the caller's source, then
     * reports that a reload was requested. It returns 1 without checking the result of that inner
     * command.
     */
    private static int reload(CommandContext<CommandSourceStack> context)
    {
        context.getSource().m_81377_().m_129892_().m_230957_(context.getSource(), "reload");
        success(context.getSource(), Component.m_237115_("command.solslevelingsystem.reload_requested"));
        return 1;
    }

    /**
     * Shared tail for admin mutations. A false from the service yields the "mutation_rejected"
     * failure and returns 0 with no sync or log. A true result syncs the target, logs the action
     * and replies with "mutation_applied".
     */
    private static int finishMutation(CommandContext<CommandSourceStack> context, ServerPlayer target, String action, boolean changed)
    {
        if (!changed)
        {
            failure(context.getSource(), Component.m_237115_("command.solslevelingsystem.mutation_rejected"));
            return 0;
        }
        // The sync runs before the reply, so by the time the admin sees success the target's
        // client has been sent the changed values.
        LevelingService.INSTANCE.forceSync(target);
        String actor = context.getSource().m_81368_();
        // The log line holds the source's name, the action text (for example "addxp 500"), the
        // target's profile name and UUID, so the entry still identifies the player if the display
        // name changes.
        LOGGER.info("{} performed {} on {} ({})", actor, action, target.m_36316_().getName(), target.m_20148_());
        success(context.getSource(), Component.m_237110_("command.solslevelingsystem.mutation_applied", action, target.m_7755_()));
        return 1;
    }

    /**
     * Lowercases with Locale.ROOT and matches short, long and namespaced forms; "RANGED" becomes
     * "solslevelingsystem:range". Null and unknown input both return "", which callers treat as
     * invalid.
     */
    private static String masteryId(String input)
    {
        String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT);
        if ("str".equals(normalized) || "solslevelingsystem:str".equals(normalized)) return "solslevelingsystem:str";
        if ("weap".equals(normalized) || "weapon".equals(normalized) || "solslevelingsystem:weapon".equals(normalized)) return "solslevelingsystem:weapon";
        if ("range".equals(normalized) || "ranged".equals(normalized) || "solslevelingsystem:range".equals(normalized)) return "solslevelingsystem:range";
        return "";
    }

    /**
     * Aliases map to canonical names first: "XP" becomes "player" and "passives" becomes
     * "aptitudes". Anything else is accepted only if it equals an entry of RESET_SUGGESTIONS, so
     * "All" becomes "all". Null and unknown words return "".
     */
    private static String resetArea(String input)
    {
        String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT);
        if ("aptitude".equals(normalized) || "passives".equals(normalized)) return "aptitudes";
        if ("mastery".equals(normalized)) return "masteries";
        if ("xp".equals(normalized) || "exp".equals(normalized)) return "player";
        if ("streak".equals(normalized)) return "survival";
        for (String allowed : RESET_SUGGESTIONS) if (allowed.equals(normalized)) return normalized;
        return "";
    }

    /**
     * Prints a header and then one usage line for each ADMIN_USAGES entry; this runs both for the
     * bare "admin" literal and for "admin help".
     */
    private static int adminHelp(CommandContext<CommandSourceStack> context)
    {
        success(context.getSource(), Component.m_237115_("command.solslevelingsystem.admin.header"));
        for (String syntax : ADMIN_USAGES)
        {
            success(context.getSource(), Component.m_237110_("command.solslevelingsystem.admin.usage", syntax));
        }
        return 1;
    }

    /**
     * Returns 1, so an incomplete admin command counts as a successful run that only printed help.
     */
    private static int usage(CommandContext<CommandSourceStack> context, String syntax)
    {
        success(context.getSource(), Component.m_237110_("command.solslevelingsystem.admin.usage", syntax));
        return 1;
    }

    /**
     * The message is built before the call, so the supplier only hands back that same Component.
     */
    private static void success(CommandSourceStack source, Component message)
    {
        source.m_288197_(() -> message, false);
    }

    private static void failure(CommandSourceStack source, Component message)
    {
        source.m_81352_(message);
    }
}
