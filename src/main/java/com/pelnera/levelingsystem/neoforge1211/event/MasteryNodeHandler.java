/*
 * Keeps per-player, in-memory combat state for mastery passives and applies their effects, both
 * from NeoForge event handlers and from static helpers that other combat code calls. The event
 * handlers record how charged each melee swing is, prime the counter and apply the duelist
 * reduction when a player is hit, grant on-kill buffs, shorten bow and crossbow draws, advance the
 * deadeye focus every tick and modify arrows as they enter the world. Helpers such as
 * consumeCounterBonus, momentumBonus, huntersMarkBonusAndApply and applyPostHitEffects return
 * damage bonuses or apply on-hit effects, reading and writing the same RUNTIME cooldowns. The
 * SUNDER and HUNTERS_MARK maps are keyed by mob, pruned once a second from player ticks, cleared
 * on mob death, and refuse new entries at 128 when nothing expired can be removed. All timing uses
 * wall-clock milliseconds from System.currentTimeMillis, not game ticks.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.passive.CapstoneMeters;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.mastery.WeaponClassifier;
import com.pelnera.levelingsystem.neoforge1211.mixin.ArrowPiercingAccess;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class MasteryNodeHandler {
    /**
     * Persistent-data flag that onArrowJoin sets on an arrow fired while the deadeye focus was
     * ready; it is public, so code outside this class can read it.
     */
    public static final String DEADEYE_TAG = "solslevelingsystem.deadeye_shot";
    /**
     * Set on every arrow that onArrowJoin handles, so a later join event for the same arrow does
     * not scale its velocity again or roll another volley.
     */
    private static final String ARROW_PROCESSED = "solslevelingsystem.mastery_arrow_processed";
    /**
     * Set on volley clones so that onArrowJoin skips them, which stops a clone from spawning
     * further volleys or gaining marksman bonuses.
     */
    public static final String VOLLEY_CLONE_TAG = "solslevelingsystem.volley_arrow";
    /**
     * A fixed modifier id lets applySunder replace the previous sunder modifier and lets
     * expireSunder find and remove it.
     */
    private static final ResourceLocation SUNDER_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "sunder_armor");
    /**
     * Keyed by player UUID; runtime() creates entries lazily and clear() removes them.
     */
    private static final Map<UUID, PlayerMasteryRuntime> RUNTIME = new ConcurrentHashMap<>();
    /**
     * Keyed by the sundered mob's UUID; each entry holds only a weak reference to the mob itself.
     */
    private static final Map<UUID, SunderState> SUNDER = new ConcurrentHashMap<>();
    /**
     * Maps a marked mob's UUID to the player who marked it and the time the mark runs out.
     */
    private static final Map<UUID, MarkState> HUNTERS_MARK = new ConcurrentHashMap<>();
    /**
     * Read through isInSplash(); both splash loops reset it in a finally block, so an exception
     * from a splash hit cannot leave it set on this thread.
     */
    private static final ThreadLocal<Boolean> IN_SPLASH = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * True only while this handler is dealing splash damage.
     */
    public static boolean isInSplash() {
        return Boolean.TRUE.equals(IN_SPLASH.get());
    }

    private MasteryNodeHandler() {
    }

    /**
     * computeIfAbsent gives a new player a runtime whose cooldown fields are all zero, so every
     * "now >= cooldown" check passes on first use.
     */
    private static PlayerMasteryRuntime runtime(UUID playerId) {
        return RUNTIME.computeIfAbsent(playerId, ignored -> new PlayerMasteryRuntime());
    }

    /**
     * Drops every cooldown, meter and momentum value for the player, and the next runtime() call
     * starts from zeros; sunder and mark entries on mobs are left untouched.
     */
    public static void clear(ServerPlayer player) {
        if (player != null) {
            RUNTIME.remove(player.getUUID());
        }
    }

    /**
     * Snapshot remaining cooldown milliseconds per passive id.
     * Only entries with time left are emitted.
     */
    public static void collectCooldownRemainingMillis(ServerPlayer player, long now, Map<String, Long> out) {
        if (player == null || out == null) {
            return;
        }
        // Uses get rather than runtime() so that taking a snapshot creates no state; a player
        // without a runtime adds nothing to out.
        PlayerMasteryRuntime rt = RUNTIME.get(player.getUUID());
        if (rt == null) {
            return;
        }
        // Each value is the cooldown end minus now: for example, a haymaker cooldown ending at
        // 12000 with now at 9500 reports 2500. The counter entry reports its 10 s priming
        // cooldown, not the 2 s counter window.
        putRemaining(out, "solslevelingsystem:str/haymaker", rt.haymakerSlowCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/adrenaline", rt.adrenalineCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/pummel", rt.pummelCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/counter", rt.counterPrimeCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:str/unbreakable", rt.unbreakableCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:weap/bloodthirst", rt.bloodthirstCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:range/point_blank_control", rt.pointBlankPushCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:range/volley", rt.volleyCooldownUntilMillis - now);
        putRemaining(out, "solslevelingsystem:range/kiting", rt.kitingCooldownUntilMillis - now);
        // Marksman has no timestamp field here, so it asks the deadeye meter for its remaining
        // cooldown.
        putRemaining(out, "solslevelingsystem:range/marksman", rt.deadeye.cooldownRemainingMillis(now));
    }

    private static void putRemaining(Map<String, Long> out, String id, long remainingMillis) {
        // Zero or negative means the passive is ready, so no entry is written, and entries already
        // in out are left as they are.
        if (remainingMillis > 0L) {
            out.put(id, remainingMillis);
        }
    }

    /**
     * Stores whether the swing counts as charged (a getAttackStrengthScale(0.5F) of at least 0.9)
     * together with the swing time, which consumeAttackCharged later checks.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        rt.lastAttackCharged = player.getAttackStrengthScale(0.5F) >= 0.9F;
        rt.lastAttackMillis = System.currentTimeMillis();
    }

    /**
     * Returns true only if the last recorded swing was charged and happened at most 150 ms ago,
     * and clears the flag either way, so a second call returns false. A swing at 1000 ms read at
     * 1120 ms gives true; read at 1200 ms it gives false.
     */
    public static boolean consumeAttackCharged(ServerPlayer player) {
        PlayerMasteryRuntime rt = RUNTIME.get(player.getUUID());
        if (rt == null) {
            return false;
        }
        boolean charged = rt.lastAttackCharged && System.currentTimeMillis() - rt.lastAttackMillis <= 150L;
        rt.lastAttackCharged = false;
        return charged;
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onPlayerDamaged(LivingDamageEvent.Pre event) {
        // Hits that deal no damage, victims that are not server players, self-inflicted damage and
        // sources without a living attacker all leave the damage unchanged.
        if (event.getNewDamage() <= 0f) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Entity attacker = event.getSource().getEntity();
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
        // Counter primes only when the attacker is also the direct entity, so projectile hits do
        // not count, and only for non-explosion damage. Priming opens a 2 s window for
        // consumeCounterBonus and starts a 10 s cooldown; hits during the cooldown neither reopen
        // nor extend the window.
        if (event.getSource().getDirectEntity() == attacker && !DamageSourceCompat.explosion(event.getSource())
                && PassiveCatalog.isActive(data, "solslevelingsystem:str/counter", cap, passives)) {
            PlayerMasteryRuntime rt = runtime(player.getUUID());
            if (now >= rt.counterPrimeCooldownUntilMillis) {
                rt.counterUntilMillis = now + 2000L;
                rt.counterPrimeCooldownUntilMillis = now + 10000L;
            }
        }
        WeaponClassification held = WeaponClassifier.classify(player.getMainHandItem());
        // Duelist applies only when a melee or hybrid weapon is in the main hand and no other
        // hostile is within 8 blocks. For example, a reduction of 0.2 turns 10 incoming damage
        // into 8.
        if ((held == WeaponClassification.MELEE || held == WeaponClassification.HYBRID)
                && PassiveCatalog.isActive(data, "solslevelingsystem:weap/duelist", cap, passives)
                && isDuelistConditionMet(player, (LivingEntity) attacker)) {
            double reduction = BalanceParameters.get().passive("weap_duelist_reduction");
            event.setNewDamage((float) (event.getNewDamage() * (1.0 - reduction)));
        }
    }

    /**
     * LOWEST priority combined with the isCanceled check means this runs after other listeners and
     * ignores deaths they cancelled; player deaths and client-side deaths are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobKilled(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        if (event.isCanceled() || target.level().isClientSide || target instanceof Player) {
            return;
        }
        // Sunder and mark state for the dead mob are dropped before any eligibility check, so they
        // are cleared even when no passive fires.
        SUNDER.remove(target.getUUID());
        HUNTERS_MARK.remove(target.getUUID());
        ServerPlayer player = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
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
        WeaponClassification held = WeaponClassifier.classify(player.getMainHandItem());

        // On-kill passives also need a target that isEligibleLuckTarget accepts and a spawn-origin
        // multiplier of at least 0.5.
        if (!CombatProgressionHandler.isEligibleLuckTarget(target, true)) {
            return;
        }
        if (CombatProgressionHandler.spawnOriginMultiplier(target) < 0.5) {
            return;
        }
        long now = System.currentTimeMillis();
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        if (held == WeaponClassification.UNARMED && now >= rt.adrenalineCooldownUntilMillis
                && PassiveCatalog.isActive(data, "solslevelingsystem:str/adrenaline", cap, passives)) {
            rt.adrenalineCooldownUntilMillis = now + 6000L;
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 0, false, false, true));
            return;
        }
        // Bloodthirst fires only while the player is injured. The heal is a flat amount plus a
        // share of max health, for example 2 + 20 × 0.05 = 3. The cooldown starts only when the
        // heal is positive, so a zero configuration leaves the passive ready.
        if ((held == WeaponClassification.MELEE || held == WeaponClassification.HYBRID)
                && player.getHealth() < player.getMaxHealth()
                && now >= rt.bloodthirstCooldownUntilMillis
                && PassiveCatalog.isActive(data, "solslevelingsystem:weap/bloodthirst", cap, passives)) {
            BalanceParameters.Snapshot b = BalanceParameters.get();
            float heal = (float) (b.passive("weap_bloodthirst_flat_heal")
                    + player.getMaxHealth() * b.passive("weap_bloodthirst_max_hp_heal"));
            if (heal > 0f) {
                rt.bloodthirstCooldownUntilMillis = now + 10000L;
                player.heal(heal);
            }
        }
    }

    @SubscribeEvent
    public static void onUseItemTick(LivingEntityUseItemEvent.Tick event) {
        // A duration of 1 or less is skipped, so this handler never brings a draw below one
        // remaining tick.
        if (!(event.getEntity() instanceof ServerPlayer) || event.getDuration() <= 1) {
            return;
        }
        ItemStack stack = event.getItem();
        if (!(stack.getItem() instanceof BowItem) && !(stack.getItem() instanceof CrossbowItem)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        if (!PassiveCatalog.isActive(optional.get(), "solslevelingsystem:range/quick_draw", LevelingCommonConfig.masteryCap(),
                LevelingCommonConfig.PASSIVES_ENABLED.get())) {
            return;
        }
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        // Quick draw adds the configured speed to a fractional carry on each use tick and removes
        // every whole tick it gathers from the remaining duration. With a speed of 0.3 the carry
        // runs 0.3, 0.6, 0.9, 1.2; on that fourth tick one extra tick is cut and 0.2 carries over.
        rt.quickDrawRemainder += BalanceParameters.get().passive("range_quick_draw_speed");
        // The small epsilon makes a sum such as 0.9999999999, left by floating-point error, count
        // as a whole tick.
        int extraTicks = (int) (rt.quickDrawRemainder + 1.0E-9);
        if (extraTicks > 0) {
            rt.quickDrawRemainder = Math.max(0.0, rt.quickDrawRemainder - extraTicks);
            event.setDuration(Math.max(1, event.getDuration() - extraTicks));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        long now = System.currentTimeMillis();

        // Deadeye focus builds while the player holds a fully drawn bow or a loaded crossbow and
        // moves less than 0.05 blocks horizontally since the last tick (0.05 squared is 0.0025).
        // When the meter reports a lock, a chime plays.
        boolean marksman = PassiveCatalog.isActive(data, "solslevelingsystem:range/marksman", cap, passives);
        if (marksman) {
            boolean aimingFull = isAimingFullRanged(player);
            double dx = player.getX() - rt.lastX;
            double dz = player.getZ() - rt.lastZ;
            boolean still = (dx * dx + dz * dz) < 0.0025;
            boolean locked = rt.deadeye.tick(aimingFull, still, now);
            int ticks = rt.deadeye.getFocusTicks();
            if (locked) {
                player.level().playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS, 0.55F, 1.85F);
            }
            // Focus cues are throttled: a change is sent only when it lands on 0, on a multiple of
            // 5, or at 30 and above. Ticks 1 to 4 send nothing, tick 5 is sent, and from 30 upward
            // every change is sent.
            if (ticks != rt.lastSentDeadeyeTicks && (ticks == 0 || ticks % 5 == 0 || ticks >= 30)) {
                rt.lastSentDeadeyeTicks = ticks;
                LevelingNetwork.sendPassiveCue(player, "deadeye", ticks, 20);
            }
        } else if (rt.lastSentDeadeyeTicks > 0) {
            // When marksman is inactive but the client last saw focus above zero, the meter is
            // cleared and a single zero cue is sent; resetting lastSentDeadeyeTicks stops this
            // branch from repeating.
            rt.deadeye.clear();
            rt.lastSentDeadeyeTicks = 0;
            LevelingNetwork.sendPassiveCue(player, "deadeye", 0, 1);
        }
        // The position is stored on every tick, even without marksman, so the stillness test
        // always compares consecutive ticks.
        rt.lastX = player.getX();
        rt.lastZ = player.getZ();

        // Prunes expired sunder and mark entries about once a second per online player, because
        // tickCount % 20 is checked for each player.
        if (player.tickCount % 20 == 0) {
            expireSunder(now);
            if (!HUNTERS_MARK.isEmpty()) {
                HUNTERS_MARK.entrySet().removeIf(entry -> now >= entry.getValue().expiresAtMillis);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onArrowJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof AbstractArrow)) {
            return;
        }
        AbstractArrow arrow = (AbstractArrow) event.getEntity();
        // Volley clones and arrows already handled are skipped before any lookup.
        if (arrow.getPersistentData().getBoolean(VOLLEY_CLONE_TAG)
                || arrow.getPersistentData().getBoolean(ARROW_PROCESSED)) {
            return;
        }
        if (!(arrow.getOwner() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) arrow.getOwner();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        // The processed flag is set once player data is confirmed, before any passive changes the
        // arrow.
        arrow.getPersistentData().putBoolean(ARROW_PROCESSED, true);
        PlayerProgressData data = optional.get();
        int cap = LevelingCommonConfig.masteryCap();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        long now = System.currentTimeMillis();

        // Marksman scales arrow velocity by 1 plus the configured bonus, so 0.15 gives 1.15 times
        // the speed. A ready deadeye focus is spent to make the arrow critical, add 2 pierce
        // capped at 4 through the ArrowPiercingAccess setter, tag the arrow and reset the cue
        // counter.
        if (PassiveCatalog.isActive(data, "solslevelingsystem:range/marksman", cap, passives)) {
            double vel = 1.0 + balance.passive("range_marksman_velocity");
            arrow.setDeltaMovement(arrow.getDeltaMovement().scale(vel));
            if (rt.deadeye.consumeIfReady(now)) {
                arrow.setCritArrow(true);
                ((ArrowPiercingAccess) arrow).solsLeveling$setPierceLevel((byte) Math.min(4, arrow.getPierceLevel() + 2));
                arrow.getPersistentData().putBoolean(DEADEYE_TAG, true);
                rt.lastSentDeadeyeTicks = 0;
                LevelingNetwork.sendPassiveCue(player, "deadeye_fire", 1, 30);
                player.level().playSound(null, player.blockPosition(), SoundEvents.ARROW_HIT_PLAYER,
                        SoundSource.PLAYERS, 0.7F, 1.5F);
            }
        }
        // Runs after deadeye, so an arrow that deadeye made critical also gets piercing shot's
        // extra pierce; 127 is the largest value a byte holds.
        if (arrow.isCritArrow() && PassiveCatalog.isActive(data, "solslevelingsystem:range/piercing_shot", cap, passives)) {
            ((ArrowPiercingAccess) arrow).solsLeveling$setPierceLevel((byte) Math.min(127, arrow.getPierceLevel() + 1));
        }
        // Volley needs a critical arrow, a bow in the main hand (crossbows do not qualify), an
        // expired 8 s cooldown and a successful chance roll. The cooldown starts as soon as the
        // roll succeeds, even if the arrow turns out too slow to clone.
        if (arrow.isCritArrow()
                && player.getMainHandItem().getItem() instanceof BowItem
                && now >= rt.volleyCooldownUntilMillis
                && PassiveCatalog.isActive(data, "solslevelingsystem:range/volley", cap, passives)
                && player.getRandom().nextDouble() < balance.passive("range_volley_chance")) {
            rt.volleyCooldownUntilMillis = now + 8000L;
            Vec3 baseVel = arrow.getDeltaMovement();
            // Arrows slower than 0.1 get no clones. Otherwise two clones fly at the arrow's
            // velocity turned 8 degrees left and right around the vertical axis, start at the
            // arrow's position, deal 55% of its base damage and cannot be picked up.
            if (baseVel.length() > 0.1) {
                for (float angle : new float[]{-8.0F, 8.0F}) {
                    Arrow extra = new Arrow(player.level(), player, new ItemStack(Items.ARROW), player.getMainHandItem());
                    extra.getPersistentData().putBoolean(VOLLEY_CLONE_TAG, true);
                    extra.setBaseDamage(arrow.getBaseDamage() * 0.55);
                    extra.setCritArrow(true);
                    extra.pickup = AbstractArrow.Pickup.DISALLOWED;
                    extra.setDeltaMovement(baseVel.yRot((float) Math.toRadians(angle)));
                    extra.setPos(arrow.getX(), arrow.getY(), arrow.getZ());
                    player.level().addFreshEntity(extra);
                }
            }
        }
    }

    /**
     * Within the 2 s window the window is zeroed before the configured bonus is returned, so only
     * one hit per priming gets the bonus. Uses get, so it creates no runtime for a player who has
     * none.
     */
    public static double consumeCounterBonus(ServerPlayer player, PlayerProgressData data, int cap, boolean passives) {
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:str/counter", cap, passives)) {
            return 0.0;
        }
        PlayerMasteryRuntime rt = RUNTIME.get(player.getUUID());
        long now = System.currentTimeMillis();
        if (rt != null && rt.counterUntilMillis > now) {
            rt.counterUntilMillis = 0L;
            player.level().playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.3F, 1.85F);
            return BalanceParameters.get().passive("str_counter_damage");
        }
        return 0.0;
    }

    /**
     * Claims the point-blank push: returns true and starts a 2.5 s cooldown when ready, otherwise
     * false. It does not check whether the passive is active.
     */
    public static boolean canApplyPointBlankPush(ServerPlayer player) {
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        long now = System.currentTimeMillis();
        if (now >= rt.pointBlankPushCooldownUntilMillis) {
            rt.pointBlankPushCooldownUntilMillis = now + 2500L;
            return true;
        }
        return false;
    }

    /**
     * Every call counts as a hit. Hits on the same target no more than 5 s apart add a stack, up
     * to 5; a new target or a longer gap resets to 1. With 0.04 per stack and a 0.15 maximum,
     * stacks 1 to 5 give 0.04, 0.08, 0.12, 0.15, 0.15.
     */
    public static double momentumBonus(ServerPlayer player, LivingEntity target, PlayerProgressData data, int cap, boolean passives) {
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:weap/momentum", cap, passives)) {
            return 0.0;
        }
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        long now = System.currentTimeMillis();
        if (!target.getUUID().equals(rt.momentumTarget) || now - rt.momentumLastHitMillis > 5000L) {
            rt.momentumTarget = target.getUUID();
            rt.momentumStacks = 1;
        } else {
            rt.momentumStacks = Math.min(5, rt.momentumStacks + 1);
        }
        rt.momentumLastHitMillis = now;
        BalanceParameters.Snapshot b = BalanceParameters.get();
        return Math.min(b.passive("weap_momentum_max"),
                rt.momentumStacks * b.passive("weap_momentum_per_stack"));
    }

    /**
     * Returns true when no other living, unowned entity within 8 blocks of the player's bounding
     * box is an Enemy or carries the harmed_player flag; the player and the given target are
     * excluded.
     */
    public static boolean isDuelistConditionMet(ServerPlayer player, LivingEntity target) {
        AABB box = player.getBoundingBox().inflate(8.0);
        List<LivingEntity> nearby = player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player
                        && e != target
                        && e.isAlive()
                        && !OwnedEntityDetector.isOwned(e)
                        && (e instanceof Enemy || e.getPersistentData().getBoolean("solslevelingsystem.harmed_player")));
        return nearby.isEmpty();
    }

    /**
     * A bonus is returned only if the target already holds an unexpired mark from this same
     * player; every call then marks the target for 8 s under this player. The first hit marks,
     * later hits within 8 s get the bonus, and a hit from another player takes the mark over.
     */
    public static double huntersMarkBonusAndApply(ServerPlayer player, LivingEntity target,
            PlayerProgressData data, int cap, boolean passives) {
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:range/hunters_mark", cap, passives)) {
            return 0.0;
        }
        long now = System.currentTimeMillis();
        MarkState existing = HUNTERS_MARK.get(target.getUUID());
        double bonus = existing != null && existing.expiresAtMillis > now && player.getUUID().equals(existing.markerPlayer)
                ? BalanceParameters.get().passive("range_hunters_mark_damage") : 0.0;
        // When 128 marks are held and the target is new, expired marks are pruned first; if the
        // map is still full, no mark is placed, but the cue and particles are still sent.
        if (HUNTERS_MARK.size() >= 128 && existing == null) {
            HUNTERS_MARK.entrySet().removeIf(entry -> now >= entry.getValue().expiresAtMillis);
        }
        if (HUNTERS_MARK.size() < 128 || existing != null) {
            HUNTERS_MARK.put(target.getUUID(), new MarkState(player.getUUID(), now + 8000L));
        }
        LevelingNetwork.sendPassiveCue(player, "hunters_mark", target.getId(), 160);
        if (player.level() instanceof ServerLevel) {
            ((ServerLevel) player.level()).sendParticles(ParticleTypes.CRIT,
                    target.getX(), target.getY() + target.getBbHeight() * 0.7, target.getZ(), 6, 0.3, 0.3, 0.3, 0.05);
        }
        return bonus;
    }

    public static void applyPostHitEffects(ServerPlayer player, LivingEntity target, String mastery,
            boolean charged, float finalDamage, PlayerProgressData data, int cap, boolean passives) {
        // The mastery id picks one branch, and each passive inside it checks its own cooldown and
        // active state.
        BalanceParameters.Snapshot b = BalanceParameters.get();
        long now = System.currentTimeMillis();
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        if ("solslevelingsystem:str".equals(mastery)) {
            // Haymaker applies Slowness II (amplifier 1) for 25 ticks on a charged hit, with a 5 s
            // cooldown.
            if (charged && now >= rt.haymakerSlowCooldownUntilMillis
                    && PassiveCatalog.isActive(data, "solslevelingsystem:str/haymaker", cap, passives)) {
                rt.haymakerSlowCooldownUntilMillis = now + 5000L;
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25, 1));
            }
            if (charged && now >= rt.pummelCooldownUntilMillis
                    && PassiveCatalog.isActive(data, "solslevelingsystem:str/pummel", cap, passives)
                    && player.getRandom().nextDouble() < b.passive("str_pummel_chance")) {
                rt.pummelCooldownUntilMillis = now + 6000L;
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
            }
            // Titan hands records every strength-mastery hit, charged or not. Its cue shows 6 on
            // the hit that triggers, otherwise the current stacks, and a trigger splashes
            // finalDamage times the configured ratio through triggerEarthshaker.
            if (PassiveCatalog.isActive(data, "solslevelingsystem:str/titan_hands", cap, passives)) {
                boolean triggered = rt.combo.recordHit(now);
                LevelingNetwork.sendPassiveCue(player, "titan_combo", triggered ? 6 : rt.combo.getStacks(now), 40);
                if (triggered) {
                    triggerEarthshaker(player, target, finalDamage, b.passive("str_earthshaker_splash"));
                }
            }
        } else if ("solslevelingsystem:weapon".equals(mastery)) {
            // Sunder stacks only on charged weapon-mastery hits.
            if (charged && PassiveCatalog.isActive(data, "solslevelingsystem:weap/sunder", cap, passives)) {
                applySunder(target, now, b.passive("weap_sunder_armor_reduction"));
            }
        } else if ("solslevelingsystem:range".equals(mastery)
                && PassiveCatalog.isActive(data, "solslevelingsystem:range/kiting", cap, passives)
                && now >= rt.kitingCooldownUntilMillis) {
            rt.kitingCooldownUntilMillis = now + 5000L;
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 0, false, false, true));
        }
    }

    static void applyUnbreakableHealing(ServerPlayer player, float damage) {
        // Unbreakable works only below half health. The health and cooldown checks run before the
        // progress-data lookup.
        if (player.getHealth() >= player.getMaxHealth() * 0.5f) {
            return;
        }
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        long now = System.currentTimeMillis();
        if (now < rt.unbreakableCooldownUntilMillis) {
            return;
        }
        PlayerProgressData data = LevelingService.INSTANCE.data(player).orElse(null);
        if (!PassiveCatalog.isActive(data, "solslevelingsystem:str/unbreakable",
                LevelingCommonConfig.masteryCap(), LevelingCommonConfig.PASSIVES_ENABLED.get())) {
            return;
        }
        // The heal is the given damage times the lifesteal ratio, capped at 3 health: 8 × 0.25
        // gives 2, while 20 × 0.25 gives 5 and is cut to 3. The 1.75 s cooldown starts only when
        // the heal is positive.
        float heal = Math.min(3.0f, (float) (damage * BalanceParameters.get()
                .passive("str_unbreakable_lifesteal")));
        if (heal > 0f) {
            rt.unbreakableCooldownUntilMillis = now + 1750L;
            player.heal(heal);
        }
    }

    /**
     * Advance Weapon Edge after a charged hit and report whether Masterstroke
     * just triggered.
     */
    public static boolean checkWeaponMasterstroke(ServerPlayer player, boolean charged,
            PlayerProgressData data, int cap, boolean passives) {
        // Uncharged hits and inactive passives leave the edge meter untouched; the cue shows 5 on
        // the hit that triggers, otherwise the current stacks.
        if (!charged || !PassiveCatalog.isActive(data, "solslevelingsystem:weap/weapon_master", cap, passives)) {
            return false;
        }
        long now = System.currentTimeMillis();
        PlayerMasteryRuntime rt = runtime(player.getUUID());
        boolean triggered = rt.edge.recordChargedHit(now);
        LevelingNetwork.sendPassiveCue(player, "weapon_edge", triggered ? 5 : rt.edge.getStacks(now), 80);
        if (triggered) {
            LevelingNetwork.sendPassiveCue(player, "masterstroke", 1, 30);
            player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.PLAYERS, 0.85F, 0.9F);
        }
        return triggered;
    }

    /**
     * Splash the configured Masterstroke cleave ratio around the primary target.
     * IN_SPLASH is set while the splash hits are dealt.
     */
    public static void triggerMasterstrokeCleave(ServerPlayer player, LivingEntity primary, float finalDamage) {
        // Each other mob in the primary's box, enlarged by 2.5 blocks, takes finalDamage times the
        // cleave ratio, for example 12 × 0.4 = 4.8. A result of zero or less returns before any
        // particles are sent.
        double cleaveRatio = BalanceParameters.get().passive("weap_masterstroke_cleave");
        float splash = (float) (finalDamage * cleaveRatio);
        if (splash <= 0f) {
            return;
        }
        if (player.level() instanceof ServerLevel) {
            ServerLevel sw = (ServerLevel) player.level();
            sw.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    primary.getX(), primary.getY() + primary.getBbHeight() * 0.5, primary.getZ(),
                    3, 0.8, 0.2, 0.8, 0.0);
            sw.sendParticles(ParticleTypes.CRIT,
                    primary.getX(), primary.getY() + primary.getBbHeight() * 0.5, primary.getZ(),
                    12, 0.9, 0.4, 0.9, 0.15);
        }
        AABB box = primary.getBoundingBox().inflate(2.5);
        IN_SPLASH.set(Boolean.TRUE);
        try {
            for (LivingEntity nearby : player.level().getEntitiesOfClass(LivingEntity.class, box)) {
                // The attacker, the primary target, dead entities, all players and owned entities
                // never take splash damage.
                if (nearby == player || nearby == primary || !nearby.isAlive() || nearby instanceof Player
                        || OwnedEntityDetector.isOwned(nearby)) {
                    continue;
                }
                // Each hurt call fires the usual damage events, during which isInSplash() returns
                // true.
                nearby.hurt(player.damageSources().playerAttack(player), splash);
            }
        } finally {
            IN_SPLASH.set(Boolean.FALSE);
        }
    }

    /**
     * Unlike the cleave, this still plays its sound, sends its cue and particles, slows mobs and
     * pushes them when the splash damage is zero; only the hurt call is skipped. Its radius is 3.5
     * blocks.
     */
    private static void triggerEarthshaker(ServerPlayer player, LivingEntity primary, float finalDamage, double splashRatio) {
        float splash = (float) (finalDamage * splashRatio);
        player.level().playSound(null, primary.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.55F, 1.35F);
        LevelingNetwork.sendPassiveCue(player, "earthshaker", 1, 30);
        if (player.level() instanceof ServerLevel) {
            ServerLevel sw = (ServerLevel) player.level();
            sw.sendParticles(ParticleTypes.EXPLOSION, primary.getX(), primary.getY() + 0.3, primary.getZ(), 2, 0.4, 0.2, 0.4, 0.0);
            sw.sendParticles(ParticleTypes.CLOUD, primary.getX(), primary.getY() + 0.2, primary.getZ(), 14, 1.4, 0.15, 1.4, 0.08);
        }
        AABB box = primary.getBoundingBox().inflate(3.5);
        IN_SPLASH.set(Boolean.TRUE);
        try {
            for (LivingEntity nearby : player.level().getEntitiesOfClass(LivingEntity.class, box)) {
                if (nearby == player || nearby == primary || !nearby.isAlive() || nearby instanceof Player
                        || OwnedEntityDetector.isOwned(nearby)) {
                    continue;
                }
                if (splash > 0f) {
                    nearby.hurt(player.damageSources().playerAttack(player), splash);
                }
                nearby.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
                Vec3 push = nearby.position().subtract(primary.position());
                if (push.lengthSqr() > 0.001) {
                    Vec3 norm = push.normalize();
                    nearby.push(norm.x * 0.45, 0.25, norm.z * 0.45);
                }
            }
        } finally {
            IN_SPLASH.set(Boolean.FALSE);
        }
    }

    private static void applySunder(LivingEntity target, long now, double perStack) {
        // A new target is refused when 128 mobs are tracked and pruning expired entries frees no
        // room.
        if (SUNDER.size() >= 128 && !SUNDER.containsKey(target.getUUID())) {
            expireSunder(now);
            if (SUNDER.size() >= 128) {
                return;
            }
        }
        SunderState state = SUNDER.get(target.getUUID());
        // The identity check through the weak reference gives fresh state when the mob was
        // collected or a different entity object now holds the same UUID.
        if (state == null || state.target.get() != target) {
            state = new SunderState(target);
            SUNDER.put(target.getUUID(), state);
        }
        // Expired stacks restart from zero. A hit within 500 ms of the last stack only pushes the
        // expiry to 5 s out, without adding a stack.
        if (now >= state.expiresAtMillis) {
            state.stacks = 0;
        } else if (now - state.lastStackMillis < 500L) {
            state.expiresAtMillis = now + 5000L;
            return;
        }
        // Up to 3 stacks, each lowering armor by perStack with ADD_MULTIPLIED_TOTAL: at 0.1 per
        // stack and 3 stacks the modifier is −0.3, so armor is multiplied by 0.7.
        state.stacks = Math.min(3, state.stacks + 1);
        state.lastStackMillis = now;
        state.expiresAtMillis = now + 5000L;
        AttributeInstance inst = target.getAttribute(Attributes.ARMOR);
        if (inst != null) {
            // The old modifier is removed first so that only one sunder modifier, sized for the
            // current stack count, sits on the armor attribute.
            AttributeModifier old = inst.getModifier(SUNDER_ARMOR_ID);
            if (old != null) {
                inst.removeModifier(old);
            }
            inst.addTransientModifier(new AttributeModifier(SUNDER_ARMOR_ID,
                    -(perStack * state.stacks), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * The bow test uses whichever item is in use and needs BowItem.getPowerForTime to reach full
     * power; the crossbow test looks only at the main hand and needs it to be loaded.
     */
    private static boolean isAimingFullRanged(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (player.isUsingItem() && player.getUseItem().getItem() instanceof BowItem) {
            int used = player.getUseItem().getUseDuration(player) - player.getUseItemRemainingTicks();
            return BowItem.getPowerForTime(used) >= 1.0F;
        }
        return held.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(held);
    }

    /**
     * Per-player state. Each CooldownUntilMillis field holds the wall-clock time its passive
     * becomes ready again, and zero means ready.
     */
    private static final class PlayerMasteryRuntime {
        /** Meters backing Titan Combo, Weapon Edge and Deadeye focus. */
        final CapstoneMeters.ComboMeter combo = new CapstoneMeters.ComboMeter();
        final CapstoneMeters.EdgeMeter edge = new CapstoneMeters.EdgeMeter();
        final CapstoneMeters.DeadeyeFocus deadeye = new CapstoneMeters.DeadeyeFocus();
        boolean lastAttackCharged;
        long lastAttackMillis;
        /**
         * End of the counter window opened in onPlayerDamaged; consumeCounterBonus sets it to zero
         * when spent.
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
         * Momentum tracks one target per player: its UUID, the stack count from 1 to 5 and the
         * time of the last hit.
         */
        UUID momentumTarget;
        int momentumStacks;
        long momentumLastHitMillis;
        /**
         * Fractional quick-draw carry, kept at zero or above between use ticks.
         */
        double quickDrawRemainder;
        /**
         * Last focus value sent to the client, used to throttle deadeye cues.
         */
        int lastSentDeadeyeTicks;
        /**
         * Position from the previous tick, used for the deadeye stillness test.
         */
        double lastX;
        double lastZ;
    }

    private static void expireSunder(long now) {
        // Drops entries whose mob has been garbage-collected. Expired entries are dropped too,
        // after their sunder armor modifier is removed.
        SUNDER.values().removeIf(state -> {
            LivingEntity target = state.target.get();
            if (target == null) {
                return true;
            }
            if (now < state.expiresAtMillis) {
                return false;
            }
            AttributeInstance armor = target.getAttribute(Attributes.ARMOR);
            if (armor != null) {
                AttributeModifier modifier = armor.getModifier(SUNDER_ARMOR_ID);
                if (modifier != null) {
                    armor.removeModifier(modifier);
                }
            }
            return true;
        });
    }

    /**
     * The weak reference lets a mob be garbage-collected even while this map still holds its
     * entry.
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
     * Immutable: refreshing a mark replaces the whole entry.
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
