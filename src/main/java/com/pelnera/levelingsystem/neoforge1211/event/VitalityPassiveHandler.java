/*
 * Applies the vitality passives on the server: it scales healing and turns overheal into temporary
 * absorption, cuts or clamps incoming damage, and triggers the last-resort undying window. Each
 * player tick re-arms last reserves, expires absorption grants, ends undying windows, runs second
 * wind and stretches air underwater. Per-player state lives in static concurrent maps keyed by
 * UUID. Absorption granted here is tracked in a ledger that is cached in memory, mirrored into the
 * player's persistent NBT and backed by a MAX_ABSORPTION modifier. The ledger is always reconciled
 * against the player's real absorption before grants are added or measured.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.CapstoneMeters;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.passive.LastResortSurgeTracker;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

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
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class VitalityPassiveHandler {
    /**
     * Id of the transient MAX_ABSORPTION modifier whose amount follows the ledger total. The
     * vanilla absorption setter clamps to that attribute, so granted absorption needs this
     * headroom.
     */
    private static final ResourceLocation BARRIER_CAPACITY = ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "vitality_barrier_capacity");
    /**
     * Key in the player's persistent data where the ledger is saved; it is removed whenever the
     * ledger empties.
     */
    private static final String ABSORPTION_LEDGER_NBT = "solslevelingsystem_passive_absorption";
    /**
     * Limit on ledger entries; a full ledger merges a new grant into the newest one of the same
     * kind, and loading ignores entries past this count.
     */
    private static final int MAX_ABSORPTION_GRANTS = 32;
    /**
     * Per-player air bookkeeping for enduring breath, rebuilt on demand by tickPlayer.
     */
    private static final Map<UUID, BreathState> BREATH = new ConcurrentHashMap<>();
    /**
     * Live ledgers; the NBT copy is only read when no entry exists here.
     */
    private static final Map<UUID, AbsorptionLedger> ABSORPTION = new ConcurrentHashMap<>();
    /**
     * Active undying windows opened by triggerLastResort and closed by tickPlayer.
     */
    private static final Map<UUID, CapstoneMeters.UndyingWindow> UNDYING = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of the last damage that got past the drowning check; second wind waits on
     * it.
     */
    private static final Map<UUID, Long> LAST_DAMAGE_MILLIS = new ConcurrentHashMap<>();

    private VitalityPassiveHandler() {
    }

    /**
     * Runs at low priority and rewrites the heal amount. Example: a heal of 4 with a recuperation
     * bonus of 0.25 becomes 5. With 3 health missing the event heals 3, and the other 2 feed vital
     * overflow.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void heal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            int restoration = activeLevel(player, data, "solslevelingsystem:vitality/recuperation");
            double amount = event.getAmount();
            if (restoration > 0) {
                amount *= 1.0 + VitalityPassiveRules.recuperationBonus(restoration);
            }
            double missing = Math.max(0.0, player.getMaxHealth() - player.getHealth());
            // Clamping to Float.MAX_VALUE stops the float cast of a huge double from turning into
            // infinity.
            event.setAmount((float) Math.min(missing, Math.min(Float.MAX_VALUE, amount)));

            int overflow = activeLevel(player, data, "solslevelingsystem:vitality/vital_overflow");
            // Compares the scaled amount, not the clamped event amount, so only the real excess
            // converts.
            if (overflow <= 0 || amount <= missing) {
                return;
            }
            // Reconciling first drops absorption the player has already spent from the tracked
            // total, so the cap check sees current figures.
            reconcileAbsorption(player);
            double converted = (amount - missing) * VitalityPassiveRules.overflowConversion(overflow);
            double cap = player.getMaxHealth() * VitalityPassiveRules.overflowAbsorptionCap(overflow);
            double current = trackedAmount(player, GrantKind.VITAL_OVERFLOW);
            // Grant fills only the room under the cap. Example: max health 20 and a cap fraction
            // of 0.5 give a cap of 10; with 7 tracked and 5 converted, the grant is 3.
            float grant = (float) Math.min(Math.max(0.0, cap - current), converted);
            if (grant > 0.0F) {
                addAbsorption(player, grant, System.currentTimeMillis()
                        + VitalityPassiveRules.overflowDurationSeconds() * 1000L, GrantKind.VITAL_OVERFLOW, overflow);
            }
        });
    }

    /**
     * Reworks damage in order: drowning immunity, ailment reduction, surge reduction, the undying
     * clamp, then the last-reserves trigger. Each step sees the damage left by the one before.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getNewDamage() <= 0.0F) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            int breath = activeLevel(player, data, "solslevelingsystem:vitality/enduring_breath");
            BreathState breathState = BREATH.get(player.getUUID());
            // At max enduring breath, drowning deals no damage for the first two seconds without air.
            if (event.getSource().is(DamageTypes.DROWN)
                    && breath >= VitalityPassiveRules.maxLevel("solslevelingsystem:vitality/enduring_breath")
                    && breathState != null && breathState.airEmptySinceMillis > 0L
                    && System.currentTimeMillis() - breathState.airEmptySinceMillis < 2000L) {
                event.setNewDamage(0.0F);
                return;
            }
            // Adaptive physique scales only damage that isEnvironmentalAilment accepts.
            int armor = activeLevel(player, data, "solslevelingsystem:vitality/adaptive_physique");
            if (armor > 0 && isEnvironmentalAilment(player, event.getSource())) {
                event.setNewDamage((float) (event.getNewDamage() * (1.0 - VitalityPassiveRules.adaptiveReduction(armor))));
            }
            long now = System.currentTimeMillis();
            // Recorded after the drowning early return, so hits zeroed by drowning immunity do not
            // restart the second-wind pause.
            LAST_DAMAGE_MILLIS.put(player.getUUID(), now);
            int surgeLevel = LastResortSurgeTracker.INSTANCE.activeLevel(player.getUUID(), now);
            if (surgeLevel > 0) {
                double reduction = VitalityPassiveRules.lastResortDamageReduction(surgeLevel);
                if (reduction > 0.0) {
                    event.setNewDamage((float) (event.getNewDamage() * (1.0 - reduction)));
                }
            }
            CapstoneMeters.UndyingWindow undying = UNDYING.get(player.getUUID());
            // While undying, damage is capped at health minus one. Example: health 6 and a hit of
            // 10 become 5, 5 is recorded as prevented and health ends at 1. The return also keeps
            // last reserves from firing inside the window.
            if (undying != null && undying.isUndying(now) && validLastReservesSource(event.getSource())) {
                float before = player.getHealth();
                float minimum = Math.max(0.0F, before - 1.0F);
                if (event.getNewDamage() > minimum) {
                    undying.recordPrevented(event.getNewDamage() - minimum);
                    event.setNewDamage(minimum);
                }
                return;
            }

            // Last reserves needs an active level, a valid source, the armed flag and an elapsed
            // cooldown.
            int configured = activeLevel(player, data, "solslevelingsystem:vitality/last_reserves");
            if (configured <= 0 || !validLastReservesSource(event.getSource()) || !data.isLastReservesArmed()
                    || now < data.getLastReservesNextAvailableEpochMillis()) {
                return;
            }
            // Floors max health at 1 so the ratios below never divide by zero.
            float max = Math.max(1.0F, player.getMaxHealth());
            float beforeHealth = player.getHealth();
            float afterHealth = Math.max(0.0F, beforeHealth - event.getNewDamage());
            float threshold = (float) VitalityPassiveRules.lastResortHealthThreshold();
            boolean fatal = event.getNewDamage() >= beforeHealth;
            // Fires when health falls across the threshold. Example with threshold 0.3 and max 20:
            // health 8 (0.4) hit for 3 drops to 5 (0.25), which is a crossing. It is not fatal, so
            // nothing is prevented.
            boolean crossing = beforeHealth / max >= threshold && afterHealth / max < threshold;
            if (!fatal && !crossing) {
                return;
            }
            float prevented = 0.0F;
            // A fatal hit is clamped to leave one health, and the cut-off part is passed on as
            // prevented damage.
            if (fatal) {
                float minimum = Math.max(0.0F, beforeHealth - 1.0F);
                prevented = Math.max(0.0F, event.getNewDamage() - minimum);
                event.setNewDamage(minimum);
            }
            triggerLastResort(player, data, configured, prevented);
        });
    }

    /**
     * Runs after the player's tick each tick and skips players without progress data.
     */
    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> tickPlayer(player, data));
    }

    private static void tickPlayer(ServerPlayer player, PlayerProgressData data) {
        // Re-arms last reserves once health is above 40% of max. This fixed fraction is separate
        // from the rules' trigger threshold, and the forced sync pushes the flag to the client.
        if (player.getMaxHealth() > 0.0F && player.getHealth() / player.getMaxHealth() > 0.40F && !data.isLastReservesArmed()) {
            data.setLastReservesArmed(true);
            data.incrementRevision();
            LevelingService.INSTANCE.markDirty(player);
            LevelingService.INSTANCE.forceSync(player);
        }
        // A reconcile every tick is what expires grants on time and keeps lastObserved close to
        // the real absorption.
        reconcileAbsorption(player);
        // Losing vital overflow strips whatever absorption it granted.
        if (activeLevel(player, data, "solslevelingsystem:vitality/vital_overflow") <= 0) {
            removeGrants(player, GrantKind.VITAL_OVERFLOW);
        }
        int configuredSurge = activeLevel(player, data, "solslevelingsystem:vitality/last_reserves");
        long now = System.currentTimeMillis();
        int surgeLevel = LastResortSurgeTracker.INSTANCE.tick(player, now);
        // If last reserves is inactive, or the running surge is stronger than the current level
        // (for example after the level was lowered), surge absorption, the tracker and any undying
        // window are all dropped.
        if (configuredSurge <= 0 || surgeLevel > configuredSurge) {
            removeGrants(player, GrantKind.LAST_RESORT);
            LastResortSurgeTracker.INSTANCE.clear(player);
            UNDYING.remove(player.getUUID());
        } else {
            CapstoneMeters.UndyingWindow undying = UNDYING.get(player.getUUID());
            if (undying != null) {
                // finishIfExpired hands back a completion only once the window is over. Its
                // absorption becomes a timed last-resort grant, and its rally heal is capped at a
                // fraction of max health.
                CapstoneMeters.UndyingWindow.Completion completion = undying.finishIfExpired(now);
                if (completion != null) {
                    UNDYING.remove(player.getUUID());
                    if (completion.absorptionAmount > 0.0) {
                        addAbsorption(player, (float) completion.absorptionAmount,
                                now + completion.surgeDurationSeconds * 1000L, GrantKind.LAST_RESORT, configuredSurge);
                    }
                    if (completion.rallyHealAmount > 0.0 && player.isAlive()) {
                        float rally = (float) (player.getMaxHealth() * VitalityPassiveRules.lastResortRallyMaxFraction());
                        player.heal(Math.min(rally, (float) completion.rallyHealAmount));
                    }
                }
            }
            // Second wind checks once per 20 ticks, below its health threshold, and only after the
            // hit pause has passed. Example: max 20 with a per-second fraction of 0.02 heals 0.4
            // each time. It sits in this branch, so it needs last reserves to be active.
            if (player.isAlive() && player.tickCount % 20 == 0 && player.getMaxHealth() > 0.0F
                    && player.getHealth() / player.getMaxHealth() < VitalityPassiveRules.secondWindHealthThreshold()) {
                long lastDamage = LAST_DAMAGE_MILLIS.getOrDefault(player.getUUID(), 0L);
                if (now - lastDamage >= VitalityPassiveRules.secondWindHitPauseMillis()) {
                    float heal = (float) (player.getMaxHealth() * VitalityPassiveRules.lastResortSecondWindPerSecond(configuredSurge));
                    if (heal > 0.0F) {
                        player.heal(heal);
                    }
                }
            }
        }

        // Enduring breath bookkeeping runs after the last-reserves logic.
        int level = activeLevel(player, data, "solslevelingsystem:vitality/enduring_breath");
        BreathState state = BREATH.computeIfAbsent(player.getUUID(), ignored -> new BreathState());
        int air = player.getAirSupply();
        boolean submerged = player.isEyeInFluid(FluidTags.WATER)
                && !player.hasEffect(MobEffects.WATER_BREATHING)
                && !player.isCreative()
                && !player.isSpectator();
        // Out of water, or without the passive, the state is reset so the next dive starts fresh.
        if (!submerged || level <= 0) {
            state.lastAir = air;
            state.accumulator = 0.0;
            state.airEmptySinceMillis = 0L;
            return;
        }
        // Each drop in air adds bonus/(1+bonus) to the accumulator, and whole points are handed
        // back. Net loss per drop is 1/(1+bonus), so air lasts (1+bonus) times longer. Example:
        // bonus 0.5 adds 1/3, so every third drop gives back 1 air.
        if (air < state.lastAir && air > 0) {
            double bonus = VitalityPassiveRules.breathCapacityBonus(level);
            state.accumulator += bonus / (1.0 + bonus);
            if (state.accumulator >= 1.0) {
                int restore = (int) Math.floor(state.accumulator);
                player.setAirSupply(Math.min(player.getMaxAirSupply(), air + restore));
                state.accumulator -= restore;
                air = player.getAirSupply();
            }
        }
        // Keeps the time air first reached zero, which starts the two-second drowning immunity in
        // damage().
        if (air <= 0) {
            if (state.airEmptySinceMillis == 0L) {
                state.airEmptySinceMillis = System.currentTimeMillis();
            }
        } else {
            state.airEmptySinceMillis = 0L;
        }
        state.lastAir = air;
    }

    /**
     * Disarms last reserves, starts its cooldown, plays totem effects, opens the undying window
     * and starts the surge tracker. The surge span covers the undying ticks at 50 ms each plus the
     * surge seconds. Example: 40 ticks and 5 seconds give 7000 ms.
     */
    private static void triggerLastResort(ServerPlayer player, PlayerProgressData data, int level, float initiallyPrevented) {
        long now = System.currentTimeMillis();
        double absorption = VitalityPassiveRules.lastResortAbsorptionAmount(level, player.getMaxHealth());
        int undyingTicks = VitalityPassiveRules.lastResortUndyingTicks(level);
        int surgeSeconds = VitalityPassiveRules.lastResortDurationSeconds(level);
        double rally = VitalityPassiveRules.lastResortRallyFraction(level);
        // Stays disarmed until tickPlayer sees health above 40% again, so it cannot fire twice in
        // one low-health stretch.
        data.setLastReservesArmed(false);
        data.setLastReservesNextAvailableEpochMillis(now + VitalityPassiveRules.lastResortCooldownSeconds(level) * 1000L);
        data.incrementRevision();
        LevelingService.INSTANCE.markDirty(player);

        player.level().playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.70F, 0.82F);
        if (player.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0, player.getZ(),
                    18, 0.45, 0.55, 0.45, 0.18);
        }

        CapstoneMeters.UndyingWindow undying = new CapstoneMeters.UndyingWindow();
        undying.start(now, undyingTicks, rally, absorption, surgeSeconds);
        // Damage cut from the fatal hit counts toward the window's prevented total, which its
        // completion later draws on.
        if (initiallyPrevented > 0.0F) {
            undying.recordPrevented(initiallyPrevented);
        }
        UNDYING.put(player.getUUID(), undying);
        long surgeMillis = undyingTicks * 50L + surgeSeconds * 1000L;
        LastResortSurgeTracker.INSTANCE.start(player, level, surgeMillis);
        LevelingNetwork.sendPassiveCue(player, "undying", level, undyingTicks);
        LevelingService.INSTANCE.forceSync(player);
    }

    /**
     * Matches the ledger to the player's real absorption. A drop since lastObserved is charged to
     * grants oldest first. Example: lastObserved 8, now 5, grants [2, 4] become [0, 3]. Spent
     * grants are then removed, and expired ones take their remaining amount off absorption.
     */
    private static void reconcileAbsorption(ServerPlayer player) {
        AbsorptionLedger ledger = ledger(player);
        if (ledger == null) {
            return;
        }
        float current = player.getAbsorptionAmount();
        // Rises from other sources are not credited to any grant.
        if (current < ledger.lastObserved) {
            float consumed = ledger.lastObserved - current;
            for (TimedGrant grant : ledger.grants) {
                float use = Math.min(grant.remaining, consumed);
                grant.remaining -= use;
                consumed -= use;
                if (consumed <= 0.0F) {
                    break;
                }
            }
        }
        long now = System.currentTimeMillis();
        Iterator<TimedGrant> iterator = ledger.grants.iterator();
        while (iterator.hasNext()) {
            TimedGrant grant = iterator.next();
            if (grant.remaining <= 0.0F) {
                iterator.remove();
            } else if (now >= grant.expiresAtMillis) {
                current = Math.max(0.0F, current - grant.remaining);
                iterator.remove();
            }
        }
        // Shrink the barrier capacity to the remaining grants before writing the new absorption amount.
        updateBarrierCapacity(player, ledger, 0.0F);
        player.setAbsorptionAmount(current);
        // Read back after the setter, which may have clamped the value.
        ledger.lastObserved = player.getAbsorptionAmount();
        if (ledger.grants.isEmpty()) {
            ABSORPTION.remove(player.getUUID(), ledger);
            player.getPersistentData().remove(ABSORPTION_LEDGER_NBT);
        } else {
            saveLedger(player, ledger);
        }
    }

    /**
     * Reconciles first, then raises capacity by the pending amount before setting absorption so
     * the setter does not clamp it. The gain actually applied is measured and recorded. A new
     * ledger takes the player's current absorption as its starting lastObserved.
     */
    private static void addAbsorption(ServerPlayer player, float amount, long expiresAtMillis, GrantKind kind, int passiveLevel) {
        reconcileAbsorption(player);
        AbsorptionLedger ledger = ABSORPTION.computeIfAbsent(
                player.getUUID(),
                ignored -> new AbsorptionLedger(player.getAbsorptionAmount()));
        float before = player.getAbsorptionAmount();
        updateBarrierCapacity(player, ledger, amount);
        player.setAbsorptionAmount(before + amount);
        // The real gain after clamping is what gets recorded, never the amount requested.
        amount = Math.max(0.0F, player.getAbsorptionAmount() - before);
        // When full, the new amount joins the newest grant of the same kind; with none, it is
        // taken back so untracked absorption never lingers.
        if (ledger.grants.size() >= MAX_ABSORPTION_GRANTS) {
            TimedGrant merge = null;
            for (int index = ledger.grants.size() - 1; index >= 0; index--) {
                if (ledger.grants.get(index).kind == kind) {
                    merge = ledger.grants.get(index);
                    break;
                }
            }
            if (merge == null) {
                // Ledger is full and has no grant of this kind to merge into,
                // so take back the absorption that could not be recorded.
                player.setAbsorptionAmount(Math.max(0.0F, player.getAbsorptionAmount() - amount));
            } else {
                merge.remaining += amount;
                // The merged grant keeps the earlier of the two expiries.
                merge.expiresAtMillis = Math.min(merge.expiresAtMillis, expiresAtMillis);
            }
        } else {
            ledger.grants.add(new TimedGrant(amount, expiresAtMillis, kind, passiveLevel));
        }
        // Capacity is set again from the recorded grants, dropping any headroom that went unused.
        updateBarrierCapacity(player, ledger, 0.0F);
        ledger.lastObserved = player.getAbsorptionAmount();
        saveLedger(player, ledger);
    }

    /**
     * Sums remaining absorption of one kind; returns zero when there is no ledger.
     */
    private static float trackedAmount(ServerPlayer player, GrantKind kind) {
        AbsorptionLedger ledger = ledger(player);
        if (ledger == null) {
            return 0.0F;
        }
        float total = 0.0F;
        for (TimedGrant grant : ledger.grants) {
            if (grant.kind == kind) {
                total += grant.remaining;
            }
        }
        return total;
    }

    /**
     * Removes every grant of one kind and takes their total off the player's absorption, then
     * saves the ledger or deletes it if empty.
     */
    private static void removeGrants(ServerPlayer player, GrantKind kind) {
        AbsorptionLedger ledger = ledger(player);
        if (ledger == null) {
            return;
        }
        float removed = 0.0F;
        Iterator<TimedGrant> iterator = ledger.grants.iterator();
        while (iterator.hasNext()) {
            TimedGrant grant = iterator.next();
            if (grant.kind == kind) {
                removed += grant.remaining;
                iterator.remove();
            }
        }
        if (removed > 0.0F) {
            player.setAbsorptionAmount(Math.max(0.0F, player.getAbsorptionAmount() - removed));
            updateBarrierCapacity(player, ledger, 0.0F);
            ledger.lastObserved = player.getAbsorptionAmount();
        }
        if (ledger.grants.isEmpty()) {
            ABSORPTION.remove(player.getUUID(), ledger);
            player.getPersistentData().remove(ABSORPTION_LEDGER_NBT);
        } else {
            saveLedger(player, ledger);
        }
    }

    /**
     * Returns the passive's level, or 0 unless all of these hold: passives are enabled, this one
     * is toggled on, its level is positive, the player level meets the config requirement, and the
     * effective hp aptitude rank meets the rule for that level.
     */
    private static int activeLevel(ServerPlayer player, PlayerProgressData data, String passiveId) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !data.isAptitudePassiveEnabled(passiveId)) {
            return 0;
        }
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(),
                data.getEarnedEntitlement());
        int level = data.getAptitudePassiveLevel(passiveId);
        if (level <= 0 || data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(passiveId, level)) {
            return 0;
        }
        return allocation.rank("solslevelingsystem:hp") >= VitalityPassiveRules.requiredAptitudeRank(passiveId, level)
                ? level : 0;
    }

    /**
     * Typed checks for drowning, wither and fire come first. Magic counts only on a poison tick.
     * Any other source matches by a substring of its lower-cased message id.
     */
    private static boolean isEnvironmentalAilment(ServerPlayer player, DamageSource source) {
        String id = source.getMsgId().toLowerCase(Locale.ROOT);
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.WITHER) || DamageSourceCompat.fire(source)) {
            return true;
        }
        if (source.is(DamageTypes.MAGIC) && AilmentDamageContext.isPoisonTick(player)) {
            return true;
        }
        return id.contains("poison") || id.contains("wither") || id.contains("burn")
                || id.contains("fire") || id.contains("lava") || id.contains("freeze")
                || id.contains("frost") || id.contains("cold") || id.contains("bleed")
                || id.contains("hemorrhage");
    }

    /**
     * Void, out-of-world and kill-command sources never reach last reserves or the undying clamp.
     */
    private static boolean validLastReservesSource(DamageSource source) {
        String id = source.getMsgId().toLowerCase(Locale.ROOT);
        return !source.is(DamageTypes.FELL_OUT_OF_WORLD) && !id.contains("outofworld")
                && !id.contains("void") && !id.equals("kill") && !id.equals("generickill");
    }

    /**
     * Drops all state for a player and is a no-op for null. The reconcile runs before the ledger
     * is removed, so only absorption still owed to grants is taken away before the modifier and
     * NBT are removed.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        LastResortSurgeTracker.INSTANCE.clear(player);
        UNDYING.remove(id);
        LAST_DAMAGE_MILLIS.remove(id);
        BREATH.remove(id);
        reconcileAbsorption(player);
        AbsorptionLedger ledger = ABSORPTION.remove(id);
        if (ledger != null) {
            float tracked = 0.0F;
            for (TimedGrant grant : ledger.grants) {
                tracked += grant.remaining;
            }
            player.setAbsorptionAmount(Math.max(0.0F, player.getAbsorptionAmount() - tracked));
        }
        player.getAttribute(Attributes.MAX_ABSORPTION).removeModifier(BARRIER_CAPACITY);
        player.getPersistentData().remove(ABSORPTION_LEDGER_NBT);
    }

    /**
     * Capacity equals the pending addition plus all remaining grant amounts. The modifier is
     * removed at zero, and otherwise rewritten only when its amount differs.
     */
    private static void updateBarrierCapacity(ServerPlayer player, AbsorptionLedger ledger, float pendingAddition) {
        double desired = pendingAddition;
        for (TimedGrant grant : ledger.grants) {
            desired += grant.remaining;
        }
        AttributeInstance instance = player.getAttribute(Attributes.MAX_ABSORPTION);
        AttributeModifier existing = instance.getModifier(BARRIER_CAPACITY);
        if (desired <= 0.0) {
            if (existing != null) {
                instance.removeModifier(BARRIER_CAPACITY);
            }
            return;
        }
        if (existing == null || existing.amount() != desired) {
            instance.addOrUpdateTransientModifier(new AttributeModifier(
                    BARRIER_CAPACITY,
                    desired,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Returns the cached ledger, or rebuilds one from NBT, dropping entries with no amount or an
     * unknown kind. It returns null when nothing valid is left and deletes the stale tag in that
     * case.
     */
    private static AbsorptionLedger ledger(ServerPlayer player) {
        AbsorptionLedger live = ABSORPTION.get(player.getUUID());
        if (live != null) {
            return live;
        }
        CompoundTag root = player.getPersistentData().getCompound(ABSORPTION_LEDGER_NBT);
        if (!root.contains("grants", Tag.TAG_LIST)) {
            return null;
        }
        AbsorptionLedger restored = new AbsorptionLedger(Math.max(0.0F, root.getFloat("last_observed")));
        ListTag stored = root.getList("grants", Tag.TAG_COMPOUND);
        for (int index = 0; index < Math.min(MAX_ABSORPTION_GRANTS, stored.size()); index++) {
            CompoundTag value = stored.getCompound(index);
            float remaining = Math.max(0.0F, value.getFloat("remaining"));
            long expires = Math.max(0L, value.getLong("expires"));
            // Kind is stored as the enum ordinal, so an out-of-range byte is skipped rather than
            // indexed.
            int kind = value.getByte("kind");
            if (remaining <= 0.0F || kind < 0 || kind >= GrantKind.values().length) {
                continue;
            }
            restored.grants.add(new TimedGrant(remaining, expires, GrantKind.values()[kind],
                    Math.max(0, value.getInt("level"))));
        }
        if (restored.grants.isEmpty()) {
            player.getPersistentData().remove(ABSORPTION_LEDGER_NBT);
            return null;
        }
        // Another caller may have registered a ledger meanwhile; keep theirs.
        AbsorptionLedger raced = ABSORPTION.putIfAbsent(player.getUUID(), restored);
        return raced != null ? raced : restored;
    }

    /**
     * Overwrites the whole saved tag, leaving out grants that are already spent.
     */
    private static void saveLedger(ServerPlayer player, AbsorptionLedger ledger) {
        CompoundTag root = new CompoundTag();
        root.putFloat("last_observed", Math.max(0.0F, ledger.lastObserved));
        ListTag stored = new ListTag();
        for (TimedGrant grant : ledger.grants) {
            if (grant.remaining <= 0.0F) {
                continue;
            }
            CompoundTag value = new CompoundTag();
            value.putFloat("remaining", grant.remaining);
            value.putLong("expires", grant.expiresAtMillis);
            value.putByte("kind", (byte) grant.kind.ordinal());
            value.putInt("level", grant.passiveLevel);
            stored.add(value);
        }
        root.put("grants", stored);
        player.getPersistentData().put(ABSORPTION_LEDGER_NBT, root);
    }

    /**
     * Air seen on the previous tick, the fractional air owed back, and when air ran out (0 when it
     * has not).
     */
    private static final class BreathState {
        int lastAir = 300;
        double accumulator;
        long airEmptySinceMillis;
    }

    /**
     * Saved by ordinal, so reordering these values changes what stored grants load as.
     */
    private enum GrantKind {
        VITAL_OVERFLOW,
        LAST_RESORT
    }

    /**
     * Grants are kept in insertion order, which sets the order absorption is charged in;
     * lastObserved is the absorption seen after the last write.
     */
    private static final class AbsorptionLedger {
        final List<TimedGrant> grants = new ArrayList<>();
        float lastObserved;

        AbsorptionLedger(float lastObserved) {
            this.lastObserved = lastObserved;
        }
    }

    /**
     * One timed slice of absorption: its unspent amount, wall-clock expiry, source passive kind
     * and the level it was granted at.
     */
    private static final class TimedGrant {
        float remaining;
        long expiresAtMillis;
        final GrantKind kind;
        final int passiveLevel;

        TimedGrant(float remaining, long expiresAtMillis, GrantKind kind, int passiveLevel) {
            this.remaining = remaining;
            this.expiresAtMillis = expiresAtMillis;
            this.kind = kind;
            this.passiveLevel = passiveLevel;
        }
    }
}
