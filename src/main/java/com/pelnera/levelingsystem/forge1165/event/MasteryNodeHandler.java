/*
 * Applies the mastery passive nodes during combat on the server by reacting to attack, damage,
 * death, player-tick, item-use and arrow-spawn events, and by exposing per-hit hooks that other
 * combat code can call. Most event handlers first look up the player's progress data through
 * LevelingService and gate each effect on PassiveCatalog.isActive, using the configured mastery
 * cap and the passives switch. Per-player cooldowns, meters and cached attack state sit in a
 * lazily created runtime record keyed by player UUID. Sunder and hunter's mark state is keyed by
 * the target's UUID, capped at 128 entries, and pruned on kills, every 20 player ticks, and
 * whenever a table is full. Cooldowns and windows are absolute System.currentTimeMillis deadlines,
 * where 0 means ready.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.passive.CapstoneMeters;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.mastery.WeaponClassifier;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ArrowEntity;
import net.minecraft.item.BowItem;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.ItemStack;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Combat-event wiring for the mastery passive nodes.
 *
 * <p>Per-player meters and cooldowns live in a runtime record that is dropped via
 * {@link #clear(ServerPlayerEntity)}; entity-keyed sunder and hunter's mark records
 * are bounded and pruned periodically.
 */
public final class MasteryNodeHandler {

    /** NBT flag stamped on arrows fired from a ready Deadeye focus. */
    public static final String DEADEYE_TAG = "solslevelingsystem.deadeye_shot";
    /**
     * Set in an arrow's persistent data as soon as onArrowJoin starts handling it, so an arrow
     * that fires the join event again does not get its velocity and level boosts a second time.
     */
    private static final String ARROW_PROCESSED = "solslevelingsystem.mastery_arrow_processed";
    /** Extra volley arrows carry this so they are skipped by the arrow passives. */
    public static final String VOLLEY_CLONE_TAG = "solslevelingsystem.volley_arrow";
    /**
     * A fixed UUID lets every sunder hit find and replace the same armor modifier on a target, and
     * lets expireSunder remove it later without tracking the modifier instance.
     */
    private static final UUID SUNDER_ARMOR_UUID = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc601");

    /**
     * One record per player UUID, created on demand by runtime() and removed only by clear(); the
     * read-only paths use RUNTIME.get so that querying does not create records.
     */
    private static final Map<UUID, PlayerMasteryRuntime> RUNTIME = new ConcurrentHashMap<>();
    /**
     * Keyed by the target entity's UUID; each value holds a weak reference to the entity, so a
     * removed mob does not stay reachable through this table.
     */
    private static final Map<UUID, SunderState> SUNDER = new ConcurrentHashMap<>();
    /**
     * Keyed by the marked target's UUID; each value records which player placed the mark and when
     * it stops counting, so only that player's hits earn the bonus.
     */
    private static final Map<UUID, MarkState> HUNTERS_MARK = new ConcurrentHashMap<>();

    /**
     * True while Earthshaker or Masterstroke splash damage is being dealt, so those
     * splash hits can be told apart from regular attacks.
     */
    private static final ThreadLocal<Boolean> IN_SPLASH = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Reentry check for consumers that must ignore splash damage. */
    public static boolean isInSplash() {
        // Boolean.TRUE.equals is used in place of unboxing the stored value.
        return Boolean.TRUE.equals(IN_SPLASH.get());
    }

    private MasteryNodeHandler() { }

    /**
     * computeIfAbsent creates a blank record whose cooldown deadlines are all 0, so every timed
     * passive starts out ready for a new player.
     */
    private static PlayerMasteryRuntime runtime(UUID playerId) {
        return RUNTIME.computeIfAbsent(playerId, ignored -> new PlayerMasteryRuntime());
    }

    /** Drop a player's meters and cooldowns. */
    public static void clear(ServerPlayerEntity player) {
        if (player != null) {
            // The next runtime() call creates a fresh record. Any meters, focus and cooldowns in
            // flight are lost, so calling this mid-fight resets every cooldown.
            RUNTIME.remove(player.func_110124_au());
        }
    }

    /**
     * Put a player's live passive cooldowns into {@code out} as remaining milliseconds
     * (id -&gt; ms left). Only entries still counting down are added.
     */
    public static void collectCooldownRemainingMillis(ServerPlayerEntity player, long now, Map<String, Long> out) {
        // A null player or output map is treated as nothing to report rather than as an error.
        if (player == null || out == null) {
            return;
        }
        PlayerMasteryRuntime rt = RUNTIME.get(player.func_110124_au());
        // A player with no runtime record has no running cooldowns, so nothing is added.
        if (rt == null) {
            return;
        }
        // Each deadline minus now gives the time left. For example, a deadline of 12000 checked at
        // now 9500 adds 2500, while a deadline of 0 gives a negative value that putRemaining
        // drops.
        putRemaining(out, "solslevelingsystem:str/haymaker", rt.haymakerSlowCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/adrenaline", rt.adrenalineCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/pummel", rt.pummelCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/counter", rt.counterPrimeCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/unbreakable", rt.unbreakableCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:weap/bloodthirst", rt.bloodthirstCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:range/point_blank_control", rt.pointBlankPushCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:range/volley", rt.volleyCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:range/kiting", rt.kitingCooldownUntilMillis - now);
        // Deadeye keeps its cooldown inside the focus meter, so its remaining time comes from the
        // meter rather than from a deadline field.
        putRemaining(out, "solslevelingsystem:range/marksman", rt.deadeye.cooldownRemainingMillis(now));
    }

