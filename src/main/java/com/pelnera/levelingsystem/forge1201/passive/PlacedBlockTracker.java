/*
 * Keeps a world-wide saved set of positions where tracked blocks were placed, keyed by dimension
 * id and packed position and stored on the overworld's data storage. Entries are added on
 * placement, removed when consumed, and shifted with piston movement. Insertion order is kept so
 * that above the entry cap the oldest entries are dropped first. Every change marks the data dirty
 * for saving, and public methods synchronize on the instance.
 */
package com.pelnera.levelingsystem.forge1201.passive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent, bounded ledger used to withhold ordinary block-mining experience from placements. */
public final class PlacedBlockTracker extends SavedData {
    private static final String NAME = "solslevelingsystem-placed-blocks";
    /**
     * When MAX_ENTRIES is exceeded the oldest entries are evicted, so very old placements can lose
     * their mark.
     */
    private static final int MAX_ENTRIES = 100_000;
    private final Set<String> entries = new LinkedHashSet<>();

    public static PlacedBlockTracker get(ServerLevel world) {
        ServerLevel storage = world.m_7654_().m_129783_(); // always overworld for world-global data
        return storage.m_8895_().m_164861_(PlacedBlockTracker::load, PlacedBlockTracker::new, NAME);
    }

    public synchronized void record(ServerLevel world, BlockPos pos) {
        String key = key(world, pos);
        // Only a new key marks the data dirty; recording an existing key keeps its original
        // position in eviction order.
        if (entries.add(key)) {
            while (entries.size() > MAX_ENTRIES) entries.remove(entries.iterator().next());
            m_77762_();
        }
    }

    public synchronized boolean consumePlaced(ServerLevel world, BlockPos pos) {
        boolean removed = entries.remove(key(world, pos));
        if (removed) m_77762_();
        return removed;
    }

    public synchronized boolean isPlaced(ServerLevel world, BlockPos pos) {
        return entries.contains(key(world, pos));
    }

    /** Atomically applies vanilla piston movement: destinations inherit placed status, sources lose it. */
    public synchronized void movePlaced(ServerLevel world, Collection<BlockPos> movedSources,
            Collection<BlockPos> destroyedSources, Direction moveDirection) {
        if (world == null || moveDirection == null) return;
        List<String> destinations = new ArrayList<>();
        boolean changed = false;
        if (movedSources != null) {
            for (BlockPos source : movedSources) {
                if (source != null && entries.remove(key(world, source))) {
                    // Each marked source passes its mark to the position one step along
                    // moveDirection.
                    destinations.add(key(world, source.m_121945_(moveDirection)));
                    changed = true;
                }
            }
        }
        if (destroyedSources != null) {
            for (BlockPos source : destroyedSources) {
                if (source != null) changed |= entries.remove(key(world, source));
            }
        }
        // Destinations are added only after every removal. For a chain with marked blocks at 1 and
        // 2 moving one step, removing source 2 must not erase the mark that block 1 brings to
        // position 2.
        for (String destination : destinations) changed |= entries.add(destination);
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.iterator().next());
            changed = true;
        }
        if (changed) m_77762_();
    }

    private static String key(ServerLevel world, BlockPos pos) {
        return world.m_46472_().m_135782_() + "|" + pos.m_121878_();
    }

    private static PlacedBlockTracker load(CompoundTag nbt) { PlacedBlockTracker t = new PlacedBlockTracker(); t.read(nbt); return t; }
    private synchronized void read(CompoundTag nbt) {
        // Reads the entries list as compound tags.
        ListTag list = nbt.m_128437_("entries", 10);
        for (int i = 0; i < list.size() && entries.size() < MAX_ENTRIES; i++) {
            String key = list.m_128728_(i).m_128461_("key");
            // Keys longer than 160 characters or without the separator are skipped, and loading
            // stops once MAX_ENTRIES keys are held.
            if (key.length() <= 160 && key.contains("|")) entries.add(key);
        }
    }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        for (String key : entries) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("key", key);
            list.add(entry);
        }
        nbt.m_128365_("entries", list);
        return nbt;
    }
}
