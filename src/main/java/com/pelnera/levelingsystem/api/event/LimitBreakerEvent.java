/*
 * NeoForge bus events for stages of a Limit Breaker encounter. Each one shares a player, a target
 * and the passive level held by this base class. Because the constructor is package-private, only
 * classes in this package can subclass it, and the final getters cannot be overridden. Offer adds
 * the target type and a duration, Activated adds a duration, and Result adds the outcome.
 */
package com.pelnera.levelingsystem.api.event;

import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class LimitBreakerEvent extends Event {

    private final ServerPlayer player;
    private final LivingEntity target;
    private final int passiveLevel;

    LimitBreakerEvent(ServerPlayer player, LivingEntity target, int passiveLevel) {
        this.player = player;
        this.target = target;
        this.passiveLevel = passiveLevel;
    }

    public final ServerPlayer getPlayer() {
        return this.player;
    }

    public final LivingEntity getTarget() {
        return this.target;
    }

    public final int getPassiveLevel() {
        return this.passiveLevel;
    }

    public static final class Offer extends LimitBreakerEvent {

        private final LimitBreakerRules.TargetType targetType;

        /**
         * Measured in game ticks; at Minecraft's normal 20 ticks per second, 200 ticks is ten
         * seconds.
         */
        private final int durationTicks;

        public Offer(ServerPlayer player, LivingEntity target, int passiveLevel, LimitBreakerRules.TargetType targetType, int durationTicks) {
            super(player, target, passiveLevel);
            this.targetType = targetType;
            this.durationTicks = durationTicks;
        }

        public LimitBreakerRules.TargetType getTargetType() {
            return this.targetType;
        }

        public int getDurationTicks() {
            return this.durationTicks;
        }
    }

    public static final class Activated extends LimitBreakerEvent {

        /**
         * Also in ticks; no bound or sign is checked.
         */
        private final int durationTicks;

        public Activated(ServerPlayer player, LivingEntity target, int passiveLevel, int durationTicks) {
            super(player, target, passiveLevel);
            this.durationTicks = durationTicks;
        }

        public int getDurationTicks() {
            return this.durationTicks;
        }
    }

    /**
     * Outcome event. success and neutral are independent flags, and the constructor does not
     * forbid both being true. A null reason becomes "unknown", unlike LimitBreakerApi.Result,
     * which turns null into an empty string.
     */
    public static final class Result extends LimitBreakerEvent {

        private final boolean success;
        private final boolean neutral;
        private final String reason;

        public Result(ServerPlayer player, LivingEntity target, int passiveLevel, boolean success, boolean neutral, String reason) {
            super(player, target, passiveLevel);
            this.success = success;
            this.neutral = neutral;
            this.reason = reason == null ? "unknown" : reason;
        }

        public boolean isSuccess() {
            return this.success;
        }

        public boolean isNeutral() {
            return this.neutral;
        }

        public String getReason() {
            return this.reason;
        }
    }
}
