// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Registry;

/** A kind of statistic counted per object of a registry (e.g. blocks mined per block). */
public class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(Registry<T> registry) {
        this.registry = registry;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    public synchronized Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
