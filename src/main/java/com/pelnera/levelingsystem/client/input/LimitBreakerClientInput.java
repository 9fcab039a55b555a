/*
 * While the limit-breaker offer is active ("offered"), sends the server the sneak key state and
 * whether a screen is open each client tick, tagged with the offer's nonce. A packet goes out when
 * any value changes or after five unchanged ticks. Losing the player or the offer clears all
 * tracking, so the next offer is compared against a blank baseline.
 */
package com.pelnera.levelingsystem.client.input;

import com.pelnera.levelingsystem.client.state.ClientLimitBreakerState;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class LimitBreakerClientInput {
    private static boolean lastPressed;
    private static boolean lastMenu;
    private static long lastNonce;
    private static int heartbeat;

    private LimitBreakerClientInput() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLimitBreakerState.Snapshot state = ClientLimitBreakerState.current();
        if (minecraft.player == null || !"offered".equals(state.mode)) {
            lastNonce = 0L;
            lastPressed = false;
            lastMenu = false;
            heartbeat = 0;
            return;
        }
        boolean pressed = minecraft.options.keyShift.isDown();
        boolean menu = minecraft.screen != null;
        // The || short-circuits, so heartbeat only increments on ticks where nothing changed. The
        // fifth such tick in a row sends a packet and resets the counter.
        if (state.nonce != lastNonce || pressed != lastPressed || menu != lastMenu
                || ++heartbeat >= 5) {
            LevelingNetwork.sendLimitSneakInput(state.nonce, pressed, menu);
            lastNonce = state.nonce;
            lastPressed = pressed;
            lastMenu = menu;
            heartbeat = 0;
        }
    }
}
