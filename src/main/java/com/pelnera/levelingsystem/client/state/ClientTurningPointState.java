/*
 * Tracks turning-point marks the client has been told about, keyed by owner, plus the local
 * player's own cooldown. install() stores, refreshes or drops a mark and records the cooldown when
 * the owner is the local player. Readers work out the ticks left by subtracting the level game
 * time elapsed since receipt. All state access is synchronized on the class.
 */
package com.pelnera.levelingsystem.client.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class ClientTurningPointState
{
    public static final class Mark
    {
        public final UUID ownerId;
        public final ResourceLocation dimension;
        public final double x;
        public final double y;
        public final double z;
        private final int ticks;
        /**
         * Level game time at install; remaining ticks count down from here.
         */
        private final long receivedAt;

        Mark(UUID ownerId, ResourceLocation dimension, double x, double y, double z, int ticks, long receivedAt)
        {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.ticks = ticks;
            this.receivedAt = receivedAt;
        }

        public int remainingTicks()
        {
            // Example: ticks 100, received at 500, now 530 gives 70. If the time goes backwards
            // (no level gives 0), the elapsed time clamps to 0 and the full ticks are returned.
            return Math.max(0, ticks - (int) Math.max(0L, clientTicks() - receivedAt));
        }
    }

    private static final Map<UUID, Mark> MARKS = new LinkedHashMap<>();
    private static int ownerCooldownTicks;
    private static long ownerCooldownReceivedAt;

    private ClientTurningPointState()
    {
    }

    public static synchronized void install(UUID ownerId, boolean active, ResourceLocation dimension,
            double x, double y, double z, int remainingTicks, int cooldownTicks)
    {
        long now = clientTicks();
        // An inactive or already expired update removes the owner's mark instead.
        if (active && remainingTicks > 0) {
            MARKS.put(ownerId, new Mark(ownerId, dimension, x, y, z, remainingTicks, now));
            // Evict the oldest-inserted marks beyond 32 entries.
            while (MARKS.size() > 32) {
                // LinkedHashMap keeps first-insertion order, and re-putting an existing owner does
                // not move it, so eviction drops the earliest-added owners.
                MARKS.remove(MARKS.keySet().iterator().next());
            }
        } else MARKS.remove(ownerId);
        Minecraft minecraft = Minecraft.getInstance();
        // Cooldowns are kept only for the local player; those in other owners' updates are
        // dropped.
        if (minecraft.player != null && minecraft.player.getUUID().equals(ownerId)) {
            ownerCooldownTicks = Math.max(0, cooldownTicks);
            ownerCooldownReceivedAt = now;
        }
    }

    public static synchronized Map<UUID, Mark> marks()
    {
        // A snapshot copy, so callers can iterate without holding the lock.
        return Collections.unmodifiableMap(new LinkedHashMap<>(MARKS));
    }

    public static synchronized int ownerMarkTicks()
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return 0;
        Mark mark = MARKS.get(minecraft.player.getUUID());
        return mark == null ? 0 : mark.remainingTicks();
    }

    public static synchronized int ownerCooldownTicks()
    {
        return Math.max(0, ownerCooldownTicks - (int) Math.max(0L, clientTicks() - ownerCooldownReceivedAt));
    }

    private static long clientTicks()
    {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }
}
