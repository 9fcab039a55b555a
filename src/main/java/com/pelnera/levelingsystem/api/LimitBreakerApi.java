/*
 * Keeps a static registry of six kinds of Limit Breaker hooks, each in its own list, and answers
 * queries by walking the hooks in the order they were registered. The boolean queries return true
 * as soon as one hook says yes and false when none does. classify returns the first non-null type.
 * reward notifies every listener. A hook that throws a RuntimeException is logged and skipped, so
 * the remaining hooks are still consulted. A hook registered later is seen by every query that
 * starts after its registration.
 */
package com.pelnera.levelingsystem.api;

import com.pelnera.levelingsystem.SolsLevelingSystem;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class LimitBreakerApi {

    /**
     * A copy-on-write list lets query loops iterate without locking while another thread registers
     * a hook; each loop works on the snapshot taken when it started.
     */
    private static final List<TargetClassifier> CLASSIFIERS = new CopyOnWriteArrayList<>();

    private static final List<AbilityBlocker> BLOCKERS = new CopyOnWriteArrayList<>();

    private static final List<DamageBypass> BYPASSES = new CopyOnWriteArrayList<>();

    private static final List<EncounterCredit> CREDITS = new CopyOnWriteArrayList<>();

    private static final List<RewardListener> REWARDS = new CopyOnWriteArrayList<>();

    private static final List<DeathPrevention> DEATH_PREVENTIONS = new CopyOnWriteArrayList<>();

    private LimitBreakerApi() {
    }

    /**
     * Registration goes through add, so a null hook or one already present is ignored; the same
     * holds for all six register methods.
     */
    public static void registerTargetClassifier(TargetClassifier classifier) {
        add(CLASSIFIERS, classifier);
    }

    public static void registerAbilityBlocker(AbilityBlocker blocker) {
        add(BLOCKERS, blocker);
    }

    public static void registerDamageBypass(DamageBypass bypass) {
        add(BYPASSES, bypass);
    }

    public static void registerEncounterCredit(EncounterCredit credit) {
        add(CREDITS, credit);
    }

    public static void registerRewardListener(RewardListener listener) {
        add(REWARDS, listener);
    }

    public static void registerDeathPrevention(DeathPrevention prevention) {
        add(DEATH_PREVENTIONS, prevention);
    }

    /**
     * Registration order is priority: if the first classifier returns null and the second returns
     * a type, the second's type is used. The result is null when the list is empty, when every
     * classifier returns null, or when every classifier throws.
     */
    public static LimitBreakerRules.TargetType classify(ServerPlayer player, LivingEntity target) {
        for (TargetClassifier classifier : CLASSIFIERS) {
            try {
                LimitBreakerRules.TargetType resolved = classifier.classify(player, target);
                if (resolved != null) {
                    return resolved;
                }
            } catch (RuntimeException exception) {
                failure("target classifier", exception);
            }
        }
        return null;
    }

    /**
     * A single blocker returning true disables abilities; with no blockers registered the answer
     * is false.
     */
    public static boolean abilitiesDisabled(ServerPlayer player) {
        for (AbilityBlocker blocker : BLOCKERS) {
            try {
                if (blocker.disabled(player)) {
                    return true;
                }
            } catch (RuntimeException exception) {
                failure("ability blocker", exception);
            }
        }
        return false;
    }

    /**
     * A throwing bypass counts as not bypassing, and the loop moves on to the next one.
     */
    public static boolean bypasses(DamageSource source, ServerPlayer player) {
        for (DamageBypass bypass : BYPASSES) {
            try {
                if (bypass.bypasses(source, player)) {
                    return true;
                }
            } catch (RuntimeException exception) {
                failure("damage bypass", exception);
            }
        }
        return false;
    }

    public static boolean encounterCredits(ServerPlayer player, LivingEntity target) {
        for (EncounterCredit credit : CREDITS) {
            try {
                if (credit.credits(player, target)) {
                    return true;
                }
            } catch (RuntimeException exception) {
                failure("encounter credit", exception);
            }
        }
        return false;
    }

    /**
     * Unlike the boolean queries, this never stops early: each listener receives the result even
     * if an earlier one threw.
     */
    public static void reward(Result result) {
        for (RewardListener listener : REWARDS) {
            try {
                listener.onResult(result);
            } catch (RuntimeException exception) {
                failure("reward listener", exception);
            }
        }
    }

    public static boolean hasDeathPrevention(ServerPlayer player, DamageSource source) {
        for (DeathPrevention prevention : DEATH_PREVENTIONS) {
            try {
                if (prevention.hasPriority(player, source)) {
                    return true;
                }
            } catch (RuntimeException exception) {
                failure("death prevention", exception);
            }
        }
        return false;
    }

    /**
     * contains compares with equals, so a hook registered twice, or one equal to an existing hook,
     * runs only once per query.
     */
    private static <T> void add(List<T> target, T value) {
        if (value != null && !target.contains(value)) {
            target.add(value);
        }
    }

    /**
     * kind fills the single placeholder, and the exception is passed as an extra trailing argument
     * after it.
     */
    private static void failure(String kind, RuntimeException exception) {
        SolsLevelingSystem.LOGGER.error("Limit Breaker {} failed", kind, exception);
    }

    public interface TargetClassifier {
        LimitBreakerRules.TargetType classify(ServerPlayer player, LivingEntity target);
    }

    public interface AbilityBlocker {
        boolean disabled(ServerPlayer player);
    }

    public interface DamageBypass {
        boolean bypasses(DamageSource source, ServerPlayer player);
    }

    public interface EncounterCredit {
        boolean credits(ServerPlayer player, LivingEntity target);
    }

    public interface RewardListener {
        void onResult(Result result);
    }

    public interface DeathPrevention {
        boolean hasPriority(ServerPlayer player, DamageSource source);
    }

    /**
     * Plain carrier handed to every RewardListener; a null reason is stored as an empty string, so
     * getReason never returns null.
     */
    public static final class Result {

        private final ServerPlayer player;
        private final LivingEntity target;
        private final boolean success;
        private final String reason;

        public Result(ServerPlayer player, LivingEntity target, boolean success, String reason) {
            this.player = player;
            this.target = target;
            this.success = success;
            this.reason = reason == null ? "" : reason;
        }

        public ServerPlayer getPlayer() {
            return this.player;
        }

        public LivingEntity getTarget() {
            return this.target;
        }

        public boolean isSuccess() {
            return this.success;
        }

        public String getReason() {
            return this.reason;
        }
    }
}
