/*
 * Immutable record of a player's level change and the aptitude points that came with it. Only the
 * player id is null-checked; both levels are stored exactly as passed.
 */
package com.pelnera.levelingsystem.api.change;

import java.util.Objects;
import java.util.UUID;

public final class PlayerLevelChange {

    private final UUID playerId;
    private final int oldLevel;
    private final int newLevel;
    /**
     * Stored unchecked, so it may be zero or negative as well as positive.
     */
    private final int aptitudePointsDelta;

    public PlayerLevelChange(UUID playerId, int oldLevel, int newLevel, int aptitudePointsDelta) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.aptitudePointsDelta = aptitudePointsDelta;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    public int getAptitudePointsDelta() {
        return aptitudePointsDelta;
    }
}