    private static void putRemaining(Map<String, Long> out, String id, long remainingMillis) {
        // Zero and negative values mean the cooldown is over or was never started, so only entries
        // still counting down reach the map.
        if (remainingMillis > 0) {
            out.put(id, remainingMillis);
        }
    }

    // ----------------------------------------------------------- melee

    /** Cache attack-charge state for the hit handlers. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        // Only server-side players are tracked; client players and other entities are skipped.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        // Records whether the func_184825_o(0.5f) reading was at least 0.9. Running at HIGHEST
        // priority means this is stored before later listeners on the same attack read it.
        rt.lastAttackCharged = player.func_184825_o(0.5f) >= 0.9f;
        // The timestamp lets consumeAttackCharged reject a stale flag left over from an earlier
        // swing.
        rt.lastAttackMillis = System.currentTimeMillis();
    }

    /** True when the most recent attack by this player was fully charged (within 150 ms). */
    public static boolean consumeAttackCharged(ServerPlayerEntity player) {
        // Uses get rather than runtime() so that a query never creates a record.
        PlayerMasteryRuntime rt = RUNTIME.get(player.func_110124_au());
        if (rt == null) {
            return false;
        }
        // The flag counts only within 150 ms of the attack. For example, an attack at 1000 ms read
        // at 1120 ms gives true, but read at 1200 ms gives false.
        boolean charged = rt.lastAttackCharged
                && System.currentTimeMillis() - rt.lastAttackMillis <= 150L;
        // The flag is cleared whether or not it was still fresh, so one swing can report charged
        // at most once.
        rt.lastAttackCharged = false;
        return charged;
    }

