/*
 * Wraps the optional SolsRelicSystem critical-damage classes behind static reflection calls so
 * this mod can read a player's crit stats and read or write that mod's recent-crit map without a
 * compile-time dependency. initialize resolves every class, method, field and constructor once,
 * under a lock, and sets usable only if all of them are found. Each public method first calls
 * isActive, which needs usable plus both of the other mod's config toggles. Any reflective or
 * runtime failure goes to disable, which turns the bridge off for the rest of the run and logs a
 * warning; callers then get null, the fallback, or no effect.
 */
package com.pelnera.levelingsystem.forge1165.compat;

import com.pelnera.levelingsystem.SolsLevelingSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.fml.ModList;

/**
 * Reflection-only optional bridge for SolsRelicSystem's critical-damage system.
 * The dependency remains optional. Any reflective failure disables only this
 * optional capability instead of crashing the server.
 */
public final class SolsRelicCritBridge {
    /**
     * initialized becomes true as soon as the first resolution attempt starts, so lookup runs at
     * most once; usable is true only after every symbol resolved and before any later failure, and
     * once disable clears it nothing sets it back.
     */
    private static volatile boolean initialized;
    private static volatile boolean usable;

    /**
     * Static handles filled by initialize; every one is invoked with a null receiver, so the
     * target members must be static.
     */
    private static Method relicEnabled;
    private static Method critEnabled;
    private static Method totalCritRate;
    private static Method totalCritDamage;
    private static Method critMultiplier;
    /**
     * Static map field on the handler class; recentMap reads its current value on each call rather
     * than caching the map.
     */
    private static Field recentCrits;
    private static Field originalDamage;
    /**
     * Parameter order (double, double, double, float, float) must match the argument order in
     * publishFortunate.
     */
    private static Constructor<?> critInfoConstructor;

    private SolsRelicCritBridge() {}

    /** Resolves every integration symbol once. */
    public static void validateInstalledSurface() {
        // Calling this at startup runs the one-time lookup and emits any warning then, rather than
        // on the first isActive call.
        initialize();
    }

    /**
     * Both config toggles are queried on every call, so switching them in the other mod takes
     * effect without resolving again; a null or non-Boolean result counts as false.
     */
    public static boolean isActive() {
        initialize();
        if (!usable) return false;
        try {
            return Boolean.TRUE.equals(relicEnabled.invoke(null))
                    && Boolean.TRUE.equals(critEnabled.invoke(null));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception);
            return false;
        }
    }

    /**
     * Returns null when inactive, when player is null, or when any value is unusable; the
     * multiplier is computed by the other mod from the total crit damage, not here.
     */
    public static CritStats stats(PlayerEntity player) {
        if (!isActive() || player == null) return null;
        try {
            // A result that is not a Number throws ClassCastException, which is caught below and
            // disables the whole bridge.
            double rate = ((Number) totalCritRate.invoke(null, player)).doubleValue();
            double damage = ((Number) totalCritDamage.invoke(null, player)).doubleValue();
            double multiplier = ((Number) critMultiplier.invoke(null, damage)).doubleValue();
            // Non-finite values or a multiplier below 1.0 only reject this one lookup; unlike an
            // exception, they do not disable the bridge.
            if (!Double.isFinite(rate) || !Double.isFinite(damage)
                    || !Double.isFinite(multiplier) || multiplier < 1.0D) {
                return null;
            }
            return new CritStats(rate, damage, multiplier);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception);
            return null;
        }
    }

    /** Removes any pending crit record for the player. */
    public static void clearRecent(PlayerEntity player) {
        if (!isActive() || player == null) return;
        try {
            // The map is keyed by the UUID that func_110124_au returns; removing a missing key has
            // no effect.
            recentMap().remove(player.func_110124_au());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception);
        }
    }

    /** Removes the player's pending crit record and returns its original damage, or the fallback. */
    public static float consumeUnexpectedOriginal(PlayerEntity player, float fallback) {
        if (!isActive() || player == null) return fallback;
        try {
            Object info = recentMap().remove(player.func_110124_au());
            if (info == null) return fallback;
            float value = ((Number) originalDamage.get(info)).floatValue();
            // Negative or non-finite stored damage is replaced: an originalDamage of -1.0 returns
            // fallback, while 0.0 is kept.
            return Float.isFinite(value) && value >= 0.0F ? value : fallback;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception);
            return fallback;
        }
    }

    /** Publishes a crit record into SolsRelicSystem's recent-crit map. */
    public static void publishFortunate(PlayerEntity player, CritStats stats,
                                        double multiplier, float original, float result) {
        // stats is checked before isActive, so a null stats skips the config calls entirely.
        if (stats == null || !isActive() || player == null) return;
        try {
            // The multiplier argument, not stats.multiplier, fills the first constructor slot; the
            // values are boxed for newInstance and unboxed to match the resolved signature.
            Object info = critInfoConstructor.newInstance(
                multiplier, stats.critRate,
                stats.critDamage, original, result);
            // put replaces any earlier pending record for the same player.
            recentMap().put(player.func_110124_au(), info);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, Object> recentMap() throws IllegalAccessException {
        return (Map<UUID, Object>) recentCrits.get(null);
    }

    /**
     * Double-checked locking on the volatile flag, so concurrent first callers resolve the symbols
     * only once.
     */
    private static void initialize() {
        if (initialized) return;
        synchronized (SolsRelicCritBridge.class) {
            if (initialized) return;
            // Set before the mod check and the lookups, so an absent mod or a failed lookup is
            // never retried.
            initialized = true;
            // When the mod is absent, usable stays false and nothing is logged.
            if (!ModList.get().isLoaded("solsrelicsystem")) return;

            try {
                Class<?> config = Class.forName("com.solsrelic.config.RelicConfig");
                Class<?> system = Class.forName("com.solsrelic.core.CritSystem");
                Class<?> handler = Class.forName("com.solsrelic.handler.CritDamageHandler");
                Class<?> info = Class.forName("com.solsrelic.handler.CritDamageHandler$CritInfo");
                relicEnabled = config.getMethod("isRelicSystemEnabled");
                critEnabled = config.getMethod("isCritSystemEnabled");
                totalCritRate = system.getMethod("getTotalCritRate", PlayerEntity.class);
                totalCritDamage = system.getMethod("getTotalCritDamage", PlayerEntity.class);
                critMultiplier = system.getMethod("getCritMultiplier", double.class);
                recentCrits = handler.getField("recentCrits");
                originalDamage = info.getField("originalDamage");
                critInfoConstructor = info.getConstructor(double.class, double.class,
                    double.class, float.class, float.class);
                // Reached only after all twelve lookups succeed; any missing class or member goes
                // to the catch and logs one warning.
                usable = true;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                disable(exception);
            }
        }
    }

    /**
     * Leaves initialized untouched, so the bridge stays off until restart; each failure that
     * reaches here logs again.
     */
    private static void disable(Throwable exception) {
        usable = false;
        SolsLevelingSystem.LOGGER.warn(
            "Disabled optional SolsRelicSystem Fateful Strike bridge: {}",
            exception.toString());
    }

    /**
     * Built only by stats() after the finiteness and multiplier checks, through its private
     * constructor.
     */
    public static final class CritStats {
        public final double critRate;
        public final double critDamage;
        public final double multiplier;

        private CritStats(double critRate, double critDamage, double multiplier) {
            this.critRate = critRate;
            this.critDamage = critDamage;
            this.multiplier = multiplier;
        }
    }
}
