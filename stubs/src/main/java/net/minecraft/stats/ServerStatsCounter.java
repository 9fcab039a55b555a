// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/** A player's statistics: a count per stat. */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public synchronized int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public synchronized void setValue(Player player, Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public synchronized void increment(Player player, Stat<?> stat, int amount) {
        long sum = (long) getValue(stat) + amount;
        setValue(player, stat, (int) Math.min(Integer.MAX_VALUE, sum));
    }
}
