/*
 * Maps player UUIDs to the game tick at which their meditation started, shared by server-driven
 * updates (set), local prediction (beginLocal/endLocal) and render-time reads (elapsedTicks). A
 * concurrent map allows these to touch it from different threads.
 */
package com.pelnera.levelingsystem.client.pose;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

public final class ClientMeditationState {
    private static final Map<UUID, Long> STARTED_AT_TICK = new ConcurrentHashMap<UUID, Long>();

    private ClientMeditationState() {}

    public static void set(UUID playerId, boolean meditating, long startedAtTick) {
        if (playerId == null) {
            return;
        }
        if (meditating) {
            // Negative start ticks are clamped to 0.
            STARTED_AT_TICK.put(playerId, Math.max(0L, startedAtTick));
        } else {
            STARTED_AT_TICK.remove(playerId);
        }
    }

    public static void beginLocal(UUID playerId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (playerId == null || minecraft.level == null) {
            return;
        }
        // Does not overwrite a start already stored by set or an earlier call.
        STARTED_AT_TICK.putIfAbsent(playerId, minecraft.level.getGameTime());
    }

    public static void endLocal(UUID playerId) {
        if (playerId != null) {
            STARTED_AT_TICK.remove(playerId);
        }
    }

    /**
     * Returns -1 when the player is not meditating or there is no level. Otherwise the result is
     * clamped at 0 if the start lies in the future. Example: start 1000, time 1010, partial 0.5
     * gives 10.5.
     */
    public static double elapsedTicks(UUID playerId, float partialTicks) {
        Long startedAt = STARTED_AT_TICK.get(playerId);
        Minecraft minecraft = Minecraft.getInstance();
        if (startedAt == null || minecraft.level == null) {
            return -1.0D;
        }
        return Math.max(0.0D, minecraft.level.getGameTime() - startedAt + partialTicks);
    }

    public static void clear() {
        STARTED_AT_TICK.clear();
    }
}
