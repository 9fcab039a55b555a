/*
 * Lists five actions, each with a fixed integer network ID from 0 to 4; byNetworkId maps an ID
 * back and returns UPGRADE for any unmatched value, such as 7.
 */
package com.pelnera.levelingsystem.core.passive;

public enum VitalityPassiveAction {
    UPGRADE(0),
    DOWNGRADE(1),
    TOGGLE(2),
    SELECT(3),
    RESET_MASTERY(4);

    private final int networkId;

    VitalityPassiveAction(int networkId) { this.networkId = networkId; }
    public int getNetworkId() { return networkId; }

    public static VitalityPassiveAction byNetworkId(int networkId) {
        for (VitalityPassiveAction action : values()) {
            if (action.networkId == networkId) return action;
        }
        return UPGRADE;
    }
}
