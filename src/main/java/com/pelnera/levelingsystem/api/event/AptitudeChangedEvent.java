/*
 * NeoForge bus event that carries a player's aptitude allocation before and after a change, and
 * whether the change was a paid respec. Unlike AptitudeChange, it checks nothing for null and
 * keeps the very allocation objects it was given rather than copies of them.
 */
package com.pelnera.levelingsystem.api.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public final class AptitudeChangedEvent extends Event {

    private final ServerPlayer player;
    private final AptitudeAllocation oldAllocation;
    private final AptitudeAllocation newAllocation;
    private final boolean paidRespec;

    public AptitudeChangedEvent(ServerPlayer player, AptitudeAllocation oldAllocation, AptitudeAllocation newAllocation, boolean paidRespec) {
        this.player = player;
        this.oldAllocation = oldAllocation;
        this.newAllocation = newAllocation;
        this.paidRespec = paidRespec;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public AptitudeAllocation getOldAllocation() {
        return oldAllocation;
    }

    public AptitudeAllocation getNewAllocation() {
        return newAllocation;
    }

    public boolean isPaidRespec() {
        return paidRespec;
    }
}
