/*
 * Applies vitality passive effects to server-side players through Forge event listeners. Heal
 * events are scaled, capped at the missing health, and any spill-over can become a timed
 * absorption grant. Damage events can be cancelled, reduced, or capped so that one point of health
 * remains. At the end of each player tick, the handler re-arms last reserves, settles absorption,
 * finishes the undying window, applies second-wind healing and slows air loss underwater.
 * Per-player state lives in concurrent maps keyed by UUID, and absorption grants are mirrored into
 * persistent NBT so ledger() can rebuild them. Every effect reads its level through activeLevel,
 * which returns 0 unless all of its gates pass.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.CapstoneMeters.UndyingWindow;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveRules;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.passive.LastResortSurgeTracker;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class VitalityPassiveHandler {
    /**
     * Key under the player's persistent data where saveLedger writes the grant list and ledger()
     * reads it back when no live ledger is in the map.
     */
    private static final String ABSORPTION_LEDGER_NBT = "solslevelingsystem_passive_absorption";
    /**
     * Grant limit per ledger: addAbsorption merges into an existing same-kind grant once it is
     * reached, and ledger() loads at most this many entries.
     */
    private static final int MAX_ABSORPTION_GRANTS = 32;
    /**
     * Entries in these maps are created lazily by the tick, damage and grant paths and are all
     * dropped together in clear().
     */
    private static final Map<UUID, BreathState> BREATH = new ConcurrentHashMap<>();
    private static final Map<UUID, AbsorptionLedger> ABSORPTION = new ConcurrentHashMap<>();
    private static final Map<UUID, UndyingWindow> UNDYING = new ConcurrentHashMap<>();
    /**
     * Time of the latest damage that got past the breath cancel; second wind requires a pause of
     * secondWindHitPauseMillis since this value, and a missing entry counts as 0.
     */
    private static final Map<UUID, Long> LAST_DAMAGE_MILLIS = new ConcurrentHashMap<>();

    private VitalityPassiveHandler() {}

    /**
     * LOW priority runs after higher-priority listeners, so their changes and cancellations are
     * seen here; non-server players, cancelled events and non-positive amounts are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void heal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || event.getAmount() <= 0.0F) return;
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            int recuperation = activeLevel(player, data, "solslevelingsystem:vitality/recuperation");
            double requested = event.getAmount();
            // Recuperation scales the request before capping, e.g. a heal of 6 with a 0.5 bonus
            // requests 9.
            if (recuperation > 0) requested *= 1.0 + VitalityPassiveRules.recuperationBonus(recuperation);
            double deficit = Math.max(0.0, player.m_21233_() - player.m_21223_());
            // The applied heal never exceeds the deficit between the two health readings, and
            // clamping to Float.MAX_VALUE keeps the float cast finite; at 16 of 20 the request of
            // 9 becomes 4.
            event.setAmount((float) Math.min(deficit, Math.min((double) Float.MAX_VALUE, requested)));
            int level = activeLevel(player, data, "solslevelingsystem:vitality/vital_overflow");
            // Overflow only applies when part of the request was cut off; in the example, 5 is
            // left over.
            if (level <= 0 || requested <= deficit) return;
            // Settling the ledger first makes trackedAmount reflect absorption already consumed or
            // expired before the remaining room is measured.
            reconcileAbsorption(player);
            double excess = (requested - deficit) * VitalityPassiveRules.overflowConversion(level);
            double cap = player.m_21233_() * VitalityPassiveRules.overflowAbsorptionCap(level);
            // Room is the cap minus the overflow still held, so repeated heals cannot stack past
            // it; e.g. a cap of 5 with 3 tracked leaves 2, even if the converted excess is larger.
            double room = Math.max(0.0, cap - trackedAmount(player, GrantKind.VITAL_OVERFLOW));
            float granted = (float) Math.min(room, excess);
            if (granted > 0.0F) addAbsorption(player, granted, System.currentTimeMillis() + VitalityPassiveRules.overflowDurationSeconds() * 1000L,
                    GrantKind.VITAL_OVERFLOW, level);
        });
    }

    /**
     * Damage steps run in a fixed order: breath cancel, environmental reduction, hit timestamp,
     * surge reduction, undying cap, then the last-reserves trigger.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || event.getAmount() <= 0.0F) return;
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            DamageSource source = event.getSource();
            int breath = activeLevel(player, data, "solslevelingsystem:vitality/enduring_breath");
            BreathState breathState = BREATH.get(player.m_20148_());
            // Cancels f_268722_ damage only at the maximum enduring-breath level, and only within
            // 2 seconds of tickPlayer first seeing air at zero; airEmptySinceMillis of 0 means air
            // is not empty.
            if (source.m_276093_(DamageTypes.f_268722_) && breath >= VitalityPassiveRules.maxLevel("solslevelingsystem:vitality/enduring_breath")
                    && breathState != null && breathState.airEmptySinceMillis > 0L
                    && System.currentTimeMillis() - breathState.airEmptySinceMillis < 2_000L) {
                event.setCanceled(true);
                return;
            }
            int adaptive = activeLevel(player, data, "solslevelingsystem:vitality/adaptive_physique");
            // Reduction multiplies the amount, so a reduction of 0.25 turns 8 into 6.
            if (adaptive > 0 && isEnvironmentalAilment(player, source))
                event.setAmount((float) (event.getAmount() * (1.0 - VitalityPassiveRules.adaptiveReduction(adaptive))));

            long now = System.currentTimeMillis();

            // Recorded after the breath cancel, so cancelled damage does not restart the
            // second-wind pause.
            LAST_DAMAGE_MILLIS.put(player.m_20148_(), now);

            // A running surge from LastResortSurgeTracker reduces every hit that reaches this
            // point, whatever its source.
            int activeResortLevel = LastResortSurgeTracker.INSTANCE.activeLevel(player.m_20148_(), now);
            if (activeResortLevel > 0) {
                double reduction = VitalityPassiveRules.lastResortDamageReduction(activeResortLevel);
                if (reduction > 0.0) event.setAmount((float) (event.getAmount() * (1.0 - reduction)));
            }

            UndyingWindow undying = UNDYING.get(player.m_20148_());
            // While the undying window is open, a hit is capped at before - 1. For example, 3
            // health and a hit of 10 give a cap of 2, record 8 as prevented and leave 1. The
            // return skips the trigger below, so the window cannot restart itself.
            if (undying != null && undying.isUndying(now) && validLastReservesSource(source)) {
                float before = player.m_21223_();
                float maxAllowed = Math.max(0.0F, before - 1.0F);
                if (event.getAmount() > maxAllowed) {
                    float prevented = event.getAmount() - maxAllowed;
                    undying.recordPrevented(prevented);
                    event.setAmount(maxAllowed);
                }
                return;
            }
            int resort = activeLevel(player, data, "solslevelingsystem:vitality/last_reserves");
            // The trigger needs an active level, an accepted source, the armed flag, and an
            // expired cooldown; tickPlayer sets the flag and triggerLastResort clears it.
            if (resort <= 0 || !validLastReservesSource(source) || !data.isLastReservesArmed() || now < data.getLastReservesNextAvailableEpochMillis()) return;
            // Flooring the maximum at 1 keeps the ratio divisions below from dividing by zero.
            float maximum = Math.max(1.0F, player.m_21233_());
            float before = player.m_21223_();
            float after = Math.max(0.0F, before - event.getAmount());
            float threshold = (float) VitalityPassiveRules.lastResortHealthThreshold();
            boolean lethal = event.getAmount() >= before;
            // With a threshold of 0.3 and a maximum of 20, going from 8 to 5 health crosses it and
            // triggers with nothing prevented. A hit of 10 at 8 health is lethal: it is capped to
            // 7, and 3 is passed in as prevented.
            boolean crossedThreshold = (before / maximum) >= threshold && (after / maximum) < threshold;
            if (!lethal && !crossedThreshold) return;
            float prevented = 0.0F;
            if (lethal) {
                float maxAllowed = Math.max(0.0F, before - 1.0F);
                prevented = Math.max(0.0F, event.getAmount() - maxAllowed);
                event.setAmount(maxAllowed);
            }
            triggerLastResort(player, data, resort, prevented);
        });
    }

    /**
     * Only the END phase and server players are handled, so the tick work runs once per tick after
     * the player's own update.
     */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)
            LevelingService.INSTANCE.data(player).ifPresent(data -> tickPlayer(player, data));
    }

    private static void tickPlayer(ServerPlayer player, PlayerProgressData data) {
        // Last reserves re-arms only once the health ratio rises above 0.40; it is persisted and
        // synced because the flag lives in progress data.
        if (player.m_21233_() > 0.0F && player.m_21223_() / player.m_21233_() > 0.40F && !data.isLastReservesArmed()) {
            data.setLastReservesArmed(true);
            data.incrementRevision();
            LevelingService.INSTANCE.markDirty(player);
            LevelingService.INSTANCE.forceSync(player);
        }

        // Settling every tick catches consumed and expired absorption even when no heal or damage
        // event fires.
        reconcileAbsorption(player);

        // Revokes overflow absorption as soon as the passive stops being active, e.g. when it is
        // toggled off or its gates fail.
        if (activeLevel(player, data, "solslevelingsystem:vitality/vital_overflow") <= 0)
            removeGrants(player, GrantKind.VITAL_OVERFLOW);

        int configuredLastResort = activeLevel(player, data, "solslevelingsystem:vitality/last_reserves");
        long now = System.currentTimeMillis();
        int activeLastResort = LastResortSurgeTracker.INSTANCE.tick(player, now);

        // Tears down grants, surge and window if the passive is gone, or if a surge started at a
        // higher level than is now configured.
        if (configuredLastResort <= 0 || activeLastResort > configuredLastResort) {
            removeGrants(player, GrantKind.LAST_RESORT);
            LastResortSurgeTracker.INSTANCE.clear(player);
            UNDYING.remove(player.m_20148_());
        } else {
            UndyingWindow undying = UNDYING.get(player.m_20148_());
            if (undying != null) {
                // finishIfExpired yields a completion only once the window is over; its absorption
                // lasts the surge duration, and the rally heal is capped at
                // lastResortRallyMaxFraction of the maximum.
                UndyingWindow.Completion done = undying.finishIfExpired(now);
                if (done != null) {
                    UNDYING.remove(player.m_20148_());
                    if (done.absorptionAmount > 0.0)
                        addAbsorption(player, (float) done.absorptionAmount, now + done.surgeDurationSeconds * 1000L,
                                GrantKind.LAST_RESORT, configuredLastResort);
                    if (done.rallyHealAmount > 0.0 && player.m_6084_()) {
                        float maxRally = (float) (player.m_21233_() * VitalityPassiveRules.lastResortRallyMaxFraction());
                        player.m_5634_(Math.min(maxRally, (float) done.rallyHealAmount));
                    }
                }
            }
            // The tick-count modulo makes this run once every 20 ticks, so the per-second fraction
            // is applied at most once per 20 ticks, only below the threshold and after the hit
            // pause.
            if (player.m_6084_() && player.f_19797_ % 20 == 0 && player.m_21233_() > 0.0F
                    && player.m_21223_() / player.m_21233_() < VitalityPassiveRules.secondWindHealthThreshold()) {
                long lastHit = LAST_DAMAGE_MILLIS.getOrDefault(player.m_20148_(), 0L);
                if (now - lastHit >= VitalityPassiveRules.secondWindHitPauseMillis()) {
                    float heal = (float) (player.m_21233_() * VitalityPassiveRules
                            .lastResortSecondWindPerSecond(configuredLastResort));
                    if (heal > 0.0F) player.m_5634_(heal);
                }
            }
        }

        int level = activeLevel(player, data, "solslevelingsystem:vitality/enduring_breath");
        // The state is created here even when the passive is inactive, so lastAir stays current
        // before the player next goes underwater.
        BreathState state = BREATH.computeIfAbsent(player.m_20148_(), ignored -> new BreathState());
        int air = player.m_20146_();
        boolean submerged = player.m_204029_(FluidTags.f_13131_)
                && !player.m_21023_(MobEffects.f_19608_) && !player.m_7500_()
                && !player.m_5833_();
        // Resetting lastAir to the current air keeps a stale value from counting as a drop on the
        // first submerged tick.
        if (!submerged || level <= 0) {
            state.lastAir = air; state.accumulator = 0.0; state.airEmptySinceMillis = 0L; return;
        }
        // Each tick that air falls while still above zero adds bonus / (1 + bonus), and whole
        // units are refunded up to the m_6062_ limit. With a bonus of 0.5, each drop adds 1/3, so
        // one of every three drops is refunded. Net loss is then 1 / (1 + bonus) of the normal
        // rate.
        if (air < state.lastAir && air > 0) {
            double bonus = VitalityPassiveRules.breathCapacityBonus(level);
            state.accumulator += bonus / (1.0 + bonus);
            if (state.accumulator >= 1.0) {
                int gained = (int) Math.floor(state.accumulator);
                player.m_20301_(Math.min(player.m_6062_(), air + gained));
                state.accumulator -= gained;
                air = player.m_20146_();
            }
        }
        // Only the first tick at zero air sets the timestamp, so the 2-second cancel window in
        // damage() counts from when air ran out.
        if (air <= 0) {
            if (state.airEmptySinceMillis == 0L) state.airEmptySinceMillis = System.currentTimeMillis();
        } else state.airEmptySinceMillis = 0L;
        state.lastAir = air;
    }

    /**
     * Uses one timestamp for the cooldown, the window start and the surge timer, so all three stay
     * consistent.
     */
    private static void triggerLastResort(ServerPlayer player, PlayerProgressData data, int level, float initialPrevented) {
        long now = System.currentTimeMillis();
        double absorptionAmount = VitalityPassiveRules.lastResortAbsorptionAmount(level, player.m_21233_());
        int undyingTicks = VitalityPassiveRules.lastResortUndyingTicks(level);
        int durationSeconds = VitalityPassiveRules.lastResortDurationSeconds(level);
        double rally = VitalityPassiveRules.lastResortRallyFraction(level);

        // Disarming plus the cooldown blocks a second trigger until both tickPlayer re-arms above
        // 0.40 and the cooldown has passed; markDirty persists the change.
        data.setLastReservesArmed(false);
        data.setLastReservesNextAvailableEpochMillis(now + VitalityPassiveRules.lastResortCooldownSeconds(level) * 1000L);
        data.incrementRevision();
        LevelingService.INSTANCE.markDirty(player);

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.7F, 0.82F);
        if (player.m_9236_() instanceof ServerLevel serverLevel)
            serverLevel.m_8767_(ParticleTypes.f_123767_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 18, 0.45, 0.55, 0.45, 0.18);

        UndyingWindow undying = new UndyingWindow();
        undying.start(now, undyingTicks, rally, absorptionAmount, durationSeconds);
        // Damage already cut off by the triggering hit counts toward the window's prevented total.
        if (initialPrevented > 0.0F) undying.recordPrevented(initialPrevented);
        UNDYING.put(player.m_20148_(), undying);
        // Ticks are converted at 50 ms each, so 40 undying ticks and 10 seconds give a surge of
        // 12000 ms covering the window and the absorption that follows it.
        long totalSurgeMillis = (long) undyingTicks * 50L + (long) durationSeconds * 1000L;
        LastResortSurgeTracker.INSTANCE.start(player, level, totalSurgeMillis);
        LevelingNetwork.sendPassiveCue(player, "undying", level, undyingTicks);
        LevelingService.INSTANCE.forceSync(player);
    }

    /**
     * Any drop in absorption since the last observation is charged to grants in list order, oldest
     * first. Spent grants are then removed, and expired grants are subtracted from the live value.
     * For example, with lastObserved 6, grants [4, 2] and a current value of 5, the grants become
     * [3, 2]. Increases from other sources are never attributed to grants.
     */
    private static void reconcileAbsorption(ServerPlayer player) {
        AbsorptionLedger ledger = ledger(player);
        if (ledger == null) return;
        float current = player.m_6103_();
        if (current < ledger.lastObserved) {
            float consumed = ledger.lastObserved - current;
            for (TimedGrant grant : ledger.grants) {
                float fromGrant = Math.min(grant.remaining, consumed);
                grant.remaining -= fromGrant;
                consumed -= fromGrant;
                if (consumed <= 0.0F) break;
            }
        }
        long now = System.currentTimeMillis();
        Iterator<TimedGrant> iterator = ledger.grants.iterator();
        while (iterator.hasNext()) {
            TimedGrant grant = iterator.next();
            if (grant.remaining <= 0.0F) {
                iterator.remove();
                continue;
            }
            if (now >= grant.expiresAtMillis) {
                current = Math.max(0.0F, current - grant.remaining);
                iterator.remove();
            }
        }
        player.m_7911_(current);
        // Updating the baseline makes the next call charge only new consumption.
        ledger.lastObserved = current;
        if (ledger.grants.isEmpty()) {
            // The two-argument remove only drops the entry if it still maps to this ledger.
            ABSORPTION.remove(player.m_20148_(), ledger);
            player.getPersistentData().m_128473_(ABSORPTION_LEDGER_NBT);
        } else saveLedger(player, ledger);
    }

    /**
     * A new ledger's baseline is the value before adding, and reconciling first keeps an old
     * baseline from counting the addition wrongly.
     */
    private static void addAbsorption(ServerPlayer player, float amount, long expiresAt, GrantKind kind, int passiveLevel) {
        reconcileAbsorption(player);
        AbsorptionLedger ledger = ABSORPTION.computeIfAbsent(player.m_20148_(), ignored -> new AbsorptionLedger(player.m_6103_()));
        player.m_7911_(player.m_6103_() + amount);
        // At the grant limit, the amount merges into the newest grant of the same kind, keeping
        // the earlier expiry. If no grant of that kind exists, the addition is taken back so no
        // untracked absorption is left.
        if (ledger.grants.size() >= MAX_ABSORPTION_GRANTS) {
            TimedGrant merge = null;
            for (int index = ledger.grants.size() - 1; index >= 0; index--)
                if (ledger.grants.get(index).kind == kind) { merge = ledger.grants.get(index); break; }
            if (merge == null) player.m_7911_(Math.max(0.0F, player.m_6103_() - amount));
            else { merge.remaining += amount; merge.expiresAtMillis = Math.min(merge.expiresAtMillis, expiresAt); }
        } else ledger.grants.add(new TimedGrant(amount, expiresAt, kind, passiveLevel));
        ledger.lastObserved = player.m_6103_();
        saveLedger(player, ledger);
    }

    /**
     * Sum of the remaining amounts of one kind; this is 0 when there is no ledger.
     */
    private static float trackedAmount(ServerPlayer player, GrantKind kind) {
        AbsorptionLedger ledger = ledger(player); if (ledger == null) return 0.0F;
        float total = 0.0F; for (TimedGrant grant : ledger.grants) if (grant.kind == kind) total += grant.remaining;
        return total;
    }

    /**
     * Only the total held by the removed grants is subtracted, clamped at zero, so absorption from
     * other sources is kept.
     */
    private static void removeGrants(ServerPlayer player, GrantKind kind) {
        AbsorptionLedger ledger = ledger(player); if (ledger == null) return;
        float removed = 0.0F; Iterator<TimedGrant> iterator = ledger.grants.iterator();
        while (iterator.hasNext()) { TimedGrant grant = iterator.next(); if (grant.kind == kind) { removed += grant.remaining; iterator.remove(); } }
        if (removed > 0.0F) { player.m_7911_(Math.max(0.0F, player.m_6103_() - removed)); ledger.lastObserved = player.m_6103_(); }
        if (ledger.grants.isEmpty()) { ABSORPTION.remove(player.m_20148_(), ledger); player.getPersistentData().m_128473_(ABSORPTION_LEDGER_NBT); } else saveLedger(player, ledger);
    }

    /**
     * Returns the stored level only when passives are enabled, this passive is toggled on, its
     * level is positive, the player level meets the configured requirement, and the effective
     * "solslevelingsystem:hp" rank meets the rule; otherwise it returns 0.
     */
    private static int activeLevel(ServerPlayer player, PlayerProgressData data, String id) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !data.isAptitudePassiveEnabled(id)) return 0;
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0) return 0;
        if (data.playerLevel(LevelingCommonConfig.playerCap()) < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) return 0;
        return allocation.rank("solslevelingsystem:hp") >= VitalityPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    /**
     * Damage types f_268722_ and f_268493_ and fire sources always match; f_268515_ matches only
     * during a poison tick. Anything else is matched by substrings of the lower-cased m_19385_
     * string.
     */
    private static boolean isEnvironmentalAilment(ServerPlayer player, DamageSource source) {
        String id = source.m_19385_().toLowerCase(Locale.ROOT);
        if (source.m_276093_(DamageTypes.f_268722_) || source.m_276093_(DamageTypes.f_268493_) || DamageSourceCompat.fire(source)) return true;
        if (source.m_276093_(DamageTypes.f_268515_) && AilmentDamageContext.isPoisonTick(player)) return true;
        return id.contains("poison") || id.contains("wither") || id.contains("burn") || id.contains("fire") || id.contains("lava")
                || id.contains("freeze") || id.contains("frost") || id.contains("cold")
                || id.contains("bleed") || id.contains("hemorrhage");
    }

    /**
     * Rejects f_268724_ damage and ids containing "outofworld" or "void", or exactly "kill" or
     * "generickill", so these can neither trigger nor be capped.
     */
    private static boolean validLastReservesSource(DamageSource source) {
        String id = source.m_19385_().toLowerCase(Locale.ROOT);
        return !source.m_276093_(DamageTypes.f_268724_) && !id.contains("outofworld") && !id.contains("void")
                && !id.equals("kill") && !id.equals("generickill");
    }

    /**
     * Reconciling first drops expired grants; then only the absorption still tracked is removed
     * before the map entry and NBT go away. A null player is ignored.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        UUID playerId = player.m_20148_();
        LastResortSurgeTracker.INSTANCE.clear(player);
        BREATH.remove(playerId);
        UNDYING.remove(playerId);
        LAST_DAMAGE_MILLIS.remove(playerId);
        reconcileAbsorption(player);
        AbsorptionLedger ledger = ABSORPTION.remove(playerId);
        if (ledger != null) {
            float tracked = 0.0F;
            for (TimedGrant grant : ledger.grants) tracked += grant.remaining;
            player.m_7911_(Math.max(0.0F, player.m_6103_() - tracked));
        }
        player.getPersistentData().m_128473_(ABSORPTION_LEDGER_NBT);
    }

    /**
     * A live ledger wins; otherwise one is rebuilt from NBT. Entries with no remaining amount or
     * an unknown kind ordinal are skipped, and an empty result deletes the tag and returns null.
     */
    private static AbsorptionLedger ledger(ServerPlayer player) {
        AbsorptionLedger live = ABSORPTION.get(player.m_20148_()); if (live != null) return live;
        CompoundTag root = player.getPersistentData().m_128469_(ABSORPTION_LEDGER_NBT);
        // 9 is the list tag type, 10 the compound tag type
        if (!root.m_128425_("grants", 9)) return null;
        AbsorptionLedger loaded = new AbsorptionLedger(Math.max(0.0F, root.m_128457_("last_observed")));
        ListTag grants = root.m_128437_("grants", 10);
        for (int index = 0; index < Math.min(MAX_ABSORPTION_GRANTS, grants.size()); index++) {
            CompoundTag entry = grants.m_128728_(index); float remaining = Math.max(0.0F, entry.m_128457_("remaining"));
            long expires = Math.max(0L, entry.m_128454_("expires")); int ordinal = entry.m_128445_("kind");
            if (remaining <= 0.0F || ordinal < 0 || ordinal >= GrantKind.values().length) continue;
            loaded.grants.add(new TimedGrant(remaining, expires, GrantKind.values()[ordinal], Math.max(0, entry.m_128451_("level"))));
        }
        if (loaded.grants.isEmpty()) { player.getPersistentData().m_128473_(ABSORPTION_LEDGER_NBT); return null; }
        // putIfAbsent returns whichever ledger reached the map first, so concurrent loads share
        // one instance.
        AbsorptionLedger raced = ABSORPTION.putIfAbsent(player.m_20148_(), loaded); return raced == null ? loaded : raced;
    }
    /**
     * The whole tag is rewritten on each save, and spent grants are left out.
     */
    private static void saveLedger(ServerPlayer player, AbsorptionLedger ledger) {
        CompoundTag root = new CompoundTag(); root.m_128350_("last_observed", Math.max(0.0F, ledger.lastObserved));
        ListTag grants = new ListTag();
        for (TimedGrant grant : ledger.grants) {
            if (grant.remaining <= 0.0F) continue; CompoundTag entry = new CompoundTag();
            entry.m_128350_("remaining", grant.remaining); entry.m_128356_("expires", grant.expiresAtMillis);
            entry.m_128344_("kind", (byte) grant.kind.ordinal()); entry.m_128405_("level", grant.passiveLevel);
            grants.add(entry);
        }
        root.m_128365_("grants", grants); player.getPersistentData().m_128365_(ABSORPTION_LEDGER_NBT, root);
    }
    /**
     * Ordinals are saved as bytes, so reordering these constants changes the meaning of saved
     * grants.
     */
    private enum GrantKind { VITAL_OVERFLOW, LAST_RESORT }
    private static final class AbsorptionLedger {
        /**
         * Grants are kept in insertion order, which decides consumption order; lastObserved is the
         * absorption value seen at the last settle or grant.
         */
        final List<TimedGrant> grants = new ArrayList<>(); float lastObserved;
        AbsorptionLedger(float lastObserved) { this.lastObserved = lastObserved; }
    }
    /**
     * remaining only falls during settling and rises only through merges, and a merge can only
     * bring expiry earlier; passiveLevel is carried through saving and loading.
     */
    private static final class TimedGrant {
        float remaining; long expiresAtMillis; final GrantKind kind; final int passiveLevel;
        TimedGrant(float remaining, long expiresAtMillis, GrantKind kind, int passiveLevel) {
            this.remaining = remaining; this.expiresAtMillis = expiresAtMillis; this.kind = kind; this.passiveLevel = passiveLevel;
        }
    }
    /**
     * lastAir starts at 300 until the first tick updates it; the accumulator holds fractional
     * refunds, and airEmptySinceMillis of 0 means air is not empty.
     */
    private static final class BreathState { int lastAir = 300; double accumulator; long airEmptySinceMillis; }
}
