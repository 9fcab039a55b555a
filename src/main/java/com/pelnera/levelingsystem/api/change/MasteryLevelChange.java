/*
 * Immutable record of one mastery's level moving from oldLevel to newLevel for a player. Null
 * player or mastery ids are rejected with a NullPointerException naming the field. The levels are
 * stored as given, with no check that they differ or which one is larger.
 */
package com.pelnera.levelingsystem.api.change;

import java.util.Objects;
import java.util.UUID;

public final class MasteryLevelChange {

    private final UUID playerId;
    private final String masteryId;
    private final int oldLevel;
    private final int newLevel;

    public MasteryLevelChange(UUID playerId, String masteryId, int oldLevel, int newLevel) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.masteryId = Objects.requireNonNull(masteryId, "masteryId");
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getMasteryId() {
        return masteryId;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }
}
