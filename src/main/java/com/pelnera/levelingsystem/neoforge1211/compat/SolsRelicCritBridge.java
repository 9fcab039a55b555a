/*
 * Connects to an optional relic mod through reflection, so that its crit rate, crit damage and
 * crit multiplier can be read and its per-player map of recent crits can be written, cleared and
 * consumed. Every public call first runs the one-time lookup of the mod's classes and members,
 * then checks two config switches of that mod. If the mod is not loaded, or the lookup or any
 * later reflective call throws, the bridge marks itself unusable. From then on each method returns
 * its neutral result: false, null, the given fallback, or nothing. The lookup is never repeated,
 * so a disabled bridge stays disabled.
 */
package com.pelnera.levelingsystem.neoforge1211.compat;

import com.pelnera.levelingsystem.SolsLevelingSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

public final class SolsRelicCritBridge {
    /**
     * Set to true before the lookup runs, so a failed lookup is not retried on later calls.
     */
    private static volatile boolean initialized;
    /**
     * True only after every member below resolved; disable clears it and nothing sets it again.
     */
    private static volatile boolean usable;

    /**
     * These members are written only inside the synchronized lookup, before the volatile usable
     * flag is set, and are read only after that flag is checked.
     */
    private static Method relicEnabled;
    private static Method critEnabled;
    private static Method totalCritRate;
    private static Method totalCritDamage;
    private static Method critMultiplier;
    private static Field recentCrits;
    private static Field originalDamage;
    private static Constructor<?> critInfoConstructor;

    private SolsRelicCritBridge() {}

    public static void validateInstalledSurface() { initialize(); }
    public static boolean isActive() {
        initialize();
        if (!usable) return false;
        try {
            // Both switches are read on every call, so a change to the other mod's config is
            // picked up without repeating the lookup.
            return Boolean.TRUE.equals(relicEnabled.invoke(null)) && Boolean.TRUE.equals(critEnabled.invoke(null));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            disable(error);
            return false;
        }
    }

    public static CritStats stats(Player player) {
        if (!isActive() || player == null) return null;
        try {
            double rate = ((Number) totalCritRate.invoke(null, player)).doubleValue();
            double damage = ((Number) totalCritDamage.invoke(null, player)).doubleValue();
            // The multiplier is derived from the total crit damage alone, by the other mod's own
            // formula.
            double multiplier = ((Number) critMultiplier.invoke(null, damage)).doubleValue();
            // A non-finite value or a multiplier below 1 would turn a crit into a damage loss, so
            // the whole result is dropped as null instead.
            if (!Double.isFinite(rate) || !Double.isFinite(damage)
                    || !Double.isFinite(multiplier) || multiplier < 1.0) return null;
            return new CritStats(rate, damage, multiplier);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            disable(error);
            return null;
        }
    }

    public static void clearRecent(Player player) {
        if (!isActive() || player == null) return;
        try {
            recentMap().remove(player.getUUID());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            disable(error);
        }
    }

    /**
     * Removing the entry means each recorded crit is read at most once; the fallback is returned
     * when there is no entry or when the stored damage is NaN, infinite or negative.
     */
    public static float consumeUnexpectedOriginal(Player player, float fallback) {
        if (!isActive() || player == null) return fallback;
        try {
            Object info = recentMap().remove(player.getUUID());
            if (info == null) return fallback;
            float value = ((Number) originalDamage.get(info)).floatValue();
            return Float.isFinite(value) && value >= 0.0F ? value : fallback;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            disable(error);
            return fallback;
        }
    }

    /**
     * The multiplier actually applied is passed separately from stats.multiplier, and both damage
     * values are stored as floats in the other mod's record type.
     */
    public static void publishFortunate(Player player, CritStats stats, double multiplier, float original, float result) {
        if (stats == null || !isActive() || player == null) return;
        try {
            Object info = critInfoConstructor.newInstance(multiplier, stats.critRate, stats.critDamage, original, result);
            recentMap().put(player.getUUID(), info);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            disable(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, Object> recentMap() throws IllegalAccessException {
        // The map is a static field, read with a null receiver.
        return (Map<UUID, Object>) recentCrits.get(null);
    }

    private static void initialize() {
        if (initialized) return;
        synchronized (SolsRelicCritBridge.class) {
            if (initialized) return;
            initialized = true;
            // Returning here leaves usable false, so every public method becomes a no-op when the
            // mod is absent.
            if (!ModList.get().isLoaded("solsrelicsystem")) return;
            try {
                Class<?> config = Class.forName("com.solsrelic.config.RelicConfig");
                Class<?> system = Class.forName("com.solsrelic.core.CritSystem");
                Class<?> handler = Class.forName("com.solsrelic.handler.CritDamageHandler");
                Class<?> info = Class.forName("com.solsrelic.handler.CritDamageHandler$CritInfo");

                relicEnabled = config.getMethod("isRelicSystemEnabled");
                critEnabled = config.getMethod("isCritSystemEnabled");
                totalCritRate = system.getMethod("getTotalCritRate", Player.class);
                totalCritDamage = system.getMethod("getTotalCritDamage", Player.class);
                critMultiplier = system.getMethod("getCritMultiplier", double.class);
                recentCrits = handler.getField("recentCrits");
                originalDamage = info.getField("originalDamage");
                critInfoConstructor = info.getConstructor(double.class, double.class, double.class,
                        float.class, float.class);
                usable = true;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
                disable(error);
            }
        }
    }

    private static void disable(Throwable error) {
        // Any single reflective failure disables the whole bridge.
        usable = false;
        SolsLevelingSystem.LOGGER.warn(
                "Disabled optional SolsRelicSystem Fateful Strike bridge: {}", error.toString());
    }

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
