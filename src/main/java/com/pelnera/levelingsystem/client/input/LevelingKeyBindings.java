/*
 * Client-only subscriber on the mod event bus. It registers the open-screen key mapping, installs
 * the client network handler and the HUD renderer during client setup, and forwards the entity
 * layer event to MeditationRenderLayers. Each handler is independent, and the setup work is
 * deferred to the main thread.
 */
package com.pelnera.levelingsystem.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelnera.levelingsystem.client.hud.AdaptationHudRenderer;
import com.pelnera.levelingsystem.client.pose.MeditationRenderLayers;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class LevelingKeyBindings {
    /**
     * Binds Y by default. The IN_GAME conflict context makes the binding active only while no
     * screen is open.
     */
    public static final KeyMapping OPEN_SCREEN = new KeyMapping("key.solslevelingsystem.open",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y,
            "key.categories.solslevelingsystem");

    private LevelingKeyBindings() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_SCREEN);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup handlers may run off the main thread, so enqueueWork runs both installs
        // later on the main thread.
        event.enqueueWork(new Runnable() {
            @Override
            public void run() {
                LevelingNetwork.installClientHandler(ClientNetworkHandler.INSTANCE);
                AdaptationHudRenderer.install();
            }
        });
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        MeditationRenderLayers.install(event);
    }
}
