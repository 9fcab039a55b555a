/*
 * NeoForge bus event fired with a player's old and new level and the aptitude points granted;
 * every value is stored as passed, with no null or range check.
 */
package com.pelnera.levelingsystem.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public final class PlayerLevelChangedEvent extends Event {

    private final ServerPlayer player;
    private final int oldLevel;
    private final int newLevel;
    /**
     * Named as points granted, but any int is accepted, including zero or a negative value.
     */
    private final int aptitudePointsGranted;

    public PlayerLevelChangedEvent(ServerPlayer player, int oldLevel, int newLevel, int aptitudePointsGranted) {
        this.player = player;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.aptitudePointsGranted = aptitudePointsGranted;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    public int getAptitudePointsGranted() {
        return aptitudePointsGranted;
    }
}
