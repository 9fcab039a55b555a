/*
 * Applies the server-side runtime of mastery passives. Forge event subscribers capture attack
 * charge, prime Counter and apply Duelist on incoming damage, grant Adrenaline or Bloodthirst on
 * kills, shorten bow and crossbow use for Quick Draw, track Marksman focus each player tick, and
 * modify player arrows as they join the level. Public static hooks are called by other combat code
 * to read bonuses and fire post-hit procs. Per-player state lives in PlayerMasteryRuntime objects
 * keyed by player UUID. Per-victim Sunder and Hunter's Mark states live in two maps capped at 128
 * entries and pruned on mob death and once a second from the player tick. Every cooldown is a
 * wall-clock millisecond deadline, so it advances with real time rather than with the tick rate.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.passive.CapstoneMeters;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.mastery.WeaponClassifier;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Runtime effects of mastery passives that need per-player state: proc cooldowns,
 * capstone meters, splash damage, item-use manipulation and event-time damage changes.
 */
public final class MasteryNodeHandler {

    /** Arrow tag — locked Deadeye shot (Marksman capstone). */
    public static final String DEADEYE_TAG = "solslevelingsystem.deadeye_shot";
    /** Arrow tag — marks an arrow whose mastery effects were already applied. */
    private static final String ARROW_PROCESSED = "solslevelingsystem.mastery_arrow_processed";
    /** Arrow tag — Volley clone; never rolled again. */
    public static final String VOLLEY_CLONE_TAG = "solslevelingsystem.volley_arrow";
    /**
     * Fixed modifier id, so applySunder can find and replace the previous Sunder modifier and
     * expireSunder can remove it; a target carries at most one Sunder modifier whatever its stack
     * count.
     */
    private static final UUID SUNDER_ARMOR_UUID = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc601");

    /**
     * Entries are created lazily by runtime() and removed only by clear(). A missing entry
     * therefore means fresh state with every deadline at zero.
     */
    private static final Map<UUID, PlayerMasteryRuntime> RUNTIME = new ConcurrentHashMap<>();
    /**
     * Keyed by the victim's UUID. Entries leave through onMobKilled, expireSunder, or never enter
     * because applySunder refuses new targets while 128 are tracked.
     */
    private static final Map<UUID, SunderState> SUNDER = new ConcurrentHashMap<>();
    /** Set while splash damage is being dealt, so the secondary hits are not treated as mastery hits. */
    private static final ThreadLocal<Boolean> IN_SPLASH = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Whether the current thread is dealing splash damage from this handler. */
    public static boolean isInSplash() {
        // The flag is per thread, so a splash running on one thread never changes what another
        // thread sees.
        return Boolean.TRUE.equals(IN_SPLASH.get());
    }

    private MasteryNodeHandler() {}

    /**
     * Creates the entry on first use. Read-only paths such as collectCooldownRemainingMillis,
     * consumeAttackCharged and consumeCounterBonus use RUNTIME.get instead, so querying a player
     * never allocates state.
     */
    private static PlayerMasteryRuntime runtime(UUID playerId) {
        return RUNTIME.computeIfAbsent(playerId, ignored -> new PlayerMasteryRuntime());
    }

    /** Drops the player's runtime state. */
    public static void clear(ServerPlayer player) {
        if (player != null) {
            // The next access recreates the runtime with all deadlines at zero, so every proc is
            // ready again and all meters start empty.
            RUNTIME.remove(player.m_20148_());
        }
    }

    /** Writes the remaining wall-clock cooldown of each active proc into {@code out}. */
    public static void collectCooldownRemainingMillis(ServerPlayer player, long now, Map<String, Long> out) {
        if (player == null || out == null) {
            return;
        }
        // A player with no runtime has no running cooldowns, so nothing is written.
        PlayerMasteryRuntime rt = RUNTIME.get(player.m_20148_());
        if (rt == null) {
            return;
        }
        // Each value is the deadline minus now. putRemaining keeps only positive values, so
        // expired and never-used cooldowns are left out. Example: deadline 12000 and now 10500
        // store 1500 under the Haymaker id.
        putRemaining(out, "solslevelingsystem:str/haymaker", rt.haymakerSlowCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/adrenaline", rt.adrenalineCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/pummel", rt.pummelCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/counter", rt.counterPrimeCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/unbreakable", rt.unbreakableCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:weap/bloodthirst", rt.bloodthirstCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:range/point_blank_control", rt.pointBlankPushCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:range/volley", rt.volleyCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:range/kiting", rt.kitingCooldownUntilMillis - now);
        // Marksman's cooldown is held by the Deadeye focus object rather than by a deadline field.
        putRemaining(out, "solslevelingsystem:range/marksman", rt.deadeye.cooldownRemainingMillis(now));
    }

    /**
     * Zero or negative means ready, so only procs still cooling down appear in the map.
     */
    private static void putRemaining(Map<String, Long> out, String id, long remainingMillis) {
        if (remainingMillis > 0L) {
            out.put(id, remainingMillis);
        }
    }

