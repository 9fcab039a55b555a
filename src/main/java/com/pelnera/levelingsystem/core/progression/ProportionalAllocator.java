/*
 * Splits a pool into whole-number shares in proportion to per-UUID weights. Each entry first gets
 * the floor of its exact share. The units lost to flooring then go one at a time to the largest
 * fractional remainders, and ties and output order follow each UUID's string form, so equal inputs
 * give equal results.
 */
package com.pelnera.levelingsystem.core.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Exact nonnegative integer split with largest-remainder distribution. */
public final class ProportionalAllocator {
 private ProportionalAllocator() {}

 public static Map<UUID, Long> allocate(long pool, Map<UUID, Long> weights) {
  long boundedPool = Math.max(0L, pool);
  List<Entry> accepted = new ArrayList<>();
  long totalWeight = 0L;
  if (weights != null) {
   for (Map.Entry<UUID, Long> source : weights.entrySet()) {
    long weight =
        source.getValue() == null ? 0L : Math.max(0L, source.getValue());
    // Drops null keys, null or nonpositive weights, and any weight that would overflow the running
    // total.
    if (source.getKey() == null || weight <= 0L ||
        Long.MAX_VALUE - totalWeight < weight)
     continue;
    totalWeight += weight;
    accepted.add(new Entry(source.getKey(), weight));
   }
  }
  Map<UUID, Long> result = new LinkedHashMap<>();
  if (totalWeight <= 0L || accepted.isEmpty())
   return result;

  long paid = 0L;
  for (Entry entry : accepted) {
   double exact =
       (double)boundedPool * (double)entry.weight /
       (double)totalWeight;
   entry.award = (long)Math.floor(exact);
   entry.remainder = exact - entry.award;
   paid += entry.award;
  }
  // A pool of 10 over three equal weights gives 3 each with 1 left over, and that unit goes to the
  // smallest UUID string.
  Collections.sort(accepted,
                   Comparator
                       .comparingDouble((Entry entry) -> entry.remainder)
                       .reversed()
                       .thenComparing(entry -> entry.id.toString()));
  long remaining = boundedPool - paid;
  int index = 0;
  // The modulo wraps back to the first entry if more units remain than there are entries.
  while (remaining > 0L) {
   accepted.get(index % accepted.size()).award += 1L;
   remaining--;
   index++;
  }
  Collections.sort(accepted,
                   Comparator.comparing(entry -> entry.id.toString()));
  for (Entry entry : accepted) result.put(entry.id, entry.award);
  return result;
 }

 private static final class Entry {
  final UUID id;
  final long weight;
  long award;
  double remainder;

  Entry(UUID id, long weight) {
   this.id = id;
   this.weight = weight;
  }
 }
}
