/*
 * Immutable event carrying one player's change in a mastery's level, from oldLevel to newLevel;
 * all four values are fixed in the constructor and exposed only through getters.
 */
package com.pelnera.levelingsystem.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public final class MasteryLevelChangedEvent extends Event {

    private final ServerPlayer player;
    private final String masteryId;
    private final int oldLevel;
    /**
     * The constructor sets no relation to oldLevel, so listeners cannot assume the level rose.
     */
    private final int newLevel;

    /**
     * Values are stored exactly as passed; the mastery id is one of the MasteryIds values.
     */
    public MasteryLevelChangedEvent(ServerPlayer player, String masteryId, int oldLevel, int newLevel) {
        this.player = player;
        this.masteryId = masteryId;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public ServerPlayer getPlayer() {
        return player;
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
