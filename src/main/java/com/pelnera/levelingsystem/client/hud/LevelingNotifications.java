/*
 * Client-side leveling notifications: each public entry point builds an immutable Notification and
 * passes it to offer, which adds an RpgLevelingToast to Minecraft's toast list. When the
 * chat-mirror preference is on and a player exists, offer also prints the notification's
 * translated chat line. The synchronized methods share static state under the class lock: a queue,
 * the active notification and the time it started. playerLevel and masteryLevel can fold a new
 * event into an earlier one of the same kind instead of posting a separate one.
 */
package com.pelnera.levelingsystem.client.hud;

import com.pelnera.levelingsystem.client.state.ClientPreferences;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class LevelingNotifications {
    private static final int MAX_QUEUE_SIZE = 72;
    /**
     * FIFO order: activateNext takes from the head, while masteryLevel inspects and may replace
     * the tail.
     */
    private static final Deque<Notification> QUEUE = new ArrayDeque<>();
    private static Notification active;
    /**
     * progress measures elapsed display time from this value, and clear resets it to zero.
     */
    private static long activeSinceMillis;

    private LevelingNotifications() {
    }

    public static synchronized void playerLevel(int fromLevel, int toLevel, int pointsGranted) {
        // Level-ups arriving shortly after the active one are merged into it
        if (active != null && active.type == Type.PLAYER_LEVEL && System.currentTimeMillis() - activeSinceMillis < 800L) {
            // Example: the active notification is 5→6 with 2 points, and a call with (6, 7, 3)
            // arrives within 800 ms, so it becomes 5→7 with 5 points; negative pointsGranted adds
            // nothing.
            active = Notification.playerLevel(active.fromLevel, Math.max(active.toLevel, toLevel), active.amount + Math.max(0, pointsGranted));
            // Restarting the window lets a rapid chain of level-ups keep merging into one
            // notification.
            activeSinceMillis = System.currentTimeMillis();
            return;
        }
        offer(Notification.playerLevel(fromLevel, toLevel, pointsGranted));
    }

    public static synchronized void masteryLevel(String masteryName, int fromLevel, int toLevel) {
        Notification tail = QUEUE.peekLast();
        // tail.name is never null because the constructor maps null to "". For example, Mining 3→4
        // at the tail followed by Mining 4→6 becomes a single Mining 3→6.
        if (tail != null && tail.type == Type.MASTERY_LEVEL && tail.name.equals(masteryName)) {
            QUEUE.removeLast();
            offer(Notification.masteryLevel(masteryName, tail.fromLevel, Math.max(tail.toLevel, toLevel)));
            return;
        }
        offer(Notification.masteryLevel(masteryName, fromLevel, toLevel));
    }

    public static synchronized void passiveUnlocked(String passiveName) {
        offer(Notification.passive(passiveName));
    }

    public static synchronized Notification current(long nowMillis) {
        return null;
    }

    public static synchronized float progress(long nowMillis) {
        if (active == null) {
            return 0.0F;
        }
        // Converts ticks to milliseconds at 50 ms per tick, so 100 ticks gives 5000 ms and 2500 ms
        // elapsed gives 0.5. The floor of 1 avoids dividing by zero when the duration is 0.
        long durationMillis = Math.max(1L, ClientPreferences.notificationDurationTicks() * 50L);
        // The clamp keeps the result in 0..1, even if nowMillis is earlier than the start time or
        // the duration has passed.
        return Math.max(0.0F, Math.min(1.0F, (nowMillis - activeSinceMillis) / (float) durationMillis));
    }

    public static synchronized void clear() {
        QUEUE.clear();
        active = null;
        activeSinceMillis = 0L;
    }

    private static void offer(Notification notification) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getToasts().addToast(new RpgLevelingToast(notification));
        if (ClientPreferences.chatMirror() && minecraft.player != null) {
            minecraft.player.displayClientMessage(notification.chatText(), false);
        }
    }

    private static void activateNext(long nowMillis) {
        active = QUEUE.pollFirst();
        // The start time is recorded even when the queue is empty and active becomes null.
        activeSinceMillis = nowMillis;
        if (active == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (ClientPreferences.chatMirror() && minecraft.player != null) {
            minecraft.player.displayClientMessage(active.chatText(), false);
        }
    }


    public enum Type {
        PLAYER_LEVEL,
        MASTERY_LEVEL,
        PASSIVE_UNLOCK
    }

    public static final class Notification {

        private final Type type;
        private final String name;
        private final int fromLevel;
        private final int toLevel;
        private final int amount;

        /**
         * Normalises its input: null name becomes "", negative levels and amounts become 0, and
         * toLevel is raised to at least fromLevel, so (5, 3) becomes 5→5.
         */
        private Notification(Type type, String name, int fromLevel, int toLevel, int amount) {
            this.type = type;
            this.name = name == null ? "" : name;
            this.fromLevel = Math.max(0, fromLevel);
            this.toLevel = Math.max(this.fromLevel, toLevel);
            this.amount = Math.max(0, amount);
        }


        private static Notification playerLevel(int from, int to, int points) {
            return new Notification(Type.PLAYER_LEVEL, "", from, to, points);
        }

        private static Notification masteryLevel(String name, int from, int to) {
            return new Notification(Type.MASTERY_LEVEL, name, from, to, 0);
        }

        private static Notification passive(String name) {
            return new Notification(Type.PASSIVE_UNLOCK, name, 0, 0, 0);
        }

        public Type getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public int getFromLevel() {
            return fromLevel;
        }

        public int getToLevel() {
            return toLevel;
        }

        public int getAmount() {
            return amount;
        }

        /**
         * Chooses the translation key by type, using the points variant only when amount > 0; any
         * type that is not a player or mastery level falls through to the passive-unlock message.
         */
        private Component chatText() {
            if (type == Type.PLAYER_LEVEL) {
                return amount > 0
                        ? Component.translatable(
                        "notification.solslevelingsystem.chat.player_level_points",
                        fromLevel, toLevel, amount
                )
                        : Component.translatable(
                        "notification.solslevelingsystem.chat.player_level",
                        fromLevel, toLevel
                );
            }

            if (type == Type.MASTERY_LEVEL) {
                return Component.translatable(
                        "notification.solslevelingsystem.chat.mastery_level",
                        name, fromLevel, toLevel
                );
            }

            return Component.translatable(
                    "notification.solslevelingsystem.chat.passive_unlocked",
                    name
            );
        }
    }
}
