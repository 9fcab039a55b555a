/*
 * Handles the client session lifecycle and the key that opens the leveling screen. Login, a
 * respawn clone and a change of connection object each mark a resync as pending; onClientTick then
 * requests the player's own data at once and again every 21 ticks until ClientLevelingState
 * reports a fresh snapshot. Logout resets the shared static fields and clears the client state
 * holders so nothing carries into the next session.
 */
package com.pelnera.levelingsystem.client.input;

import com.pelnera.levelingsystem.client.gui.LevelingScreen;
import com.pelnera.levelingsystem.client.hud.LevelingNotifications;
import com.pelnera.levelingsystem.client.pose.ClientMeditationController;
import com.pelnera.levelingsystem.client.state.ClientAdaptationCueState;
import com.pelnera.levelingsystem.client.state.ClientCapstoneState;
import com.pelnera.levelingsystem.client.state.ClientClassificationOverrides;
import com.pelnera.levelingsystem.client.state.ClientFlowState;
import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.client.state.ClientLimitAudienceState;
import com.pelnera.levelingsystem.client.state.ClientLimitBreakerState;
import com.pelnera.levelingsystem.client.state.ClientNetworkSession;
import com.pelnera.levelingsystem.client.state.ClientNightEyeState;
import com.pelnera.levelingsystem.client.state.ClientPassiveVisualState;
import com.pelnera.levelingsystem.client.state.ClientServerFeatureFlags;
import com.pelnera.levelingsystem.client.state.PublicPlayerLevels;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class ClientInputEvents {
    /**
     * With the countdown in onClientTick, requests go out 21 ticks apart: one tick that sends,
     * then 20 ticks of decrementing.
     */
    private static final int RESYNC_RETRY_INTERVAL_TICKS = 20;

    /**
     * Held as Object and compared only by identity against Minecraft's current connection; set at
     * login or on change, cleared at logout.
     */
    private static Object activeConnection;
    private static boolean resyncPending;
    private static int resyncRetryTicks;

    private ClientInputEvents() {
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Key presses are ignored while any screen is open.
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }
        // Loops to drain every queued press; each one requests fresh own data before opening a new
        // LevelingScreen.
        while (LevelingKeyBindings.OPEN_SCREEN.consumeClick()) {
            ClientPacketBridge.requestOwnData();
            minecraft.setScreen(new LevelingScreen());
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        scheduleResync();
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Recording the connection here keeps the tick handler from treating this same connection
        // as new and starting a second resync.
        activeConnection = Minecraft.getInstance().getConnection();
        ClientNetworkSession.begin(event.getConnection());
        ClientLevelingState.clear();
        scheduleResync();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player and a connection nothing can be requested; a pending resync stays
        // pending for a later tick.
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }

        // A changed connection object means a new session; request fresh data for it.
        if (minecraft.getConnection() != activeConnection) {
            activeConnection = minecraft.getConnection();
            ClientLevelingState.beginOwnResync();
            resyncPending = true;
            resyncRetryTicks = 0;
        }

        if (!resyncPending) {
            return;
        }
        // Stops retrying as soon as the snapshot is fresh, without sending another request.
        if (ClientLevelingState.isOwnSnapshotFresh()) {
            resyncPending = false;
            return;
        }
        // A count of 0, as set when a resync is scheduled, sends the request on the first eligible
        // tick instead of waiting an interval.
        if (resyncRetryTicks <= 0) {
            ClientPacketBridge.requestOwnData();
            resyncRetryTicks = RESYNC_RETRY_INTERVAL_TICKS;
        } else {
            resyncRetryTicks--;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // With activeConnection null, the next non-null connection always compares as different,
        // so the tick handler starts a resync for it.
        activeConnection = null;
        ClientNetworkSession.end();
        resyncPending = false;
        resyncRetryTicks = 0;
        ClientMeditationController.reset();
        ClientLevelingState.clear();
        ClientClassificationOverrides.clear();
        PublicPlayerLevels.clear();
        ClientServerFeatureFlags.clear();
        ClientNetworkHandler.clearPassiveNotificationSession();
        LevelingNotifications.clear();
        ClientAdaptationCueState.clear();
        ClientCapstoneState.clear();
        ClientFlowState.clear();
        ClientNightEyeState.clear();
        ClientLimitBreakerState.clear();
        ClientLimitAudienceState.clear();
        ClientPassiveVisualState.clear();
        DexterityClientHandler.clear();
    }

    /**
     * Zeroing the countdown makes the next eligible tick send a request immediately.
     */
    private static void scheduleResync() {
        resyncPending = true;
        resyncRetryTicks = 0;
        ClientLevelingState.beginOwnResync();
    }
}
