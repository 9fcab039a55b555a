/*
 * Keeps a saved, insertion-ordered set of string keys marking block positions, looked up by NAME
 * through get. Callers add a position with record, check it with isPlaced, take it once with
 * consumePlaced, and shift or drop markers for moving blocks with movePlaced. Every method is
 * synchronized on the instance, and the mutators call func_76185_a only when the set actually
 * changed. When the set grows past MAX_ENTRIES the oldest keys are evicted first. The two NBT
 * overrides round-trip the keys as a list of compounds under "entries".
 */
package com.pelnera.levelingsystem.forge1165.passive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Saved data holding player-placed block positions, keyed by dimension and
 * packed position. The oldest entries are evicted once the limit is exceeded.
 */
public final class PlacedBlockTracker extends WorldSavedData {
    private static final String NAME = "solslevelingsystem-placed-blocks";
    /**
     * Cap on stored keys: going past it evicts the earliest-inserted keys, and loading stops
     * reading once this many are kept.
     */
    private static final int MAX_ENTRIES = 100_000;

    /**
     * LinkedHashSet keeps insertion order, so the iterator's first element is always the oldest
     * key still held, and re-adding a present key neither duplicates nor moves it.
     */
    private final Set<String> entries = new LinkedHashSet<>();

    public PlacedBlockTracker() {
        this(NAME);
    }

    public PlacedBlockTracker(String name) {
        super(name);
    }

    public static PlacedBlockTracker get(ServerWorld world) {
        // Resolves another ServerWorld from the given one and fetches the NAME entry from its
        // func_217481_x store, passing a factory for a fresh tracker.
        ServerWorld overworld = world.func_73046_m().func_241755_D_();
        return overworld.func_217481_x()
                .func_215752_a(() -> new PlacedBlockTracker(NAME), NAME);
    }

    public synchronized void record(ServerWorld world, BlockPos pos) {
        String key = key(world, pos);
        // A duplicate key makes add return false, so nothing is evicted or flagged; a new key is
        // appended, then the front is trimmed one key at a time back to the cap.
        if (entries.add(key)) {
            while (entries.size() > MAX_ENTRIES) {
                Iterator<String> iterator = entries.iterator();
                iterator.next();
                iterator.remove();
            }
            this.func_76185_a();
        }
    }

    public synchronized boolean consumePlaced(ServerWorld world, BlockPos pos) {
        // A marker answers true here at most once until it is recorded again.
        boolean removed = entries.remove(key(world, pos));
        if (removed) {
            this.func_76185_a();
        }
        return removed;
    }

    public synchronized boolean isPlaced(ServerWorld world, BlockPos pos) {
        return entries.contains(key(world, pos));
    }

    /**
     * Shifts markers of moved sources one step in the move direction and drops
     * markers of destroyed sources.
     */
    public synchronized void movePlaced(ServerWorld world, Collection<BlockPos> movedSources,
            Collection<BlockPos> destroyedSources, Direction moveDirection) {
        if (world == null || moveDirection == null) {
            return;
        }
        // Destinations are added only after every moved and destroyed source is removed. With
        // markers at x=0 and x=1 both moving +x, adding immediately would put x=1 back and then
        // removing source x=1 would erase it; deferring leaves x=1 and x=2.
        List<String> destinations = new ArrayList<>();
        boolean changed = false;
        if (movedSources != null) {
            for (BlockPos source : movedSources) {
                if (source != null && entries.remove(key(world, source))) {
                    destinations.add(key(world, source.func_177972_a(moveDirection)));
                    changed = true;
                }
            }
        }
        if (destroyedSources != null) {
            for (BlockPos source : destroyedSources) {
                if (source != null) {
                    changed |= entries.remove(key(world, source));
                }
            }
        }
        for (String destination : destinations) {
            // Re-added keys go to the end of the order, so moved markers count as newest for
            // eviction.
            changed |= entries.add(destination);
        }
        while (entries.size() > MAX_ENTRIES) {
            Iterator<String> iterator = entries.iterator();
            iterator.next();
            iterator.remove();
            changed = true;
        }
        if (changed) {
            this.func_76185_a();
        }
    }

    private static String key(ServerWorld world, BlockPos pos) {
        // Joins a value from the world and one from the position with '|', the separator the load
        // path requires.
        return world.func_234923_W_().func_240901_a_() + "|" + pos.func_218275_a();
    }

    @Override
    public synchronized void func_76184_a(CompoundNBT nbt) {
        entries.clear();
        ListNBT list = nbt.func_150295_c("entries", 10);
        for (int index = 0; index < list.size() && entries.size() < MAX_ENTRIES; index++) {
            String key = list.func_150305_b(index).func_74779_i("key");
            // Skips keys over 160 characters or lacking the '|' separator.
            if (key.length() <= 160 && key.contains("|")) {
                entries.add(key);
            }
        }
    }

    @Override
    public synchronized CompoundNBT func_189551_b(CompoundNBT nbt) {
        ListNBT list = new ListNBT();
        for (String key : entries) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("key", key);
            list.add(entry);
        }
        nbt.func_218657_a("entries", list);
        return nbt;
    }
}