    // ---- attack charge capture (consumed by the orchestrator) ----------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(final AttackEntityEvent event) {
        // Client-side and non-player attackers are ignored, so only server players get a runtime
        // entry here.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PlayerMasteryRuntime rt = runtime(player.m_20148_());
        // A swing at 90% charge or more counts as a full charge.
        rt.lastAttackCharged = player.m_36403_(0.5F) >= 0.9F;
        // The timestamp bounds how long the captured flag stays valid; consumeAttackCharged
        // accepts it only within 150 ms.
        rt.lastAttackMillis = System.currentTimeMillis();
    }

    /**
     * Returns true only if the last swing was charged and happened at most 150 ms ago, then clears
     * the flag so one swing is counted once. Example: swing at 1000 and consume at 1100 gives
     * true; a second call gives false; a first consume at 1200 also gives false.
     */
    public static boolean consumeAttackCharged(ServerPlayer player) {
        PlayerMasteryRuntime rt = RUNTIME.get(player.m_20148_());
        if (rt == null) {
            return false;
        }
        boolean charged = rt.lastAttackCharged
                && (System.currentTimeMillis() - rt.lastAttackMillis) <= 150L;
        rt.lastAttackCharged = false;
        return charged;
    }

    // ---- Counter Stance (2s window / 10s CD) and Duelist ---------------------

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onPlayerDamaged(final LivingDamageEvent event) {
        // Canceled events, zero or negative damage and non-player victims are skipped before any
        // data lookup.
        if (event.isCanceled() || event.getAmount() <= 0.0f || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        // Non-living sources and self-inflicted damage neither prime Counter nor trigger Duelist;
        // this check also makes the later cast to LivingEntity valid.
        if (!(attacker instanceof LivingEntity) || attacker == player) {
            return;
        }

        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        long now = System.currentTimeMillis();
        DamageSource source = event.getSource();

        // Counter primes only on direct, non-explosive hits.
        if (source.m_7640_() == attacker
                && !DamageSourceCompat.explosion(source)
                && PassiveCatalog.isActive(data, "solslevelingsystem:str/counter", cap, passives)) {
            // While the prime cooldown runs, further hits leave the existing window untouched.
            // Example: a hit at 0 opens the payout window until 2000 and blocks re-priming until
            // 10000, counted from the prime, not from when consumeCounterBonus pays out.
            PlayerMasteryRuntime rt = runtime(player.m_20148_());
            if (now >= rt.counterPrimeCooldownUntilMillis) {
                rt.counterUntilMillis = now + 2000L;
                rt.counterPrimeCooldownUntilMillis = now + 10000L;
            }
        }

        // Duelist melee damage reduction while no other threat is nearby.
        WeaponClassification heldD = WeaponClassifier.classify(player.m_21205_());
        // Duelist needs a melee or hybrid weapon in the main hand, the passive active, and no
        // other threat near the player.
        if ((heldD == WeaponClassification.MELEE || heldD == WeaponClassification.HYBRID)
                && PassiveCatalog.isActive(data, "solslevelingsystem:weap/duelist", cap, passives)
                && isDuelistConditionMet(player, (LivingEntity) attacker)) {
            // The reduction is a fraction of the incoming damage. Example: 0.2 turns 10 damage
            // into 8.
            double reduction = BalanceParameters.get().passive("weap_duelist_reduction");
            event.setAmount((float) (event.getAmount() * (1.0 - reduction)));
        }
    }

    // ---- Adrenaline + Bloodthirst --------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobKilled(final LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // Client-side deaths, canceled deaths and player deaths are ignored, so the state cleanup
        // below runs only for non-player mobs.
        if (event.isCanceled() || target.m_9236_().f_46443_ || target instanceof Player) {
            return;
        }
        // Each mob death purges its own Sunder and Hunter's Mark entries.
        SUNDER.remove(target.m_20148_());
        HUNTERS_MARK.remove(target.m_20148_());
        // The victim's Sunder and Hunter's Mark entries are already gone at this point, even when
        // no player earns a proc.
        ServerPlayer player = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (player == null || !CombatProgressionHandler.isMasteryKillSource(event.getSource(), player)) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        WeaponClassification held = WeaponClassifier.classify(player.m_21205_());

        // Only eligible kills that are not heavily reduced by their spawn origin count.
        if (!CombatProgressionHandler.isEligibleLuckTarget(target, true)
                || CombatProgressionHandler.spawnOriginMultiplier(target) < 0.5) {
            return;
        }
        long now = System.currentTimeMillis();
        // Fetched only after every eligibility check, so ineligible kills do not create runtime
        // state.
        PlayerMasteryRuntime rt = runtime(player.m_20148_());

        // Adrenaline and Bloodthirst form an else-if chain, so one kill grants at most one of
        // them. Unarmed kills only try Adrenaline: a 6000 ms cooldown and two effects lasting 100
        // ticks each.
        if (held == WeaponClassification.UNARMED
                && now >= rt.adrenalineCooldownUntilMillis
                && PassiveCatalog.isActive(data, "solslevelingsystem:str/adrenaline", cap, passives)) {
            rt.adrenalineCooldownUntilMillis = now + 6000L;
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 0, false, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 100, 0, false, false, true));
        } else if ((held == WeaponClassification.MELEE || held == WeaponClassification.HYBRID)
                && player.m_21223_() < player.m_21233_()
                && now >= rt.bloodthirstCooldownUntilMillis
                && PassiveCatalog.isActive(data, "solslevelingsystem:weap/bloodthirst", cap, passives)) {
            // Bloodthirst heals a flat amount plus a share of max health, and only when the player
            // is hurt. Example: flat 2, share 0.05 and max 20 give 3. The 10000 ms cooldown starts
            // only when the heal is positive.
            BalanceParameters.Snapshot b = BalanceParameters.get();
            float heal = (float) (b.passive("weap_bloodthirst_flat_heal")
                    + player.m_21233_() * b.passive("weap_bloodthirst_max_hp_heal"));
            if (heal > 0.0f) {
                rt.bloodthirstCooldownUntilMillis = now + 10000L;
                player.m_5634_(heal);
            }
        }
    }

    // ---- per-player item-use tick: Quick Draw fast-forward -------------------

    @SubscribeEvent
    public static void onUseItemTick(final LivingEntityUseItemEvent.Tick event) {
        // A duration of 1 or less is left alone, so Quick Draw never shortens a use that is
        // already ending.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getDuration() <= 1) {
            return;
        }
        ItemStack stack = event.getItem();
        if (!(stack.m_41720_() instanceof BowItem) && !(stack.m_41720_() instanceof CrossbowItem)) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty() || !PassiveCatalog.isActive(optional.get(), "solslevelingsystem:range/quick_draw",
                LevelingCommonConfig.masteryCap(), LevelingCommonConfig.PASSIVES_ENABLED.get())) {
            return;
        }
        PlayerMasteryRuntime rt = runtime(player.m_20148_());
        // Bank the fractional speed per tick, then apply whole ticks.
        rt.quickDrawRemainder += BalanceParameters.get().passive("range_quick_draw_speed");
        // The 1e-9 absorbs floating error; ten additions of 0.1 sum to 0.9999999999999999, which
        // would otherwise truncate to 0. Example: speed 0.25 banks 0.25, 0.5 and 0.75, then
        // reaches 1.0 on the fourth tick and removes one tick.
        int extraTicks = (int) (rt.quickDrawRemainder + 1e-9);
        if (extraTicks > 0) {
            // Clamped at zero because the epsilon can make extraTicks slightly exceed the bank.
            // The leftover remainder is never reset, so it carries into the next draw.
            rt.quickDrawRemainder = Math.max(0.0, rt.quickDrawRemainder - extraTicks);
            // The duration never drops below 1, even if several whole ticks were banked at once.
            event.setDuration(Math.max(1, event.getDuration() - extraTicks));
        }
    }

    // ---- Marksman focus tracking and periodic pruning ------------------------

    @SubscribeEvent
    public static void onPlayerTick(final TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, on the server only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        PlayerMasteryRuntime rt = runtime(player.m_20148_());
        long now = System.currentTimeMillis();

        boolean marksman = PassiveCatalog.isActive(data, "solslevelingsystem:range/marksman", cap, passives);
        if (marksman) {
            boolean aimingFull = isAimingFullRanged(player);
            // Only horizontal movement counts, so jumping or falling in place still counts as
            // standing still.
            double dx = player.m_20185_() - rt.lastX;
            double dz = player.m_20189_() - rt.lastZ;
            boolean still = dx * dx + dz * dz < 0.0025; // < 0.05 blocks per tick
            // Aiming and stillness feed the focus every tick; a returned true plays the lock tone
            // below.
            boolean locked = rt.deadeye.tick(aimingFull, still, now);
            // Lock edge plays one tone; focus progress is sent to the client sparsely.
            int ticks = rt.deadeye.getFocusTicks();
            if (locked) {
                player.m_9236_().m_5594_(null, player.m_20183_(),
                        SoundEvents.f_11871_, SoundSource.PLAYERS, 0.55f, 1.85f);
            }
            // Focus progress is sent only when it changed and is 0, a multiple of 5, or at least
            // 30. Example: 1 to 4 are skipped, 5 is sent, and 30, 31 and later each go out as they
            // change.
            if (ticks != rt.lastSentDeadeyeTicks && (ticks == 0 || ticks % 5 == 0 || ticks >= 30)) {
                rt.lastSentDeadeyeTicks = ticks;
                LevelingNetwork.sendPassiveCue(player, "deadeye", ticks, 20);
            }
        } else if (rt.lastSentDeadeyeTicks > 0) {
            // Marksman no longer active mid-charge: reset the focus and the client cue.
            rt.deadeye.clear();
            rt.lastSentDeadeyeTicks = 0;
            LevelingNetwork.sendPassiveCue(player, "deadeye", 0, 1);
        }
        // The position is sampled every tick, even without Marksman, so the first tick after
        // Marksman activates compares against the previous tick rather than a stale point.
        rt.lastX = player.m_20185_();
        rt.lastZ = player.m_20189_();

        // Prune expired Sunder and Hunter's Mark entries once per second.
        if (player.f_19797_ % 20 == 0) {
            // Pruning runs inside each player's tick, so the shared maps are swept by any player
            // whose counter lands on a multiple of 20.
            expireSunder(now);
            if (!HUNTERS_MARK.isEmpty()) {
                HUNTERS_MARK.entrySet().removeIf(entry -> now >= entry.getValue().expiresAtMillis);
            }
        }
    }

    // ---- arrow capture -------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onArrowJoin(final EntityJoinLevelEvent event) {
        // Client levels, non-arrows, Volley clones and arrows already handled are skipped, so a
        // later join of the same arrow does not reapply velocity, pierce or rolls.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof AbstractArrow arrow)
                || arrow.getPersistentData().m_128471_(VOLLEY_CLONE_TAG)
                || arrow.getPersistentData().m_128471_(ARROW_PROCESSED)) {
            return;
        }
        // Only arrows owned by a server player are modified.
        if (!(arrow.m_19749_() instanceof ServerPlayer player)) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        // The processed tag is set only after the data lookup succeeds, so an arrow whose owner
        // had no data stays untagged and can be handled on a later join.
        arrow.getPersistentData().m_128379_(ARROW_PROCESSED, true);
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        BalanceParameters.Snapshot b = BalanceParameters.get();
        PlayerMasteryRuntime rt = runtime(player.m_20148_());
        long now = System.currentTimeMillis();

        if (PassiveCatalog.isActive(data, "solslevelingsystem:range/marksman", cap, passives)) {
            // Marksman speeds up every arrow; a locked Deadeye focus turns it into a crit with extra pierce.
            double vel = 1.0 + b.passive("range_marksman_velocity");
            arrow.m_20256_(arrow.m_20184_().m_82490_(vel));
            if (rt.deadeye.consumeIfReady(now)) {
                arrow.m_36762_(true);
                // Deadeye adds 2 pierce but caps the result at 4; an arrow already above 4 is set
                // back to 4.
                arrow.m_36767_((byte) Math.min(4, arrow.m_36796_() + 2));
                arrow.getPersistentData().m_128379_(DEADEYE_TAG, true);
                rt.lastSentDeadeyeTicks = 0;
                LevelingNetwork.sendPassiveCue(player, "deadeye_fire", 1, 30);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11686_, SoundSource.PLAYERS, 0.7f, 1.5f);
            }
        }
        // Deadeye marks its arrow as a crit first, so a Deadeye arrow also qualifies for Piercing
        // Shot and Volley. Piercing Shot adds 1, capped at the byte maximum 127.
        if (arrow.m_36792_() && PassiveCatalog.isActive(data, "solslevelingsystem:range/piercing_shot", cap, passives)) {
            arrow.m_36767_((byte) Math.min(127, arrow.m_36796_() + 1));
        }
        // Volley Shot: a chance on a crit bow shot to fire 2 weaker arrows at -8 and +8 degrees.
        // Clones carry VOLLEY_CLONE_TAG so they are never rolled again.
        if (arrow.m_36792_() && player.m_21205_().m_41720_() instanceof BowItem
                && now >= rt.volleyCooldownUntilMillis
                && PassiveCatalog.isActive(data, "solslevelingsystem:range/volley", cap, passives)
                && player.m_217043_().m_188500_() < b.passive("range_volley_chance")) {
            // The cooldown starts as soon as the roll succeeds, even if the arrow is too slow to
            // spawn clones.
            rt.volleyCooldownUntilMillis = now + 8000L;
            Vec3 vel = arrow.m_20184_();
            // Arrows at 0.1 or less speed produce no clones, which keeps the rotated velocities
            // meaningful.
            if (vel.m_82553_() > 0.1) {
                for (float degrees : new float[]{-8.0f, 8.0f}) {
                    // Each clone starts at the source arrow's position with its velocity rotated
                    // by the angle. Clones deal 55% of the source's base damage, cannot be picked
                    // up, and carry the clone tag so onArrowJoin returns early for them.
                    Arrow clone = new Arrow(player.m_9236_(), player);
                    clone.getPersistentData().m_128379_(VOLLEY_CLONE_TAG, true);
                    clone.m_36781_(arrow.m_36789_() * 0.55); // weaker: 55% of the source base damage
                    clone.m_36762_(true);
                    clone.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
                    clone.m_20256_(vel.m_82524_((float) Math.toRadians(degrees)));
                    clone.m_6034_(arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_());
                    player.m_9236_().m_7967_(clone);
                }
            }
        }
    }

    // ---- capstone damage hooks -----------------------------------------------

    public static double consumeCounterBonus(ServerPlayer player, PlayerProgressData data, int cap, boolean passives) {
        // Returns 0 unless Counter is active and the window opened in onPlayerDamaged is still
        // open. RUNTIME.get means a player who was never hit has nothing to pay out.
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:str/counter", cap, passives)) {
            return 0.0d;
        }
        PlayerMasteryRuntime rt = RUNTIME.get(player.m_20148_());
        long now = System.currentTimeMillis();
        if (rt == null || rt.counterUntilMillis <= now) {
            return 0.0d;
        }
        // Zeroing the window end makes only the first hit inside the 2000 ms window pay out.
        rt.counterUntilMillis = 0L; // consume on the first hit
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.3f, 1.85f);
        return BalanceParameters.get().passive("str_counter_damage");
    }

    /** Point-blank push gate with a 2.5s cooldown; returns whether the push may apply now. */
    public static boolean canApplyPointBlankPush(ServerPlayer player) {
        // A successful call starts the 2500 ms cooldown itself, so callers should call this only
        // when the push is about to happen. Example: true at 1000, false at 3000, true again at
        // 3500.
        PlayerMasteryRuntime rt = runtime(player.m_20148_());
        long now = System.currentTimeMillis();
        if (now >= rt.pointBlankPushCooldownUntilMillis) {
            rt.pointBlankPushCooldownUntilMillis = now + 2500L;
            return true;
        }
        return false;
    }

    /**
     * Momentum: hits on the same target within 5s stack up to 5 times; a different
     * target or a longer gap restarts at 1. Returns the capped bonus for the current stacks.
     */
    public static double momentumBonus(ServerPlayer player, LivingEntity target, PlayerProgressData data, int cap, boolean passives) {
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:weap/momentum", cap, passives)) {
            return 0.0d;
        }
        PlayerMasteryRuntime rt = runtime(player.m_20148_());
        long now = System.currentTimeMillis();
        // The 5000 ms gap is measured from the previous hit, so steady hits keep a chain alive
        // indefinitely. Example: per-stack 0.04 and max 0.15 give 0.12 at 3 stacks and 0.15 at 4
        // or 5 stacks.
        if (target.m_20148_().equals(rt.momentumTarget) && now - rt.momentumLastHitMillis <= 5000L) {
            rt.momentumStacks = Math.min(5, rt.momentumStacks + 1);
        } else {
            rt.momentumTarget = target.m_20148_();
            rt.momentumStacks = 1;
        }
        rt.momentumLastHitMillis = now;
        BalanceParameters.Snapshot b = BalanceParameters.get();
        return Math.min(b.passive("weap_momentum_max"), rt.momentumStacks * b.passive("weap_momentum_per_stack"));
    }

    /**
     * Duelist holds when, within 8 blocks of the player, no living, unowned entity other
     * than the current target is an {@link Enemy} or has harmed a player.
     */
    public static boolean isDuelistConditionMet(ServerPlayer player, LivingEntity target) {
        // The region is the player's bounding box grown by 8 on every side, so it is a box, not a
        // sphere. Owned entities, dead entities and the current target never block Duelist.
        AABB box = player.m_20191_().m_82400_(8.0);
        List<LivingEntity> nearby = player.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != player && e != target && e.m_6084_()
                        && !OwnedEntityDetector.isOwned(e)
                        && (e instanceof Enemy
                                || e.getPersistentData().m_128471_("solslevelingsystem.harmed_player")));
        return nearby.isEmpty();
    }

    // ---- Hunter's Mark (8s mark) ---------------------------------------------

    /** Mark on a victim: the marking player and when the mark expires. */
    private record MarkState(UUID markerPlayer, long expiresAtMillis) {}

    /**
     * Keyed by victim UUID and held to about 128 entries by huntersMarkBonusAndApply, pruned on
     * mob death and in onPlayerTick.
     */
    private static final Map<UUID, MarkState> HUNTERS_MARK = new ConcurrentHashMap<>();

    /**
     * Returns the mark bonus when {@code target} already carries this player's unexpired
     * mark, then (re)applies the mark for 8 seconds. At most 128 marks are kept; expired
     * marks are evicted when a new one would exceed that.
     */
    public static double huntersMarkBonusAndApply(ServerPlayer player, LivingEntity target, PlayerProgressData data, int cap, boolean passives) {
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:range/hunters_mark", cap, passives)) {
            return 0.0d;
        }
        long now = System.currentTimeMillis();
        // The bonus is paid only on this player's own unexpired mark. The first hit returns 0 and
        // places the mark; a second hit within 8000 ms returns the bonus and refreshes it. Another
        // player's mark yields 0 and is overwritten.
        MarkState existing = HUNTERS_MARK.get(target.m_20148_());
        double bonus = existing != null && existing.expiresAtMillis > now
                && player.m_20148_().equals(existing.markerPlayer)
                ? BalanceParameters.get().passive("range_hunters_mark_damage") : 0.0d;
        // Expired marks are swept only when a new target would exceed the limit. If the map is
        // still full afterwards, no mark is stored for this target, but the cue and particles
        // below still play.
        if (HUNTERS_MARK.size() >= 128 && existing == null) {
            HUNTERS_MARK.entrySet().removeIf(entry -> now >= entry.getValue().expiresAtMillis);
        }
        if (HUNTERS_MARK.size() < 128 || existing != null) {
            HUNTERS_MARK.put(target.m_20148_(), new MarkState(player.m_20148_(), now + 8000L));
        }
        LevelingNetwork.sendPassiveCue(player, "hunters_mark", target.m_19879_(), 160);
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.7,
                    target.m_20189_(), 6, 0.3, 0.3, 0.3, 0.05);
        }
        return bonus;
    }

    // ---- capstone post-hit hooks ---------------------------------------------

    /**
     * Post-hit procs per mastery. STR: Haymaker slow and Pummel weakness on charged hits,
     * Titan Hands combo with an Earthshaker splash. Weapon: Sunder on charged hits.
     * Range: Kiting speed boost.
     */
    public static void applyPostHitEffects(ServerPlayer player, LivingEntity target, String mastery, boolean charged,
                                           float finalDamage, PlayerProgressData data, int cap, boolean passives) {
        BalanceParameters.Snapshot b = BalanceParameters.get();
        long now = System.currentTimeMillis();
        PlayerMasteryRuntime rt = runtime(player.m_20148_());

        // The mastery id picks exactly one branch; an unknown id does nothing.
        if ("solslevelingsystem:str".equals(mastery)) {
            // Haymaker: a charged hit applies an effect for 25 ticks at amplifier 1 on the target,
            // then blocks for 5000 ms.
            if (charged && now >= rt.haymakerSlowCooldownUntilMillis
                    && PassiveCatalog.isActive(data, "solslevelingsystem:str/haymaker", cap, passives)) {
                rt.haymakerSlowCooldownUntilMillis = now + 5000L;
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 1));
            }
            // Pummel needs a charged hit, an elapsed 6000 ms cooldown and a random roll below the
            // chance. The cooldown starts only when the roll succeeds.
            if (charged && now >= rt.pummelCooldownUntilMillis
                    && PassiveCatalog.isActive(data, "solslevelingsystem:str/pummel", cap, passives)
                    && player.m_217043_().m_188500_() < b.passive("str_pummel_chance")) {
                rt.pummelCooldownUntilMillis = now + 6000L;
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
            }
            // Titan Hands — the combo meter triggers an Earthshaker splash when full.
            if (PassiveCatalog.isActive(data, "solslevelingsystem:str/titan_hands", cap, passives)) {
                // Titan Hands counts every hit, charged or not. The cue carries 6 when the meter
                // fires and the current stack count otherwise.
                boolean triggered = rt.combo.recordHit(now);
                LevelingNetwork.sendPassiveCue(player, "titan_combo", triggered ? 6 : rt.combo.getStacks(now), 40);
                if (triggered) {
                    triggerEarthshaker(player, target, finalDamage, b.passive("str_earthshaker_splash"));
                }
            }
        } else if ("solslevelingsystem:weapon".equals(mastery)) {
            // Sunder stacks only on charged weapon hits; the stack rules are in applySunder.
            if (charged && PassiveCatalog.isActive(data, "solslevelingsystem:weap/sunder", cap, passives)) {
                applySunder(target, now, b.passive("weap_sunder_armor_reduction"));
            }
        } else if ("solslevelingsystem:range".equals(mastery)
                && PassiveCatalog.isActive(data, "solslevelingsystem:range/kiting", cap, passives)
                && now >= rt.kitingCooldownUntilMillis) {
            // Kiting: any hit under the range mastery grants a self effect for 50 ticks, then
            // blocks for 5000 ms.
            rt.kitingCooldownUntilMillis = now + 5000L;
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 50, 0, false, false, true));
        }
    }

    /**
     * Unbreakable: below half health, heals a fraction of the damage taken (at most 3)
     * with a 1.75s cooldown.
     */
    static void applyUnbreakableHealing(ServerPlayer player, float damage) {
        // Runs only while health is strictly below half of max. The cheap health and cooldown
        // checks come before the data lookup.
        if (player.m_21223_() >= player.m_21233_() * 0.5f) {
            return;
        }
        PlayerMasteryRuntime rt = runtime(player.m_20148_());
        long now = System.currentTimeMillis();
        if (now < rt.unbreakableCooldownUntilMillis) {
            return;
        }
        PlayerProgressData data = LevelingService.INSTANCE.data(player).orElse(null);
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:str/unbreakable",
                LevelingCommonConfig.masteryCap(), LevelingCommonConfig.PASSIVES_ENABLED.get())) {
            return;
        }
        // The heal is damage times the lifesteal share, capped at 3. Example: share 0.25 gives 2
        // for 8 damage and 3, not 5, for 20 damage. The 1750 ms cooldown starts only on a positive
        // heal.
        float heal = Math.min(3.0f, (float) (damage
                * BalanceParameters.get().passive("str_unbreakable_lifesteal")));
        if (heal > 0.0f) {
            rt.unbreakableCooldownUntilMillis = now + 1750L;
            player.m_5634_(heal);
        }
    }

    /**
     * Weapon Master: charged hits feed the edge meter. Returns whether this hit
     * triggers a Masterstroke.
     */
    public static boolean checkWeaponMasterstroke(ServerPlayer player,
                                                  boolean charged,
                                                  PlayerProgressData data,
                                                  int cap,
                                                  boolean passives) {
        // Uncharged hits never touch the edge meter.
        if (!charged || !PassiveCatalog.isActive(data, "solslevelingsystem:weap/weapon_master", cap, passives)) {
            return false;
        }
        long now = System.currentTimeMillis();
        PlayerMasteryRuntime rt = runtime(player.m_20148_());
        boolean triggered = rt.edge.recordChargedHit(now);
        // The cue carries 5 when Masterstroke fires and the current stack count otherwise; a
        // trigger also sends a separate masterstroke cue and plays a sound.
        LevelingNetwork.sendPassiveCue(player, "weapon_edge", triggered ? 5 : rt.edge.getStacks(now), 80);
        if (triggered) {
            LevelingNetwork.sendPassiveCue(player, "masterstroke", 1, 30);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12313_,
                    SoundSource.PLAYERS, 0.85f, 0.9f);
        }
        return triggered;
    }

    /**
     * Masterstroke cleave: a splash at a configurable share of the hit's final damage,
     * dealt under the splash guard.
     */
    public static void triggerMasterstrokeCleave(ServerPlayer player, LivingEntity primary, float finalDamage) {
        double cleaveRatio = BalanceParameters.get().passive("weap_masterstroke_cleave");
        // Each nearby entity takes the same share of the primary hit. Example: 12 final damage at
        // ratio 0.3 deals 3.6 to each. A non-positive share returns before any particles.
        float splash = (float) (finalDamage * cleaveRatio);
        if (splash <= 0.0f) {
            return;
        }
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123766_, primary.m_20185_(), primary.m_20186_() + primary.m_20206_() * 0.5,
                    primary.m_20189_(), 3, 0.8, 0.2, 0.8, 0.0);
            sl.m_8767_(ParticleTypes.f_123797_, primary.m_20185_(), primary.m_20186_() + primary.m_20206_() * 0.5,
                    primary.m_20189_(), 12, 0.9, 0.4, 0.9, 0.15);
        }
        AABB box = primary.m_20191_().m_82400_(2.5);
        // The flag is cleared in finally, so an exception while dealing damage cannot leave this
        // thread marked as splashing.
        IN_SPLASH.set(Boolean.TRUE);
        try {
            for (LivingEntity nearby : player.m_9236_().m_45976_(LivingEntity.class, box)) {
                // The attacker, the primary target, dead entities and all players are excluded
                // from the cleave.
                if (nearby == player || nearby == primary || !nearby.m_6084_() || nearby instanceof Player) {
                    continue;
                }
                // Owned entities are exempt from the cleave.
                if (OwnedEntityDetector.isOwned(nearby)) {
                    continue;
                }
                nearby.m_6469_(player.m_269291_().m_269075_(player), splash);
            }
        } finally {
            IN_SPLASH.set(Boolean.FALSE);
        }
    }

    /**
     * Earthshaker: splash damage, slowness and an outward knockback for non-player,
     * unowned entities around the primary target.
     */
    private static void triggerEarthshaker(ServerPlayer player, LivingEntity primary, float finalDamage,
                                           double splashRatio) {
        // Unlike the cleave, a zero splash does not return early; nearby entities still get
        // slowness and knockback.
        float splash = (float) (finalDamage * splashRatio);
        player.m_9236_().m_5594_(null, primary.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.55f, 1.35f);
        LevelingNetwork.sendPassiveCue(player, "earthshaker", 1, 30);
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123813_, primary.m_20185_(), primary.m_20186_() + 0.3, primary.m_20189_(), 2,
                    0.4, 0.2, 0.4, 0.0);
            sl.m_8767_(ParticleTypes.f_123796_, primary.m_20185_(), primary.m_20186_() + 0.2, primary.m_20189_(), 14,
                    1.4, 0.15, 1.4, 0.08);
        }
        // The Earthshaker radius is 3.5 around the primary's box, wider than the 2.5 cleave
        // radius.
        AABB box = primary.m_20191_().m_82400_(3.5);
        IN_SPLASH.set(Boolean.TRUE);
        try {
            for (LivingEntity nearby : player.m_9236_().m_45976_(LivingEntity.class, box)) {
                if (nearby == player || nearby == primary || !nearby.m_6084_() || nearby instanceof Player
                        || OwnedEntityDetector.isOwned(nearby)) {
                    continue;
                }
                if (splash > 0.0f) {
                    nearby.m_6469_(player.m_269291_().m_269075_(player), splash);
                }
                nearby.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
                Vec3 push = nearby.m_20182_().m_82546_(primary.m_20182_());
                // Entities almost exactly at the primary's position are not pushed, since their
                // offset cannot be normalized. Others get a fixed horizontal push of 0.45 away
                // from the primary plus 0.25 upward.
                if (push.m_82556_() > 0.001) {
                    Vec3 norm = push.m_82541_();
                    nearby.m_5997_(norm.f_82479_ * 0.45, 0.25, norm.f_82481_ * 0.45);
                }
            }
        } finally {
            IN_SPLASH.set(Boolean.FALSE);
        }
    }

    /**
     * Sunder: stacks an armor reduction (up to 3 stacks, 5s duration). Hits within 500ms
     * of the last stack only refresh the duration. At most 128 targets are tracked.
     */
    private static void applySunder(LivingEntity target, long now, double perStack) {
        // A new target while 128 are tracked first triggers a prune; if the map is still full, the
        // hit applies no Sunder.
        if (SUNDER.size() >= 128 && !SUNDER.containsKey(target.m_20148_())) {
            expireSunder(now);
            if (SUNDER.size() >= 128) {
                return;
            }
        }
        SunderState state = SUNDER.get(target.m_20148_());
        // A state whose target was collected, or that belongs to another entity with the same
        // UUID, is replaced with a fresh one.
        if (state == null || state.target.get() != target) {
            state = new SunderState(target);
            SUNDER.put(target.m_20148_(), state);
        }
        // An expired state restarts from 0 stacks. Hits within 500 ms of the last stack only
        // extend the 5000 ms duration. Example: hits at 0, 300, 600 and 1200 give stacks 1, a
        // refresh, 2, then 3.
        if (now >= state.expiresAtMillis) {
            state.stacks = 0;
        } else if (now - state.lastStackMillis < 500L) {
            state.expiresAtMillis = now + 5000L;
            return;
        }
        state.stacks = Math.min(3, state.stacks + 1);
        state.lastStackMillis = now;
        state.expiresAtMillis = now + 5000L;
        // The old modifier is removed before the new one is added under the same id, so exactly
        // one modifier reflects the current stacks. With MULTIPLY_TOTAL, perStack 0.1 at 3 stacks
        // scales armor by 0.7.
        AttributeInstance inst = target.m_21051_(Attributes.f_22284_);
        if (inst != null) {
            AttributeModifier old = inst.m_22111_(SUNDER_ARMOR_UUID);
            if (old != null) {
                inst.m_22130_(old);
            }
            inst.m_22118_(new AttributeModifier(SUNDER_ARMOR_UUID, "Sol leveling sunder", -(perStack * state.stacks),
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /** Whether the player is holding a fully drawn bow or a charged crossbow. */
    private static boolean isAimingFullRanged(ServerPlayer player) {
        ItemStack held = player.m_21205_();
        // The bow branch applies only while the item in use is a bow and checks its draw progress;
        // otherwise the result depends on a crossbow in the main hand.
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof BowItem) {
            int used = player.m_21211_().m_41779_() - player.m_21212_();
            return BowItem.m_40661_(used) >= 1.0f;
        }
        return held.m_41720_() instanceof CrossbowItem && CrossbowItem.m_40932_(held);
    }

    /**
     * All fields start at zero, false or null, so a fresh runtime has every proc ready, no
     * momentum target and empty meters.
     */
    private static final class PlayerMasteryRuntime {
        final CapstoneMeters.ComboMeter combo = new CapstoneMeters.ComboMeter();
        final CapstoneMeters.EdgeMeter edge = new CapstoneMeters.EdgeMeter();
        final CapstoneMeters.DeadeyeFocus deadeye = new CapstoneMeters.DeadeyeFocus();

        // Cooldown and window timestamps in wall-clock milliseconds.
        boolean lastAttackCharged;
        long lastAttackMillis;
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
        UUID momentumTarget;
        int momentumStacks;
        long momentumLastHitMillis;

        // Quick Draw fractional ticks awaiting application.
        double quickDrawRemainder;

        // Last Deadeye focus progress sent to the client.
        int lastSentDeadeyeTicks;

        // Position sampled each tick for the Marksman stillness check.
        double lastX;
        double lastZ;
    }

    // ---- pruning -------------------------------------------------------------

    private static void expireSunder(long now) {
        // Entries whose target is gone are dropped directly. Unexpired entries stay. Expired
        // entries have their armor modifier removed before the entry goes, restoring the target's
        // armor.
        SUNDER.values().removeIf(state -> {
            LivingEntity target = state.target.get();
            if (target == null) {
                return true;
            }
            if (now < state.expiresAtMillis) {
                return false;
            }
            AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
            if (armor != null) {
                AttributeModifier modifier = armor.m_22111_(SUNDER_ARMOR_UUID);
                if (modifier != null) {
                    armor.m_22130_(modifier);
                }
            }
            return true;
        });
    }

    /**
     * The weak reference keeps the shared map from holding entities alive; a cleared reference
     * marks the entry for removal in expireSunder.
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
}
