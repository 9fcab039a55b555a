/*
 * Static client-side wrappers that send leveling requests through LevelingNetwork. Allocation and
 * respec-quote requests first pass the target map through AptitudeAllocation.sanitized, using the
 * category cap from the client's cached own snapshot. Every call except requestInspect with a null
 * id returns true once the request has been handed to the network layer.
 */
package com.pelnera.levelingsystem.client.input;

import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.util.Map;
import java.util.UUID;

public final class ClientPacketBridge {
    private ClientPacketBridge() {}

    public static boolean requestOwnData() {
        LevelingNetwork.requestOwnSnapshot();
        return true;
    }
    /**
     * The cap is read directly from getOwnSnapshot() with no null check. The sanitized allocation,
     * not the raw map, is what gets sent along with the caller's expected revision.
     */
    public static boolean commitAllocation(long expectedRevision, Map<String, Integer> target) {
        AptitudeAllocation allocation = AptitudeAllocation.sanitized(
                target, ClientLevelingState.getOwnSnapshot().getAptitudeCategoryCap());
        LevelingNetwork.commitAllocation(allocation, expectedRevision);
        return true;
    }
    /**
     * Sanitizes the same way as commitAllocation, but sends a quote request instead of a commit.
     * confirmRespec later takes only a nonce and a revision, not an allocation.
     */
    public static boolean requestRespecQuote(long expectedRevision, Map<String, Integer> target) {
        AptitudeAllocation allocation = AptitudeAllocation.sanitized(
                target, ClientLevelingState.getOwnSnapshot().getAptitudeCategoryCap());
        LevelingNetwork.requestRespecQuote(allocation, expectedRevision);
        return true;
    }
    public static boolean confirmRespec(String nonce, long expectedRevision) {
        LevelingNetwork.confirmRespecQuote(nonce, expectedRevision);
        return true;
    }
    /**
     * A null id sends nothing and returns false. This is the only path in this class that reports
     * false.
     */
    public static boolean requestInspect(UUID playerId) {
        if (playerId == null) return false;
        LevelingNetwork.requestInspect(playerId);
        return true;
    }
    /**
     * Boolean on/off overload; the overload below carries a VitalityPassiveAction instead.
     */
    public static boolean changeVitalityPassive(
            String passiveId, boolean enable, long expectedRevision) {
        LevelingNetwork.changeVitalityPassive(passiveId, enable, expectedRevision);
        return true;
    }
    public static boolean changeVitalityPassive(
            String passiveId,
            VitalityPassiveAction action,
            long expectedRevision) {
        LevelingNetwork.changeVitalityPassive(passiveId, action, expectedRevision);
        return true;
    }
    /**
     * Unlike the other calls, this returns nothing.
     */
    public static void setMeditating(boolean meditating) {
        LevelingNetwork.setMeditating(meditating);
    }
}
