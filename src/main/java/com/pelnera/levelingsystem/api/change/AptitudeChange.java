/*
 * Immutable record of a player's aptitude ranks before and after a change, plus whether the change
 * was a paid respec. The constructor rejects a null player id or allocation with a
 * NullPointerException naming the argument. It copies each allocation's map into an unmodifiable
 * map, so later edits to either allocation do not show through the getters.
 */
package com.pelnera.levelingsystem.api.change;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class AptitudeChange {

    private final UUID playerId;
    private final Map<String, Integer> oldRanks;
    private final Map<String, Integer> newRanks;
    private final boolean paidRespec;

    public AptitudeChange(UUID playerId, AptitudeAllocation oldAllocation, AptitudeAllocation newAllocation, boolean paidRespec) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.oldRanks = immutableRanks(oldAllocation, "oldAllocation");
        this.newRanks = immutableRanks(newAllocation, "newAllocation");
        this.paidRespec = paidRespec;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public Map<String, Integer> getOldRanks() {
        return oldRanks;
    }

    public Map<String, Integer> getNewRanks() {
        return newRanks;
    }

    public boolean isPaidRespec() {
        return paidRespec;
    }

    /**
     * The LinkedHashMap copy keeps the iteration order of asMap's result. The unmodifiable wrapper
     * makes any write through getOldRanks or getNewRanks throw.
     */
    private static Map<String, Integer> immutableRanks(AptitudeAllocation allocation, String name) {
        Objects.requireNonNull(allocation, name);
        return Collections.unmodifiableMap(new LinkedHashMap<>(allocation.asMap()));
    }
}
