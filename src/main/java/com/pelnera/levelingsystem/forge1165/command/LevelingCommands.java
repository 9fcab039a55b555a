/*
 * Builds the Brigadier command tree for "/sol leveling" and turns each command into a call on
 * LevelingService, LimitBreakerHandler, CombatProgressionHandler or LevelingNetwork. Forge's
 * command event feeds the dispatcher into register, which adds the player "open" and "inspect"
 * nodes and the permission-gated admin subtree. Admin commands that change stored progress pass
 * the service's boolean result to finishMutation, which syncs the target, writes an audit log line
 * and reports back. Read-only commands (preview, audit, status, debugmob) only send feedback. Each
 * handler returns 1 when it did its work and 0 when it refused, which Brigadier uses as the
 * command's result count.
 */
package com.pelnera.levelingsystem.forge1165.command;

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
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.event.CombatProgressionHandler;
import com.pelnera.levelingsystem.forge1165.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static state and static handlers, so the private constructor below blocks instances.
 */
public final class LevelingCommands {
    /**
     * Every admin mutation that is applied writes one info line to this logger under a fixed name.
     */
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/Admin");
    /**
     * Tab-completion hints only: masteryId also accepts aliases such as "weap", "ranged" and fully
     * prefixed ids that are not offered here.
     */
    private static final String[] MASTERY_SUGGESTIONS = { "str", "weapon", "range" };
    /**
     * Serves as both the tab-completion list and the allow-list at the end of resetArea, so
     * editing it changes which reset areas are accepted.
     */
    private static final String[] RESET_SUGGESTIONS = { "aptitudes", "masteries", "player", "survival", "all" };
    /**
     * The tree and the handlers reach these entries by index (0 for addxp through 8 for debugmob),
     * so inserting or reordering entries makes incomplete commands print the wrong syntax.
     * adminHelp prints all of them, including the limitbreaker and reload lines that nothing
     * reaches by index.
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

    private LevelingCommands() {
    }

    /**
     * Forge calls this on each RegisterCommandsEvent and hands its dispatcher to the overload
     * below.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Package-private so the same tree can be registered on any dispatcher, not only the one from
     * the Forge event. "open" has no requires predicate, while "inspect" and the admin subtree
     * each check a permission value read from LevelingCommonConfig.
     */
    static void register(CommandDispatcher<CommandSource> dispatcher) {
        dispatcher.register(Commands.func_197057_a("sol")
                .then(Commands.func_197057_a("leveling")
                        .then(Commands.func_197057_a("open")
                                .executes(LevelingCommands::open))
                        .then(Commands.func_197057_a("inspect")
                                .requires(source -> source.func_197034_c(LevelingCommonConfig.INSPECT_PERMISSION.get()))
                                .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                        .executes(LevelingCommands::inspect)))
                        .then(adminTree()))
        );
    }

    /**
     * Each subcommand also attaches executes to its partial forms, so an incomplete command such
     * as "/sol leveling admin addxp Steve" prints that command's syntax and still returns 1
     * instead of failing. Argument ranges are enforced by Brigadier while parsing: addxp takes 1
     * to 1,000,000, setxp any amount of 0 or more, setlevel and setmastery 1 to 1000, grantpoints
     * 1 to 100,000, and limitbreaker start 1 to 10. The limitbreaker branches and reload have no
     * partial executes, so incomplete input there gets Brigadier's own incomplete-command error.
     * The predicate on the admin node is rechecked when the config value changes, because it calls
     * get() on every check.
     */
    private static LiteralArgumentBuilder<CommandSource> adminTree() {
        return Commands.func_197057_a("admin")
                .requires(source -> source.func_197034_c(LevelingCommonConfig.ADMIN_PERMISSION.get()))
                .executes(LevelingCommands::adminHelp)
                .then(Commands.func_197057_a("help")
                        .executes(LevelingCommands::adminHelp))
                .then(Commands.func_197057_a("addxp")
                        .executes(ctx -> usage(ctx, ADMIN_USAGES[0]))
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .executes(ctx -> usage(ctx, ADMIN_USAGES[0]))
                                .then(Commands.func_197056_a("amount", LongArgumentType.longArg(1L, 1_000_000L))
                                        .executes(LevelingCommands::addXp))))
                .then(Commands.func_197057_a("setxp")
                        .executes(ctx -> usage(ctx, ADMIN_USAGES[1]))
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .executes(ctx -> usage(ctx, ADMIN_USAGES[1]))
                                .then(Commands.func_197056_a("amount", LongArgumentType.longArg(0L))
                                        .executes(LevelingCommands::setXp))))
                .then(Commands.func_197057_a("setlevel")
                        .executes(ctx -> usage(ctx, ADMIN_USAGES[2]))
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .executes(ctx -> usage(ctx, ADMIN_USAGES[2]))
                                .then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 1000))
                                        .executes(LevelingCommands::setLevel))))
                .then(Commands.func_197057_a("setmastery")
                        .executes(ctx -> usage(ctx, ADMIN_USAGES[3]))
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .executes(ctx -> usage(ctx, ADMIN_USAGES[3]))
                                .then(Commands.func_197056_a("mastery", StringArgumentType.word())
                                        .suggests((ctx, builder) -> ISuggestionProvider.func_197008_a(MASTERY_SUGGESTIONS, builder))
                                        .executes(ctx -> usage(ctx, ADMIN_USAGES[3]))
                                        .then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 1000))
                                                .executes(LevelingCommands::setMastery)))))
                .then(Commands.func_197057_a("grantpoints")
                        .executes(ctx -> usage(ctx, ADMIN_USAGES[4]))
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .executes(ctx -> usage(ctx, ADMIN_USAGES[4]))
                                .then(Commands.func_197056_a("points", IntegerArgumentType.integer(1, 100_000))
                                        .executes(LevelingCommands::grantPoints))))
                .then(Commands.func_197057_a("reset")
                        .executes(ctx -> usage(ctx, ADMIN_USAGES[5]))
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .executes(ctx -> usage(ctx, ADMIN_USAGES[5]))
                                .then(Commands.func_197056_a("area", StringArgumentType.word())
                                        .suggests((ctx, builder) -> ISuggestionProvider.func_197008_a(RESET_SUGGESTIONS, builder))
                                        .executes(LevelingCommands::reset))))
                .then(Commands.func_197057_a("reconcile")
                        .executes(ctx -> usage(ctx, ADMIN_USAGES[6]))
                        .then(Commands.func_197057_a("preview")
                                .executes(ctx -> usage(ctx, ADMIN_USAGES[6]))
                                .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                        .executes(LevelingCommands::reconcilePreview)))
                        .then(Commands.func_197057_a("apply")
                                .executes(ctx -> usage(ctx, ADMIN_USAGES[6]))
                                .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                        .executes(LevelingCommands::reconcileApply))))
                .then(Commands.func_197057_a("audit")
                        .executes(ctx -> usage(ctx, ADMIN_USAGES[7]))
                        .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                .executes(LevelingCommands::audit)))
                .then(Commands.func_197057_a("debugmob")
                        .executes(ctx -> usage(ctx, ADMIN_USAGES[8]))
                        .then(Commands.func_197056_a("entity", EntityArgument.func_197086_a())
                                .executes(LevelingCommands::debugMob)))
                .then(Commands.func_197057_a("limitbreaker")
                        .then(Commands.func_197057_a("status")
                                .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                        .executes(LevelingCommands::limitStatus)))
                        .then(Commands.func_197057_a("clear")
                                .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                        .executes(LevelingCommands::limitClear)))
                        .then(Commands.func_197057_a("start")
                                .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                        .then(Commands.func_197056_a("entity", EntityArgument.func_197086_a())
                                                .then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 10))
                                                        .executes(LevelingCommands::limitStart)))))
                        .then(Commands.func_197057_a("outcome")
                                .then(Commands.func_197056_a("player", EntityArgument.func_197096_c())
                                        .then(Commands.func_197056_a("result", StringArgumentType.word())
                                                .suggests((ctx, builder) -> ISuggestionProvider.func_197008_a(new String[] { "success", "failure", "neutral" }, builder))
                                                .executes(LevelingCommands::limitOutcome)))))
                .then(Commands.func_197057_a("reload")
                        .executes(LevelingCommands::reload));
    }

    /**
     * forceSync runs before sendOpenScreen, so the progress data is queued to the client ahead of
     * the request that opens the screen.
     */
    private static int open(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = context.getSource().func_197035_h();
        LevelingService.INSTANCE.forceSync(player);
        LevelingNetwork.sendOpenScreen(player);
        return 1;
    }

    /**
     * Returns 0 without any message when LevelingService has no data for the target, so the caller
     * only sees a failed result. Otherwise every field of the saved Limit Breaker state is printed
     * raw in one line, with the cooldown and crash values as stored millisecond numbers.
     */
    private static int limitStatus(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        LimitBreakerSavedState state = LevelingService.INSTANCE.data(target)
                .map(PlayerProgressData::limitBreaker)
                .orElse(null);
        if (state == null) {
            return 0;
        }
        success(context.getSource(), new StringTextComponent("Limit Breaker: active=" + state.isActive()
                + ", target=" + state.getTargetId()
                + ", ticks=" + state.getRemainingTicks()
                + ", level=" + state.getPassiveLevel()
                + ", cooldownUntil=" + state.getCooldownUntilMillis()
                + ", crashUntil=" + state.getCrashUntilMillis()));
        return 1;
    }

    /**
     * Always reports success and returns 1, whatever adminClear did with the target's state.
     */
    private static int limitClear(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        LimitBreakerHandler.adminClear(target);
        success(context.getSource(), new StringTextComponent("Cleared Limit Breaker state for " + target.func_200200_C_().getString()));
        return 1;
    }

    /**
     * The instanceof test comes first and short-circuits, so adminStart is only reached with an
     * entity that can be cast to LivingEntity. A non-living entity and a refusal from adminStart
     * both return 0 with no message.
     */
    private static int limitStart(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = EntityArgument.func_197089_d(context, "player");
        Entity entity = EntityArgument.func_197088_a(context, "entity");
        int level = IntegerArgumentType.getInteger(context, "level");
        if (!(entity instanceof LivingEntity)
                || !LimitBreakerHandler.adminStart(player, (LivingEntity) entity, level)) {
            return 0;
        }
        success(context.getSource(), new StringTextComponent("Started reward-free Limit Breaker debug state."));
        return 1;
    }

    /**
     * The word is lowercased with Locale.ROOT, so "SUCCESS" and "success" reach adminOutcome the
     * same way, independent of the server's default locale. Any word is passed through, not only
     * the three suggested ones, and adminOutcome's boolean decides between result 0 and 1.
     */
    private static int limitOutcome(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity player = EntityArgument.func_197089_d(context, "player");
        boolean changed = LimitBreakerHandler.adminOutcome(player,
                StringArgumentType.getString(context, "result").toLowerCase(Locale.ROOT));
        if (!changed) {
            return 0;
        }
        success(context.getSource(), new StringTextComponent("Applied reward-free Limit Breaker debug outcome."));
        return 1;
    }

    /**
     * Where the answer goes depends on who ran the command. A player executor receives the
     * snapshot as a network packet for client-side display, while a non-player source such as the
     * console gets a one-line translated summary.
     */
    private static int inspect(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        Entity executor = context.getSource().func_197022_f();
        // The snapshot is looked up by the value target.func_110124_au() returns, the same value
        // finishMutation logs next to the profile name.
        Optional<LevelingSnapshot> snapshot = LevelingService.INSTANCE.getSnapshot(target.func_110124_au());
        if (!snapshot.isPresent()) {
            failure(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.no_data"));
            return 0;
        }
        if (executor instanceof ServerPlayerEntity) {
            LevelingNetwork.sendInspectSnapshot((ServerPlayerEntity) executor, snapshot.get());
        } else {
            LevelingSnapshot value = snapshot.get();
            // The mastery levels are read with the fully prefixed ids that masteryId produces, so
            // a mastery stored under another key does not appear in this summary.
            success(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.inspect.summary",
                    target.func_200200_C_(), value.getPlayerLevel(), value.getPlayerCap(), value.getPlayerExperience(),
                    value.getAvailableAptitudePoints(), value.getMasteryLevels().get("solslevelingsystem:str"),
                    value.getMasteryLevels().get("solslevelingsystem:weapon"),
                    value.getMasteryLevels().get("solslevelingsystem:range")));
        }
        return 1;
    }

    /**
     * Goes through the normal experience-award path with "solslevelingsystem:admin" as the source
     * id, instead of a dedicated admin setter like the other mutations. The amount is already
     * limited to 1..1,000,000 by the argument type.
     */
    private static int addXp(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        long amount = LongArgumentType.getLong(context, "amount");
        boolean changed = LevelingService.INSTANCE.awardPlayerExperience(target, amount, "solslevelingsystem:admin");
        return finishMutation(context, target, "addxp " + amount, changed);
    }

    /**
     * Passes the exact amount, 0 or more, to the service, which decides whether to accept it
     * through its boolean result.
     */
    private static int setXp(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        long amount = LongArgumentType.getLong(context, "amount");
        return finishMutation(context, target, "setxp " + amount,
                LevelingService.INSTANCE.adminSetPlayerExperience(target, amount));
    }

    private static int setLevel(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        int level = IntegerArgumentType.getInteger(context, "level");
        return finishMutation(context, target, "setlevel " + level,
                LevelingService.INSTANCE.adminSetPlayerLevel(target, level));
    }

    /**
     * The mastery is normalized before the level is read, so an unknown mastery word fails with
     * the invalid-mastery message and a usage line, and returns 0 without calling the service. For
     * example "Weap" becomes "solslevelingsystem:weapon", and the logged action reads "setmastery
     * solslevelingsystem:weapon 25".
     */
    private static int setMastery(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        String mastery = masteryId(StringArgumentType.getString(context, "mastery"));
        if (mastery.isEmpty()) {
            failure(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.invalid_mastery"));
            usage(context, ADMIN_USAGES[3]);
            return 0;
        }
        int level = IntegerArgumentType.getInteger(context, "level");
        return finishMutation(context, target, "setmastery " + mastery + " " + level,
                LevelingService.INSTANCE.adminSetMasteryLevel(target, mastery, level));
    }

    /**
     * Points are limited to 1..100,000 by the argument type, and the service's result decides
     * between 1 and 0.
     */
    private static int grantPoints(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        int points = IntegerArgumentType.getInteger(context, "points");
        return finishMutation(context, target, "grantpoints " + points,
                LevelingService.INSTANCE.adminGrantAptitudePoints(target, points));
    }

    /**
     * Aliases are resolved before the service call, so adminReset only ever receives one of the
     * five names in RESET_SUGGESTIONS. For example "streak" is sent as "survival", and the log
     * line then reads "reset survival".
     */
    private static int reset(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        String area = resetArea(StringArgumentType.getString(context, "area"));
        if (area.isEmpty()) {
            failure(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.invalid_reset_area"));
            usage(context, ADMIN_USAGES[5]);
            return 0;
        }
        return finishMutation(context, target, "reset " + area,
                LevelingService.INSTANCE.adminReset(target, area));
    }

    /**
     * Read-only counterpart of reconcileApply: it only reports the service's preview text and
     * never syncs or logs, so it always returns 1.
     */
    private static int reconcilePreview(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        success(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.result",
                target.func_200200_C_(), LevelingService.INSTANCE.reconciliationPreview(target)));
        return 1;
    }

    /**
     * Unlike the preview, this goes through finishMutation, so an applied reconciliation is synced
     * to the target and logged.
     */
    private static int reconcileApply(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        return finishMutation(context, target, "reconcile apply", LevelingService.INSTANCE.applyReconciliation(target));
    }

    /**
     * Only reports the service's audit text for the target, with no sync or logging, and always
     * returns 1.
     */
    private static int audit(CommandContext<CommandSource> context) throws CommandSyntaxException {
        ServerPlayerEntity target = EntityArgument.func_197089_d(context, "player");
        success(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.result",
                target.func_200200_C_(), LevelingService.INSTANCE.audit(target)));
        return 1;
    }

    /**
     * Computes the same experience result CombatProgressionHandler would use for this entity,
     * without killing it or awarding anything. Non-living targets are rejected with the not-living
     * message and result 0.
     */
    private static int debugMob(CommandContext<CommandSource> context) throws CommandSyntaxException {
        Entity entity = EntityArgument.func_197088_a(context, "entity");
        if (!(entity instanceof LivingEntity)) {
            failure(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.not_living"));
            return 0;
        }
        MobExperienceFormula.Result result = CombatProgressionHandler.calculate((LivingEntity) entity);
        // The award is passed as is, while each double factor is formatted to three decimals with
        // Locale.ROOT so the decimal separator is always a dot. For example 1.23456 is shown as
        // "1.235".
        success(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.debug_mob",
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
     * Hands the string "reload" and this command's own source to the object reached from the
     * source, then reports that a reload was requested. It ignores what that call returns and
     * always returns 1.
     */
    private static int reload(CommandContext<CommandSource> context) {
        context.getSource().func_197028_i().func_195571_aL().func_197059_a(context.getSource(), "reload");
        success(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.reload_requested"));
        return 1;
    }

    /**
     * Common tail for every state-changing admin command. A false result sends the rejected
     * message and returns 0, with no sync or log. A true result syncs the target first so the
     * client holds the new values, then logs the actor, action text, profile name and id, and
     * finally confirms to the caller. The action string is built by the caller only for the log
     * and the feedback message.
     */
    private static int finishMutation(CommandContext<CommandSource> context, ServerPlayerEntity target,
                                      String action, boolean changed) {
        if (!changed) {
            failure(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.mutation_rejected"));
            return 0;
        }
        LevelingService.INSTANCE.forceSync(target);
        String actor = context.getSource().func_197037_c();
        LOGGER.info("{} performed {} on {} ({})", actor, action, target.func_146103_bH().getName(), target.func_110124_au());
        success(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.mutation_applied",
                action, target.func_200200_C_()));
        return 1;
    }

    /**
     * Lowercases with Locale.ROOT and maps short forms, aliases and full ids onto the three
     * prefixed mastery ids. For example "RANGED" becomes "solslevelingsystem:range". Null and
     * unrecognized input both give "", which setMastery treats as invalid.
     */
    private static String masteryId(String input) {
        String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT);
        if ("str".equals(normalized) || "solslevelingsystem:str".equals(normalized)) {
            return "solslevelingsystem:str";
        }
        if ("weap".equals(normalized) || "weapon".equals(normalized)
                || "solslevelingsystem:weapon".equals(normalized)) {
            return "solslevelingsystem:weapon";
        }
        if ("range".equals(normalized) || "ranged".equals(normalized)
                || "solslevelingsystem:range".equals(normalized)) {
            return "solslevelingsystem:range";
        }
        return "";
    }

    /**
     * Aliases are checked first. "aptitude" and "passives" map to "aptitudes", "mastery" to
     * "masteries", "xp" and "exp" to "player", and "streak" to "survival". Input that is not an
     * alias is accepted only if it matches an entry of RESET_SUGGESTIONS exactly after
     * lowercasing, so "ALL" becomes "all". Anything else, including null, gives "", which reset
     * rejects.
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
        for (String allowed : RESET_SUGGESTIONS) {
            if (allowed.equals(normalized)) {
                return normalized;
            }
        }
        return "";
    }

    /**
     * Also runs for a bare "/sol leveling admin", sending one header line and then one usage line
     * for each entry of ADMIN_USAGES, in array order.
     */
    private static int adminHelp(CommandContext<CommandSource> context) {
        success(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.admin.header"));
        for (String syntax : ADMIN_USAGES) {
            success(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.admin.usage", syntax));
        }
        return 1;
    }

    /**
     * Counts as a successful run (1) even though nothing was changed, so partial commands are not
     * reported as errors.
     */
    private static int usage(CommandContext<CommandSource> context, String syntax) {
        success(context.getSource(), new TranslationTextComponent("command.solslevelingsystem.admin.usage", syntax));
        return 1;
    }

    /**
     * All positive feedback in this class goes through this helper, which passes false as the
     * second argument of func_197030_a.
     */
    private static void success(CommandSource source, ITextComponent message) {
        source.func_197030_a(message, false);
    }

    /**
     * All refusals in this class go through this helper, which keeps them apart from the feedback
     * path in success.
     */
    private static void failure(CommandSource source, ITextComponent message) {
        source.func_197021_a(message);
    }
}
