/*
 * Drives the local player's meditation on the client. enter records a local start through
 * ClientMeditationState and notifies the server once. maintain, called repeatedly, resends the
 * meditating flag every 80 player ticks, and calls enter if not yet active. exit sends false only
 * if a start was sent. reset clears local tracking for every player without any packet.
 */
package com.pelnera.levelingsystem.client.pose;

import com.pelnera.levelingsystem.client.input.ClientPacketBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class ClientMeditationController {
    private static final long HEARTBEAT_TICKS = 80L;
    private static boolean active;
    /**
     * Long.MIN_VALUE means "no heartbeat yet"; maintain only subtracts after enter has stored a
     * real tick.
     */
    private static long lastHeartbeatTick = Long.MIN_VALUE;

    private ClientMeditationController() {}

    public static void enter() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // Called even when already active; beginLocal's putIfAbsent keeps the original start tick.
        ClientMeditationState.beginLocal(player.getUUID());
        if (!active) {
            active = true;
            lastHeartbeatTick = player.tickCount;
            ClientPacketBridge.setMeditating(true);
        }
    }

    public static void maintain() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            reset();
            return;
        }
        if (!active) {
            enter();
            return;
        }
        // Example: entered at tick 100, heartbeats go out at 180, 260, and so on.
        if (player.tickCount - lastHeartbeatTick >= HEARTBEAT_TICKS) {
            lastHeartbeatTick = player.tickCount;
            ClientPacketBridge.setMeditating(true);
        }
    }

    public static void exit() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            ClientMeditationState.endLocal(player.getUUID());
            if (active) {
                ClientPacketBridge.setMeditating(false);
            }
        }
        active = false;
        lastHeartbeatTick = Long.MIN_VALUE;
    }

    public static void reset() {
        active = false;
        lastHeartbeatTick = Long.MIN_VALUE;
        ClientMeditationState.clear();
    }
}
