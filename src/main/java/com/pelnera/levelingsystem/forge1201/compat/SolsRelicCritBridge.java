/*
 * Wraps an optional relic mod's critical-hit system through reflection, so this mod can read crit
 * figures and read or write that mod's per-player recent-crit map without linking to it at compile
 * time. The first call to any public method runs initialize(), which resolves every handle once
 * under a lock and sets usable. Later calls go through isActive(), which also asks the relic
 * config whether its two toggles are on. Any reflective failure calls disable(), which turns the
 * bridge off for the rest of the run, and callers then get null, their fallback value or no
 * action.
 */
package com.pelnera.levelingsystem.forge1201.compat;

import com.pelnera.levelingsystem.SolsLevelingSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Optional SolsRelicSystem Fateful Strike bridge. All references to the soft
 * dependency stay inside Strings and Reflection, so nothing binds to it when
 * the relic system is absent.
 */
public final class SolsRelicCritBridge {
    /**
     * Set true before resolution is attempted, so a failed or skipped lookup is never retried;
     * volatile lets the unlocked check in initialize() see it.
     */
    private static volatile boolean initialized;
    /**
     * True only after every handle resolved; disable() clears it, and it is never set true again
     * because initialize() does not rerun.
     */
    private static volatile boolean usable;
    /**
     * Each method is invoked with a null receiver, so the relic mod must expose these as static
     * methods.
     */
    private static Method relicEnabled, critEnabled, totalCritRate, totalCritDamage, critMultiplier;
    private static Field recentCrits, originalDamage;
    private static Constructor<?> critInfoConstructor;

    private SolsRelicCritBridge() {}

    /**
     * Immutable crit figures for one player. Only stats() constructs it, after checking that all
     * three values are finite and that multiplier is at least 1.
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

    /**
     * Forces the one-time resolution early, so a mismatched relic install is logged and disabled
     * up front rather than on the first stat lookup.
     */
    public static void validateInstalledSurface() { initialize(); }

    public static boolean isActive() {
        initialize();
        if (!usable) return false;
        try {
            // Both the master toggle and the crit sub-toggle must be enabled.
            return Boolean.TRUE.equals(relicEnabled.invoke(null))
                    && Boolean.TRUE.equals(critEnabled.invoke(null));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception); return false;
        }
    }

    /**
     * Reads the rate and damage, then passes the damage into the relic multiplier method. Returns
     * null when the bridge is inactive, the player is null, any value is NaN or infinite, or the
     * multiplier is below 1, for example 0.5, so callers must treat null as having no crit data.
     */
    public static CritStats stats(Player player) {
        if (!isActive() || player == null) return null;
        try {
            double rate = ((Number) totalCritRate.invoke(null, player)).doubleValue();
            double damage = ((Number) totalCritDamage.invoke(null, player)).doubleValue();
            double multiplier = ((Number) critMultiplier.invoke(null, damage)).doubleValue();
            if (!Double.isFinite(rate) || !Double.isFinite(damage)
                    || !Double.isFinite(multiplier) || multiplier < 1.0) return null;
            return new CritStats(rate, damage, multiplier);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception); return null;
        }
    }

    public static void clearRecent(Player player) {
        if (!isActive() || player == null) return;
        // Drops the player's pending entry, if any; the bridge does nothing when it is inactive.
        try { recentMap().remove(player.m_20148_()); }
        catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception);
        }
    }

    /**
     * Removes the player's pending CritInfo from the shared map and returns its
     * original damage. Any reflection failure disables only this optional bridge.
     */
    public static float consumeUnexpectedOriginal(Player player, float fallback) {
        if (!isActive() || player == null) return fallback;
        try {
            Object info = recentMap().remove(player.m_20148_());
            if (info == null) return fallback;
            float value = ((Number) originalDamage.get(info)).floatValue();
            // The entry stays removed even when its stored damage is rejected; for example, -1.0F
            // or NaN returns the caller's fallback.
            return Float.isFinite(value) && value >= 0.0F ? value : fallback;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception); return fallback;
        }
    }

    /**
     * Stores a new CritInfo under the player's key and replaces any earlier entry. Arguments
     * follow the resolved constructor's (double, double, double, float, float) order: multiplier,
     * crit rate, crit damage, original, result.
     */
    public static void publishFortunate(Player player, CritStats stats, double multiplier,
            float original, float result) {
        if (stats == null || !isActive() || player == null) return;
        try {
            Object info = critInfoConstructor.newInstance(multiplier, stats.critRate,
                    stats.critDamage, original, result);
            recentMap().put(player.m_20148_(), info);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disable(exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, Object> recentMap() throws IllegalAccessException {
        return (Map<UUID, Object>) recentCrits.get(null);
    }

    private static void initialize() {
        if (initialized) return;
        synchronized (SolsRelicCritBridge.class) {
            if (initialized) return;
            // Marked before the mod check, so an absent mod leaves usable false and later calls
            // return at once without searching for classes again.
            initialized = true;
            // Skip resolving the relic classes when the optional mod is absent.
            if (!ModList.get().isLoaded("solsrelicsystem")) return;
            try {
                Class<?> relicConfig = Class.forName("com.solsrelic.config.RelicConfig");
                Class<?> critSystem = Class.forName("com.solsrelic.core.CritSystem");
                Class<?> handler = Class.forName("com.solsrelic.handler.CritDamageHandler");
                Class<?> info = Class.forName("com.solsrelic.handler.CritDamageHandler$CritInfo");
                relicEnabled = relicConfig.getMethod("isRelicSystemEnabled");
                critEnabled = relicConfig.getMethod("isCritSystemEnabled");
                totalCritRate = critSystem.getMethod("getTotalCritRate", Player.class);
                totalCritDamage = critSystem.getMethod("getTotalCritDamage", Player.class);
                critMultiplier = critSystem.getMethod("getCritMultiplier", double.class);
                recentCrits = handler.getField("recentCrits");
                originalDamage = info.getField("originalDamage");
                critInfoConstructor = info.getConstructor(double.class, double.class,
                        double.class, float.class, float.class);
                usable = true;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                disable(exception);
            }
        }
    }

    /**
     * Only flips usable. The resolved handles stay assigned, but they go unused because every
     * public entry point checks isActive() first.
     */
    private static void disable(Throwable exception) {
        usable = false;
        SolsLevelingSystem.LOGGER.warn("Disabled optional SolsRelicSystem Fateful Strike bridge: {}",
                exception.toString());
    }
}