    /** Counter-Prime trigger + Duelist mitigation when the player takes damage. */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        // Skips damage that is already cancelled or not positive, and any victim that is not a
        // server player.
        if (event.isCanceled() || event.getAmount() <= 0.0f
                || !(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        DamageSource source = event.getSource();
        Entity attacker = source.func_76346_g();
        // Only living attackers other than the player can prime Counter or count as a duelist
        // opponent; environmental and self damage are ignored.
        if (!(attacker instanceof LivingEntity) || attacker == player) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        long now = System.currentTimeMillis();
        // Counter primes only when the direct source entity is the attacker itself (so not a
        // projectile) and func_94541_c is false.
        if (source.func_76364_f() == attacker && !source.func_94541_c()
                && PassiveCatalog.isActive(data, "solslevelingsystem:str/counter", cap, passives)) {
            PlayerMasteryRuntime rt = runtime(player.func_110124_au());
            // While the 10 s prime cooldown runs, further hits do not reopen or extend the 2 s
            // window.
            if (now >= rt.counterPrimeCooldownUntilMillis) {
                // Opens a 2000 ms window during which consumeCounterBonus pays out once, and
                // starts a 10000 ms cooldown before the next priming.
                rt.counterUntilMillis = now + 2000L;
                rt.counterPrimeCooldownUntilMillis = now + 10000L;
            }
        }
        WeaponClassification held = WeaponClassifier.classify(player.func_184614_ca());
        // Duelist applies only while a MELEE or HYBRID item is held, and only when
        // isDuelistConditionMet finds no other threat within 8 blocks.
        if ((held == WeaponClassification.MELEE || held == WeaponClassification.HYBRID)
                && PassiveCatalog.isActive(data, "solslevelingsystem:weap/duelist", cap, passives)
                && isDuelistConditionMet(player, (LivingEntity) attacker)) {
            double reduction = BalanceParameters.get().passive("weap_duelist_reduction");
            // Scales the incoming damage by (1 - reduction); for example, 10 damage with a
            // reduction of 0.3 becomes 7.
            event.setAmount((float) (event.getAmount() * (1.0 - reduction)));
        }
    }
    // ----------------------------------------------------------- kills

    /** Sunder / hunter's-mark cleanup and Adrenaline / Bloodthirst proc on kill. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobKilled(LivingDeathEvent event) {
        LivingEntity target = event.getEntityLiving();
        // Client-side deaths and player deaths are ignored, so player deaths never clean up or
        // trigger anything here.
        if (event.isCanceled() || target.field_70170_p.field_72995_K || target instanceof PlayerEntity) {
            return;
        }
        // Sunder and mark records are dropped for every qualifying death, before the killer is
        // checked, so they do not outlive the mob even when no player gets credit.
        SUNDER.remove(target.func_110124_au());
        HUNTERS_MARK.remove(target.func_110124_au());
        ServerPlayerEntity player = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        // The rest runs only when a player is credited with the kill and the kill source counts
        // toward mastery.
        if (player == null || !CombatProgressionHandler.isMasteryKillSource(event.getSource(), player)) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        WeaponClassification held = WeaponClassifier.classify(player.func_184614_ca());
        // Targets that fail the luck-target check, or whose spawn-origin multiplier is below 0.5,
        // grant no on-kill procs.
        if (!CombatProgressionHandler.isEligibleLuckTarget(target, true)
                || CombatProgressionHandler.spawnOriginMultiplier(target) < 0.5) {
            return;
        }
        long now = System.currentTimeMillis();
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        // Adrenaline (unarmed) and Bloodthirst (melee or hybrid) are exclusive: the held item's
        // classification picks at most one branch per kill.
        if (held == WeaponClassification.UNARMED
                && now >= rt.adrenalineCooldownUntilMillis
                && PassiveCatalog.isActive(data, "solslevelingsystem:str/adrenaline", cap, passives)) {
            rt.adrenalineCooldownUntilMillis = now + 6000L;
            // Both effects last 100 ticks at amplifier 0, created with ambient false, particles
            // hidden and icon shown.
            player.func_195064_c(new EffectInstance(Effects.field_76424_c, 100, 0, false, false, true));
            player.func_195064_c(new EffectInstance(Effects.field_76422_e, 100, 0, false, false, true));
        } else if ((held == WeaponClassification.MELEE || held == WeaponClassification.HYBRID)
                && player.func_110143_aJ() < player.func_110138_aP()
                && now >= rt.bloodthirstCooldownUntilMillis
                && PassiveCatalog.isActive(data, "solslevelingsystem:weap/bloodthirst", cap, passives)) {
            BalanceParameters.Snapshot b = BalanceParameters.get();
            // The heal is a flat amount plus a share of max health; for example, a flat 1.0 plus
            // 0.05 of 20 max health heals 2.0.
            float heal = (float) (b.passive("weap_bloodthirst_flat_heal")
                    + player.func_110138_aP() * b.passive("weap_bloodthirst_max_hp_heal"));
            // The 10 s cooldown starts only when the tuned values actually produce healing.
            if (heal > 0.0f) {
                rt.bloodthirstCooldownUntilMillis = now + 10000L;
                player.func_70691_i(heal);
            }
        }
    }

    // ------------------------------------------------------- ticks / focus

    /** Deadeye focus advance, focus cues, and periodic sunder/mark pruning. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase, and only for server players.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        long now = System.currentTimeMillis();
        boolean marksman = PassiveCatalog.isActive(data, "solslevelingsystem:range/marksman", cap, passives);
        if (marksman) {
            boolean aimingFull = isAimingFullRanged(player);
            double dx = player.func_226277_ct_() - rt.lastX;
            double dz = player.func_226281_cx_() - rt.lastZ;
            // Horizontal movement since the last tick below 0.05 blocks (so squared distance below
            // 0.0025) counts as standing still; height is ignored.
            boolean still = dx * dx + dz * dz < 0.0025;
            // The focus meter advances or resets from the aim and stillness readings; it returns
            // true on the tick the focus becomes locked, which plays the lock sound.
            boolean locked = rt.deadeye.tick(aimingFull, still, now);
            int ticks = rt.deadeye.getFocusTicks();
            if (locked) {
                player.field_70170_p.func_184133_a(null, player.func_233580_cy_(), SoundEvents.field_187604_bf,
                        SoundCategory.PLAYERS, 0.55f, 1.85f);
            }
            // Sends a cue only when the tick count changed and is 0, a multiple of 5, or at least
            // 30. For example, the counts 3, 5, 6, 10 send cues only for 5 and 10, which limits
            // traffic.
            if (ticks != rt.lastSentDeadeyeTicks && (ticks == 0 || ticks % 5 == 0 || ticks >= 30)) {
                rt.lastSentDeadeyeTicks = ticks;
                LevelingNetwork.sendPassiveCue(player, "deadeye", ticks, 20);
            }
        } else if (rt.lastSentDeadeyeTicks > 0) {
            rt.deadeye.clear();
            rt.lastSentDeadeyeTicks = 0;
            LevelingNetwork.sendPassiveCue(player, "deadeye", 0, 1);
        }
        // The position is saved every tick, even without Marksman, so the stillness test compares
        // only consecutive ticks. The very first check compares against 0,0 and normally counts as
        // moving.
        rt.lastX = player.func_226277_ct_();
        rt.lastZ = player.func_226281_cx_();

        // Pruning runs when this player's tick counter field_70173_aa is a multiple of 20; with
        // several players online it can run more than once per second.
        if (player.field_70173_aa % 20 == 0) {
            expireSunder(now);
            if (!HUNTERS_MARK.isEmpty()) {
                HUNTERS_MARK.entrySet().removeIf(entry -> now >= entry.getValue().expiresAtMillis);
            }
        }
    }

    // ------------------------------------------------------ shooting / arrows

    /**
     * Quick Draw: shortens the remaining use duration of bows and crossbows each tick,
     * accumulating fractional extra ticks until a whole one can be skipped.
     */
    @SubscribeEvent
    public static void onUseItemTick(LivingEntityUseItemEvent.Tick event) {
        // Stops at a remaining duration of 1 or less, so the use is never shortened below one
        // tick.
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || event.getDuration() <= 1) {
            return;
        }
        ItemStack stack = event.getItem();
        if (!(stack.func_77973_b() instanceof BowItem) && !(stack.func_77973_b() instanceof CrossbowItem)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        if (!PassiveCatalog.isActive(optional.get(), "solslevelingsystem:range/quick_draw",
                LevelingCommonConfig.masteryCap(), LevelingCommonConfig.PASSIVES_ENABLED.get())) {
            return;
        }
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        // Adds the tuned fraction each tick. For example, with 0.4 per tick the remainder goes
        // 0.4, 0.8, 1.2, and on the third tick one extra tick is skipped, leaving 0.2.
        rt.quickDrawRemainder += BalanceParameters.get().passive("range_quick_draw_speed");
        // The small epsilon keeps sums such as 0.1 added ten times, which land just under 1.0 in
        // floating point, from losing a whole tick.
        int extraTicks = (int) (rt.quickDrawRemainder + 1e-9);
        if (extraTicks > 0) {
            rt.quickDrawRemainder = Math.max(0.0, rt.quickDrawRemainder - extraTicks);
            // Shortening is clamped so the duration never drops below 1.
            event.setDuration(Math.max(1, event.getDuration() - extraTicks));
        }
    }

    /** Marksman velocity/deadeye, Piercing Shot, and Volley side arrows. */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onArrowJoin(EntityJoinWorldEvent event) {
        // Handles arrows joining a server world; volley clones and arrows already processed are
        // filtered out next.
        if (event.getWorld().field_72995_K || !(event.getEntity() instanceof AbstractArrowEntity)) {
            return;
        }
        AbstractArrowEntity arrow = (AbstractArrowEntity) event.getEntity();
        // Volley clones are tagged before they are spawned, so their own join events stop here and
        // cannot start another volley.
        if (arrow.getPersistentData().func_74767_n(VOLLEY_CLONE_TAG)
                || arrow.getPersistentData().func_74767_n(ARROW_PROCESSED)) {
            return;
        }
        // Only arrows whose func_234616_v_ owner is a server player are boosted.
        if (!(arrow.func_234616_v_() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) arrow.func_234616_v_();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        // The arrow is marked processed only after progress data is found, so an arrow from a
        // player with no loaded data stays unmarked.
        arrow.getPersistentData().func_74757_a(ARROW_PROCESSED, true);
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        long now = System.currentTimeMillis();

        if (PassiveCatalog.isActive(data, "solslevelingsystem:range/marksman", cap, passives)) {
            // Multiplies the arrow's motion by 1 plus the tuned bonus; for example, a bonus of
            // 0.15 makes the motion vector 1.15 times as long.
            double vel = 1.0 + balance.passive("range_marksman_velocity");
            arrow.func_213317_d(arrow.func_213322_ci().func_186678_a(vel));
            // A ready Deadeye focus is spent on this arrow. The arrow's level from func_213874_s
            // is raised by 2, capped at 4, and it is tagged with DEADEYE_TAG.
            if (rt.deadeye.consumeIfReady(now)) {
                arrow.func_70243_d(true);
                arrow.func_213872_b((byte) Math.min(4, arrow.func_213874_s() + 2));
                arrow.getPersistentData().func_74757_a(DEADEYE_TAG, true);
                // Resets the last sent focus value so the next tick's cue to the client is not
                // skipped as unchanged.
                rt.lastSentDeadeyeTicks = 0;
                LevelingNetwork.sendPassiveCue(player, "deadeye_fire", 1, 30);
                player.field_70170_p.func_184133_a(null, player.func_233580_cy_(), SoundEvents.field_187734_u,
                        SoundCategory.PLAYERS, 0.7f, 1.5f);
            }
        }
        if (arrow.func_70241_g()
                && PassiveCatalog.isActive(data, "solslevelingsystem:range/piercing_shot", cap, passives)) {
            // Piercing Shot adds 1 to the same byte level, capped at 127 so the byte cast cannot
            // wrap to a negative value.
            arrow.func_213872_b((byte) Math.min(127, arrow.func_213874_s() + 1));
        }
        // A volley needs func_70241_g, a bow in the main hand, the 8 s cooldown to be over, the
        // passive to be active and a successful random roll, checked in that order.
        if (arrow.func_70241_g()
                && player.func_184614_ca().func_77973_b() instanceof BowItem
                && now >= rt.volleyCooldownUntilMillis
                && PassiveCatalog.isActive(data, "solslevelingsystem:range/volley", cap, passives)
                && player.func_70681_au().nextDouble() < balance.passive("range_volley_chance")) {
            // The cooldown starts once the roll succeeds, even if the arrow then turns out too
            // slow to split.
            rt.volleyCooldownUntilMillis = now + 8000L;
            Vector3d baseVel = arrow.func_213322_ci();
            double speed = baseVel.func_72433_c();
            // Arrows with a motion length of 0.1 or less spawn no side arrows, since rotating an
            // almost zero vector would give almost stationary clones.
            if (speed > 0.1) {
                // One clone is fired each way, with the base motion turned by -8 and +8 degrees
                // converted to radians.
                for (float angle : new float[] { -8.0f, 8.0f }) {
                    AbstractArrowEntity extra = new ArrowEntity(player.field_70170_p, player);
                    extra.getPersistentData().func_74757_a(VOLLEY_CLONE_TAG, true);
                    // Each clone takes 0.55 of the source arrow's func_70242_d value and cannot be
                    // picked up, so volleys never return extra arrows to the player.
                    extra.func_70239_b(arrow.func_70242_d() * 0.55);
                    extra.func_70243_d(true);
                    extra.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
                    Vector3d rotated = baseVel.func_178785_b((float) Math.toRadians(angle));
                    extra.func_213317_d(rotated);
                    // Clones start at the source arrow's current position rather than at the
                    // player.
                    extra.func_70107_b(arrow.func_226277_ct_(), arrow.func_226278_cu_(), arrow.func_226281_cx_());
                    player.field_70170_p.func_217376_c(extra);
                }
            }
        }
    }

    // ------------------------------------------------- CombatProgressionHandler hooks

    /** Consume a primed Counter-Prime window for the outgoing hit; returns the bonus fraction. */
    public static double consumeCounterBonus(ServerPlayerEntity player, PlayerProgressData data, int cap,
            boolean passives) {
        // With the passive off, any primed window is left in place and no bonus is paid.
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:str/counter", cap, passives)) {
            return 0.0;
        }
        PlayerMasteryRuntime rt = RUNTIME.get(player.func_110124_au());
        long now = System.currentTimeMillis();
        // No runtime record, or a window that has already closed, gives no bonus.
        if (rt == null || rt.counterUntilMillis <= now) {
            return 0.0;
        }
        // Zeroing the deadline makes the window single-use: a second hit inside the same 2 s earns
        // nothing.
        rt.counterUntilMillis = 0;
        player.field_70170_p.func_184133_a(null, player.func_233580_cy_(), SoundEvents.field_187689_f,
                SoundCategory.PLAYERS, 0.3f, 1.85f);
        // Returns the tuned bonus fraction for the caller to apply to this hit.
        return BalanceParameters.get().passive("str_counter_damage");
    }

    /** Point Blank: gated knockback on close-range hits. */
    public static boolean canApplyPointBlankPush(ServerPlayerEntity player) {
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        long now = System.currentTimeMillis();
        // Check and set happen together: the first call in each 2500 ms window returns true and
        // starts the cooldown, while later calls return false without extending it.
        if (now >= rt.pointBlankPushCooldownUntilMillis) {
            rt.pointBlankPushCooldownUntilMillis = now + 2500L;
            return true;
        }
        return false;
    }

    /** Momentum: bonus fraction for consecutive hits stacking on the same living target. */
    public static double momentumBonus(ServerPlayerEntity player, LivingEntity target, PlayerProgressData data, int cap,
            boolean passives) {
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:weap/momentum", cap, passives)) {
            return 0.0;
        }
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        long now = System.currentTimeMillis();
        // Same target within 5000 ms of the last hit adds a stack, up to 5; a new target or a
        // longer gap resets to 1 stack.
        if (target.func_110124_au().equals(rt.momentumTarget) && now - rt.momentumLastHitMillis <= 5000) {
            rt.momentumStacks = Math.min(5, rt.momentumStacks + 1);
        } else {
            rt.momentumTarget = target.func_110124_au();
            rt.momentumStacks = 1;
        }
        // The last-hit time is refreshed on every call, so steady hits keep a chain alive
        // indefinitely.
        rt.momentumLastHitMillis = now;
        BalanceParameters.Snapshot b = BalanceParameters.get();
        // The bonus is stacks times the per-stack value, capped at the max; for example, with 0.05
        // per stack and a 0.2 max, 5 stacks give 0.25, capped to 0.2.
        return Math.min(b.passive("weap_momentum_max"), rt.momentumStacks * b.passive("weap_momentum_per_stack"));
    }

