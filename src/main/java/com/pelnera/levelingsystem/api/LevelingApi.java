/*
 * Static facade that forwards leveling queries and awards to one installed Provider, returning
 * empty, false or the clamped chance while none is installed. Change listeners registered here are
 * kept in a local list and passed to the provider when they are registered and again when a
 * provider is installed, so they can be added before or after installation. Each call copies the
 * provider field into a local first, so one call never mixes two providers.
 */
package com.pelnera.levelingsystem.api;

import com.pelnera.levelingsystem.api.change.LevelingChangeListener;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Integration API. Methods are safe no-ops until a provider is installed. */
public final class LevelingApi {
    public static final int INTEGRATION_VERSION = 2;

    public interface Provider {
        Optional<LevelingSnapshot> getSnapshot(UUID playerId);
        boolean awardPlayerExperience(UUID playerId, long amount, String sourceId);
        boolean awardMasteryExperienceTenths(UUID playerId, String masteryId, long amountTenths, String sourceId);
        boolean isRecentlyActive(UUID playerId, long withinMillis);
        /**
         * Clamps into the range 0 to 1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
         */
        default double adjustStateApplicationChance(UUID playerId, double baseChance) {
            return Math.max(0.0D, Math.min(1.0D, baseChance));
        }
        default void addChangeListener(LevelingChangeListener listener) {}
        default void removeChangeListener(LevelingChangeListener listener) {}
    }

    /**
     * Volatile so an install on one thread is seen by calls on other threads; once set it is never
     * cleared.
     */
    private static volatile Provider provider;
    /**
     * Holds each listener once, even while no provider exists, so installProvider can replay them
     * later.
     */
    private static final CopyOnWriteArrayList<LevelingChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    private LevelingApi() {}

    public static int getIntegrationVersion() { return INTEGRATION_VERSION; }

    public static Optional<LevelingSnapshot> getSnapshot(UUID playerId) {
        Provider current = provider;
        return current == null ? Optional.empty() : current.getSnapshot(playerId);
    }

    public static boolean awardPlayerExperience(UUID playerId, long amount, String sourceId) {
        Provider current = provider;
        // Zero or negative amounts return false without reaching the provider.
        return current != null && amount > 0L && current.awardPlayerExperience(playerId, amount, sourceId);
    }

    public static boolean awardMasteryExperienceTenths(UUID playerId, String masteryId, long amountTenths, String sourceId) {
        Provider current = provider;
        // The same positivity check as player experience, applied to the tenths amount.
        return current != null && amountTenths > 0L && current.awardMasteryExperienceTenths(playerId, masteryId, amountTenths, sourceId);
    }

    public static boolean isRecentlyActive(UUID playerId, long withinMillis) {
        Provider current = provider;
        return current != null && current.isRecentlyActive(playerId, withinMillis);
    }

    public static double adjustStateApplicationChance(UUID playerId, double baseChance) {
        // Clamped before the provider sees it, so a provider always receives a value from 0 to 1;
        // with no provider, 1.3 comes back as 1.0.
        double bounded = Math.max(0.0D, Math.min(1.0D, baseChance));
        Provider current = provider;
        return current == null ? bounded : current.adjustStateApplicationChance(playerId, bounded);
    }

    public static synchronized void addChangeListener(LevelingChangeListener listener) {
        // When addIfAbsent returns false, the listener is already registered, and returning here
        // keeps the provider from receiving it a second time.
        if (listener == null || !LISTENERS.addIfAbsent(listener)) return;
        Provider current = provider;
        if (current != null) current.addChangeListener(listener);
    }

    public static synchronized void removeChangeListener(LevelingChangeListener listener) {
        if (listener == null) return;
        LISTENERS.remove(listener);
        Provider current = provider;
        // Forwarded even when the listener was not in the local list.
        if (current != null) current.removeChangeListener(listener);
    }

    public static synchronized void installProvider(Provider implementation) {
        if (implementation == null) throw new IllegalArgumentException("implementation");
        // Installing the same instance again is allowed; only a different instance is rejected.
        if (provider != null && provider != implementation) throw new IllegalStateException("Leveling API provider already installed");
        provider = implementation;
        // Runs under the same lock as add and remove, so no listener registered before
        // installation is missed.
        for (LevelingChangeListener listener : LISTENERS) implementation.addChangeListener(listener);
    }
}
