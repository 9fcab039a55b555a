/*
 * Persists, as world saved data, a set of dimension-plus-position keys marking recorded blocks
 * until they are consumed. One instance lives in the overworld's data storage and serves every
 * dimension. Every public method synchronizes on it. The set keeps insertion order, is capped at
 * MAX_ENTRIES by evicting the oldest keys, and each change marks the data dirty. save writes the
 * set as a list of compounds.
 */
package com.pelnera.levelingsystem.neoforge1211.passive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persisted placed-block set used to prevent player-placed ore farming. */
public final class PlacedBlockTracker extends SavedData {
    private static final String NAME = "solslevelingsystem-placed-blocks";
    private static final int MAX_ENTRIES = 100_000;
    private static final Factory<PlacedBlockTracker> FACTORY = new Factory<>(
            PlacedBlockTracker::new, (nbt, provider) -> load(nbt));
    private final Set<String> entries = new LinkedHashSet<>();

    /**
     * Always uses the overworld, whatever level is passed, so all dimensions share one set
     * distinguished by the dimension prefix in each key.
     */
    public static PlacedBlockTracker get(ServerLevel world) {
        ServerLevel storage = world.getServer().overworld();
        return storage.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /**
     * Recording an existing key changes nothing: its eviction position stays the same and the data
     * is not marked dirty.
     */
    public synchronized void record(ServerLevel world, BlockPos pos) {
        String key = key(world, pos);
        if (entries.add(key)) {
            while (entries.size() > MAX_ENTRIES) {
                Iterator<String> iterator = entries.iterator();
                iterator.next();
                iterator.remove();
            }
            setDirty();
        }
    }

    public synchronized boolean consumePlaced(ServerLevel world, BlockPos pos) {
        boolean removed = entries.remove(key(world, pos));
        if (removed) setDirty();
        return removed;
    }

    public synchronized boolean isPlaced(ServerLevel world, BlockPos pos) {
        return entries.contains(key(world, pos));
    }

    /**
     * All marked sources are removed before any destination is added, so adjacent pushed markers
     * do not overwrite one another. For example, markers at y=1 and y=2 pushed up become y=2 and
     * y=3. Destroyed positions just lose their markers. Only moved sources that had a marker
     * produce a destination.
     */
    public synchronized void movePlaced(ServerLevel world, Collection<BlockPos> movedSources,
                                         Collection<BlockPos> destroyedSources, Direction moveDirection) {
        if (world == null || moveDirection == null) return;
        List<String> destinations = new ArrayList<>();
        boolean changed = false;
        if (movedSources != null) {
            for (BlockPos source : movedSources) {
                if (source == null) continue;
                if (entries.remove(key(world, source))) {
                    destinations.add(key(world, source.relative(moveDirection)));
                    changed = true;
                }
            }
        }
        if (destroyedSources != null) {
            for (BlockPos source : destroyedSources) {
                if (source != null) changed |= entries.remove(key(world, source));
            }
        }
        for (String destination : destinations) changed |= entries.add(destination);
        while (entries.size() > MAX_ENTRIES) {
            Iterator<String> iterator = entries.iterator();
            iterator.next();
            iterator.remove();
            changed = true;
        }
        if (changed) setDirty();
    }

    private static String key(ServerLevel world, BlockPos pos) {
        return world.dimension().location() + "|" + pos.asLong();
    }

    private static PlacedBlockTracker load(CompoundTag nbt) {
        PlacedBlockTracker tracker = new PlacedBlockTracker();
        tracker.read(nbt);
        return tracker;
    }

    private synchronized void read(CompoundTag nbt) {
        // Type 10 selects compound entries. Keys over 160 characters or without a bar are skipped,
        // and loading stops at MAX_ENTRIES.
        ListTag list = nbt.getList("entries", 10);
        for (int i = 0; i < list.size() && entries.size() < MAX_ENTRIES; i++) {
            String key = list.getCompound(i).getString("key");
            if (key.length() <= 160 && key.contains("|")) entries.add(key);
        }
    }

    public synchronized CompoundTag save(CompoundTag nbt, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (String key : entries) {
            CompoundTag entry = new CompoundTag();
            entry.putString("key", key);
            list.add(entry);
        }
        nbt.put("entries", list);
        return nbt;
    }
}