    /**
     * Duelist: 1v1 condition — no other hostile mob and no entity flagged as having
     * harmed a player within 8 blocks.
     */
    public static boolean isDuelistConditionMet(ServerPlayerEntity player, LivingEntity target) {
        // Searches the player's bounding box grown by 8 blocks, excluding the player and the
        // current opponent.
        AxisAlignedBB box = player.func_174813_aQ().func_186662_g(8.0);
        // Live, unowned entities count as threats if they are IMob or carry the harmed-player flag
        // in persistent data; owned entities never break the duel.
        List<LivingEntity> nearby = player.field_70170_p.func_175647_a(LivingEntity.class, box,
                e -> e != player && e != target && e.func_70089_S()
                        && !OwnedEntityDetector.isOwned(e)
                        && (e instanceof IMob
                                || e.getPersistentData().func_74767_n(
                                        "solslevelingsystem.harmed_player")));
        return nearby.isEmpty();
    }

    /**
     * Hunter's Mark: bonus when the player strikes a live target they marked
     * themselves; every hit (re)marks the target for this player for 8 seconds.
     * The mark table holds at most 128 entries. Returns the bonus fraction.
     */
    public static double huntersMarkBonusAndApply(ServerPlayerEntity player, LivingEntity target,
            PlayerProgressData data, int cap, boolean passives) {
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:range/hunters_mark", cap, passives)) {
            return 0.0;
        }
        long now = System.currentTimeMillis();
        MarkState existing = HUNTERS_MARK.get(target.func_110124_au());
        double bonus = 0.0;
        // A bonus needs an unexpired mark placed by this same player; a mark from another player
        // earns nothing but is overwritten below.
        if (existing != null && existing.expiresAtMillis > now
                && player.func_110124_au().equals(existing.markerPlayer)) {
            bonus = BalanceParameters.get().passive("range_hunters_mark_damage");
        }
        // When the table is full and this target is new, expired marks are pruned first to make
        // room.
        if (HUNTERS_MARK.size() >= 128 && existing == null) {
            HUNTERS_MARK.entrySet().removeIf(entry -> now >= entry.getValue().expiresAtMillis);
        }
        // A new target is added only if there is room; an existing entry is always refreshed to
        // this player with a fresh 8000 ms expiry.
        if (HUNTERS_MARK.size() < 128 || existing != null) {
            HUNTERS_MARK.put(target.func_110124_au(), new MarkState(player.func_110124_au(), now + 8000L));
        }
        // Tell the marker's client which entity carries the mark.
        LevelingNetwork.sendPassiveCue(player, "hunters_mark", target.func_145782_y(), 160);
        // Particles can only be spawned through ServerWorld, so other world types skip the visual.
        if (player.field_70170_p instanceof ServerWorld) {
            ((ServerWorld) player.field_70170_p).func_195598_a(ParticleTypes.field_197614_g,
                    target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.7,
                    target.func_226281_cx_(), 6, 0.3, 0.3, 0.3, 0.05);
        }
        // The bonus was decided from the mark as it stood before this hit, so the first hit on an
        // unmarked target only places the mark.
        return bonus;
    }

    /** On-hit effects per mastery: Haymaker, Pummel, Titan Hands, Sunder and Kiting. */
    public static void applyPostHitEffects(ServerPlayerEntity player, LivingEntity target, String mastery,
            boolean charged, float finalDamage, PlayerProgressData data, int cap, boolean passives) {
        BalanceParameters.Snapshot b = BalanceParameters.get();
        long now = System.currentTimeMillis();
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        // The mastery string picks exactly one branch: str, weapon, or range.
        if ("solslevelingsystem:str".equals(mastery)) {
            // Haymaker needs a charged hit and is on a 5000 ms cooldown; it gives the target a
            // 25-tick effect at amplifier 1.
            if (charged && now >= rt.haymakerSlowCooldownUntilMillis
                    && PassiveCatalog.isActive(data, "solslevelingsystem:str/haymaker", cap, passives)) {
                rt.haymakerSlowCooldownUntilMillis = now + 5000L;
                target.func_195064_c(new EffectInstance(Effects.field_76421_d, 25, 1));
            }
            // Pummel needs a charged hit, the 6 s cooldown to be over and a random roll; it gives
            // a 60-tick effect at amplifier 0.
            if (charged && now >= rt.pummelCooldownUntilMillis
                    && PassiveCatalog.isActive(data, "solslevelingsystem:str/pummel", cap, passives)
                    && player.func_70681_au().nextDouble() < b.passive("str_pummel_chance")) {
                rt.pummelCooldownUntilMillis = now + 6000L;
                target.func_195064_c(new EffectInstance(Effects.field_76437_t, 60, 0));
            }
            if (PassiveCatalog.isActive(data, "solslevelingsystem:str/titan_hands", cap, passives)) {
                // Every str hit feeds the combo meter, charged or not. When it triggers, the cue
                // shows 6 and Earthshaker splashes this hit's final damage.
                boolean triggered = rt.combo.recordHit(now);
                LevelingNetwork.sendPassiveCue(player, "titan_combo", triggered ? 6 : rt.combo.getStacks(now), 40);
                if (triggered) {
                    triggerEarthshaker(player, target, finalDamage, b.passive("str_earthshaker_splash"));
                }
            }
        } else if ("solslevelingsystem:weapon".equals(mastery)) {
            // Only charged weapon hits add sunder stacks.
            if (charged && PassiveCatalog.isActive(data, "solslevelingsystem:weap/sunder", cap, passives)) {
                applySunder(target, now, b.passive("weap_sunder_armor_reduction"));
            }
        } else if ("solslevelingsystem:range".equals(mastery)
                && PassiveCatalog.isActive(data, "solslevelingsystem:range/kiting", cap, passives)
                && now >= rt.kitingCooldownUntilMillis) {
            rt.kitingCooldownUntilMillis = now + 5000L;
            player.func_195064_c(new EffectInstance(Effects.field_76424_c, 50, 0, false, false, true));
        }
    }

    /** Unbreakable: heal a share of dealt damage while below half health, capped and on cooldown. */
    static void applyUnbreakableHealing(ServerPlayerEntity player, float damage) {
        // Only runs below half health; for example, with 20 max health, 10 or more health skips
        // the heal.
        if (player.func_110143_aJ() >= player.func_110138_aP() * 0.5f) {
            return;
        }
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        long now = System.currentTimeMillis();
        // The cooldown is checked before the progress lookup, to avoid that work while cooling
        // down.
        if (now < rt.unbreakableCooldownUntilMillis) {
            return;
        }
        PlayerProgressData data = LevelingService.INSTANCE.data(player).orElse(null);
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:str/unbreakable", LevelingCommonConfig.masteryCap(),
                LevelingCommonConfig.PASSIVES_ENABLED.get())) {
            return;
        }
        // Heals a share of the damage dealt, capped at 3; for example, 12 damage at 0.2 heals 2.4,
        // while 20 damage would give 4 and is capped to 3.
        float heal = Math.min(3.0f, (float) (damage * BalanceParameters.get().passive("str_unbreakable_lifesteal")));
        if (heal > 0.0f) {
            // The 1750 ms cooldown starts only when some healing is actually applied.
            rt.unbreakableCooldownUntilMillis = now + 1750L;
            player.func_70691_i(heal);
        }
    }

    /** Weapon Master: records a charged hit on the edge meter; true when Masterstroke fires. */
    public static boolean checkWeaponMasterstroke(ServerPlayerEntity player, boolean charged, PlayerProgressData data,
            int cap, boolean passives) {
        // Uncharged hits leave the edge meter untouched.
        if (!charged || !PassiveCatalog.isActive(data, "solslevelingsystem:weap/weapon_master", cap, passives)) {
            return false;
        }
        long now = System.currentTimeMillis();
        PlayerMasteryRuntime rt = runtime(player.func_110124_au());
        boolean triggered = rt.edge.recordChargedHit(now);
        // The cue shows 5 on a trigger and the current stack count otherwise, with 80 as its
        // second value.
        LevelingNetwork.sendPassiveCue(player, "weapon_edge", triggered ? 5 : rt.edge.getStacks(now), 80);
        if (triggered) {
            LevelingNetwork.sendPassiveCue(player, "masterstroke", 1, 30);
            player.field_70170_p.func_184133_a(null, player.func_233580_cy_(), SoundEvents.field_187718_dS,
                    SoundCategory.PLAYERS, 0.85f, 0.9f);
        }
        // The caller decides what a Masterstroke does, for example by calling
        // triggerMasterstrokeCleave.
        return triggered;
    }

    /** Masterstroke cleave: splash a share of the hit to non-player, unowned mobs around the primary target. */
    public static void triggerMasterstrokeCleave(ServerPlayerEntity player, LivingEntity primary, float finalDamage) {
        double cleaveRatio = BalanceParameters.get().passive("weap_masterstroke_cleave");
        // The splash is a fixed share of the primary hit; for example, 10 final damage at a 0.3
        // cleave ratio deals 3 to each mob nearby.
        float splash = (float) (finalDamage * cleaveRatio);
        if (splash <= 0.0f) {
            return;
        }
        if (player.field_70170_p instanceof ServerWorld) {
            ServerWorld sw = (ServerWorld) player.field_70170_p;
            sw.func_195598_a(ParticleTypes.field_197603_N, primary.func_226277_ct_(),
                    primary.func_226278_cu_() + primary.func_213302_cg() * 0.5, primary.func_226281_cx_(),
                    3, 0.8, 0.2, 0.8, 0.0);
            sw.func_195598_a(ParticleTypes.field_197614_g, primary.func_226277_ct_(),
                    primary.func_226278_cu_() + primary.func_213302_cg() * 0.5, primary.func_226281_cx_(),
                    12, 0.9, 0.4, 0.9, 0.15);
        }
        // The area is the primary target's box grown by 2.5 blocks, smaller than Earthshaker's
        // 3.5.
        AxisAlignedBB box = primary.func_174813_aQ().func_186662_g(2.5);
        // The flag is on only while the splash hits are dealt, so damage handlers reached from
        // func_70097_a can tell these hits apart.
        IN_SPLASH.set(Boolean.TRUE);
        try {
            for (LivingEntity nearby : player.field_70170_p.func_217357_a(LivingEntity.class, box)) {
                // Players, owned entities, dead entities, the attacker and the primary target are
                // never splashed.
                if (nearby != player && nearby != primary && nearby.func_70089_S()
                        && !(nearby instanceof PlayerEntity) && !OwnedEntityDetector.isOwned(nearby)) {
                    nearby.func_70097_a(DamageSource.func_76365_a(player), splash);
                }
            }
        } finally {
            // Resetting in finally keeps the flag from staying on for this thread if a damage call
            // throws.
            IN_SPLASH.set(Boolean.FALSE);
        }
    }

    /** Earthshaker: splash damage, slow and outward push around the primary target. */
    private static void triggerEarthshaker(ServerPlayerEntity player, LivingEntity primary, float finalDamage,
            double splashRatio) {
        // Unlike the cleave, this does not return on zero splash, so the sound, particles, slow
        // and push still happen with no damage.
        float splash = (float) (finalDamage * splashRatio);
        player.field_70170_p.func_184133_a(null, primary.func_233580_cy_(), SoundEvents.field_187539_bB,
                SoundCategory.PLAYERS, 0.55f, 1.35f);
        LevelingNetwork.sendPassiveCue(player, "earthshaker", 1, 30);
        if (player.field_70170_p instanceof ServerWorld) {
            ServerWorld sw = (ServerWorld) player.field_70170_p;
            sw.func_195598_a(ParticleTypes.field_197627_t, primary.func_226277_ct_(), primary.func_226278_cu_() + 0.3,
                    primary.func_226281_cx_(), 2, 0.4, 0.2, 0.4, 0.0);
            sw.func_195598_a(ParticleTypes.field_197613_f, primary.func_226277_ct_(), primary.func_226278_cu_() + 0.2,
                    primary.func_226281_cx_(), 14, 1.4, 0.15, 1.4, 0.08);
        }
        // The area is the primary target's box grown by 3.5 blocks.
        AxisAlignedBB box = primary.func_174813_aQ().func_186662_g(3.5);
        IN_SPLASH.set(Boolean.TRUE);
        try {
            for (LivingEntity nearby : player.field_70170_p.func_217357_a(LivingEntity.class, box)) {
                if (nearby != player && nearby != primary && nearby.func_70089_S()
                        && !(nearby instanceof PlayerEntity) && !OwnedEntityDetector.isOwned(nearby)) {
                    // Damage is dealt only when positive, but the slow and push below apply to
                    // every qualifying entity.
                    if (splash > 0.0f) {
                        nearby.func_70097_a(DamageSource.func_76365_a(player), splash);
                    }
                    // Each caught entity gets a 40-tick effect at amplifier 0.
                    nearby.func_195064_c(new EffectInstance(Effects.field_76421_d, 40, 0));
                    // The push points from the primary target toward each nearby entity, throwing
                    // them outward from the impact.
                    Vector3d push = nearby.func_213303_ch().func_178788_d(primary.func_213303_ch());
                    // Entities at almost the same position as the primary are not pushed, which
                    // avoids normalizing an almost zero offset.
                    if (push.func_189985_c() > 0.001) {
                        Vector3d norm = push.func_72432_b();
                        // The push uses the normalized horizontal direction times 0.45 plus a
                        // fixed 0.25 upward, so every caught entity gets the same push strength
                        // whatever its distance.
                        nearby.func_70024_g(norm.field_72450_a * 0.45, 0.25, norm.field_72449_c * 0.45);
                    }
                }
            }
        } finally {
            IN_SPLASH.set(Boolean.FALSE);
        }
    }

    /**
     * Sunder: stack an armor reduction (up to 3 stacks, 5 s duration) on the target.
     * Hits within 500 ms of the last stack only refresh the duration.
     */
    private static void applySunder(LivingEntity target, long now, double perStack) {
        // A new target is refused if the table is still at 128 after pruning expired records;
        // targets already tracked can always be stacked.
        if (SUNDER.size() >= 128 && !SUNDER.containsKey(target.func_110124_au())) {
            expireSunder(now);
            if (SUNDER.size() >= 128) {
                return;
            }
        }
        SunderState state = SUNDER.get(target.func_110124_au());
        // A record whose weak reference no longer points to this exact entity object is replaced,
        // so a stale record never carries stacks over.
        if (state == null || state.target.get() != target) {
            state = new SunderState(target);
            SUNDER.put(target.func_110124_au(), state);
        }
        // An expired record starts again from 0 stacks; a fresh record expires at 0 and so always
        // takes this path.
        if (now >= state.expiresAtMillis) {
            state.stacks = 0;
        } else if (now - state.lastStackMillis < 500L) {
            state.expiresAtMillis = now + 5000L;
            return;
        }
        // Stacks cap at 3, so with 0.1 per stack the total reduction is at most 0.3.
        state.stacks = Math.min(3, state.stacks + 1);
        state.lastStackMillis = now;
        state.expiresAtMillis = now + 5000L;
        ModifiableAttributeInstance inst = target.func_110148_a(Attributes.field_233826_i_);
        if (inst != null) {
            // Any earlier modifier with the same UUID is removed first, because the attribute
            // instance keeps one modifier per UUID.
            AttributeModifier old = inst.func_111127_a(SUNDER_ARMOR_UUID);
            if (old != null) {
                inst.func_111124_b(old);
            }
            // Applies the total reduction for all stacks as a negative MULTIPLY_TOTAL amount; for
            // example, 2 stacks at 0.1 give -0.2, leaving 80% armor.
            inst.func_233767_b_(new AttributeModifier(SUNDER_ARMOR_UUID, "Sol leveling sunder",
                    -(perStack * state.stacks), AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /** True while a bow is fully drawn or the held crossbow is loaded. */
    private static boolean isAimingFullRanged(ServerPlayerEntity player) {
        ItemStack held = player.func_184614_ca();
        // The bow branch checks the item being used rather than the main hand, and counts the use
        // ticks so far as the full use duration minus the ticks remaining.
        if (player.func_184587_cr() && player.func_184607_cu().func_77973_b() instanceof BowItem) {
            int used = player.func_184607_cu().func_77988_m() - player.func_184605_cv();
            return BowItem.func_185059_b(used) >= 1.0f;
        }
        // Outside a bow draw, only a crossbow in the main hand that passes
        // CrossbowItem.func_220012_d counts as aimed.
        return held.func_77973_b() instanceof CrossbowItem && CrossbowItem.func_220012_d(held);
    }

    /**
     * Mutable per-player state shared by every handler and hook; each *UntilMillis field is an
     * absolute deadline, and 0 means ready.
     */
    private static final class PlayerMasteryRuntime {
        /**
         * The combo, edge and deadeye meters track their own stacks and timing for Titan Hands,
         * Weapon Master and Marksman.
         */
        final CapstoneMeters.ComboMeter combo = new CapstoneMeters.ComboMeter();
        final CapstoneMeters.EdgeMeter edge = new CapstoneMeters.EdgeMeter();
        final CapstoneMeters.DeadeyeFocus deadeye = new CapstoneMeters.DeadeyeFocus();
        /**
         * Written by onAttackEntity and read once by consumeAttackCharged within 150 ms.
         */
        boolean lastAttackCharged;
        long lastAttackMillis;
        /**
         * End of the open Counter window; set to 0 once the bonus is spent.
         */
        long counterUntilMillis;
        long counterPrimeCooldownUntilMillis;
        long haymakerSlowCooldownUntilMillis;
        long pummelCooldownUntilMillis;
        long unbreakableCooldownUntilMillis;
        long adrenalineCooldownUntilMillis;
        long bloodthirstCooldownUntilMillis;
        long pointBlankPushCooldownUntilMillis;
        long volleyCooldownUntilMillis;
        long kitingCooldownUntilMillis;
        /**
         * The UUID of the target that momentum stacks are building on; null until the first
         * Momentum hit.
         */
        UUID momentumTarget;
        int momentumStacks;
        long momentumLastHitMillis;
        /**
         * Fractional Quick Draw ticks carried between use ticks; it stays between 0 and just under
         * 1 after each skip.
         */
        double quickDrawRemainder;
        /**
         * The deadeye focus value last sent to the client, used to suppress repeated cues.
         */
        int lastSentDeadeyeTicks;
        /**
         * The previous tick's horizontal position, used by the stillness test in onPlayerTick.
         */
        double lastX;
        double lastZ;
    }

    /** Drop collected or expired sunder records, removing the armor modifier from expired targets. */
    private static void expireSunder(long now) {
        // Records whose entity has been garbage-collected are dropped straight away, since there
        // is no attribute left to clean up.
        SUNDER.values().removeIf(state -> {
            LivingEntity target = state.target.get();
            if (target == null) {
                return true;
            }
            // Records that have not expired are kept untouched, along with their modifier.
            if (now < state.expiresAtMillis) {
                return false;
            }
            // Expired live targets lose the armor modifier before their record is removed, which
            // restores their full armor.
            ModifiableAttributeInstance armor = target.func_110148_a(Attributes.field_233826_i_);
            if (armor != null) {
                AttributeModifier modifier = armor.func_111127_a(SUNDER_ARMOR_UUID);
                if (modifier != null) {
                    armor.func_111124_b(modifier);
                }
            }
            return true;
        });
    }

    /**
     * Per-target sunder state. The weak reference is also checked against the live entity in
     * applySunder, so an entity with a reused UUID starts a fresh record.
     */
    private static final class SunderState {
        final WeakReference<LivingEntity> target;
        int stacks;
        long lastStackMillis;
        long expiresAtMillis;

        SunderState(LivingEntity target) {
            this.target = new WeakReference<>(target);
        }
    }

    /**
     * Immutable; every hit replaces the whole record rather than changing it.
     */
    private static final class MarkState {
        final UUID markerPlayer;
        final long expiresAtMillis;

        MarkState(UUID markerPlayer, long expiresAtMillis) {
            this.markerPlayer = markerPlayer;
            this.expiresAtMillis = expiresAtMillis;
        }
    }
}
