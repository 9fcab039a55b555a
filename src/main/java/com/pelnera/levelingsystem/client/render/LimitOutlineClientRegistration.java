/*
 * Registers a client reload listener that forwards every resource reload to
 * LimitBreakerTargetRenderer.requestReload(); the class keeps no state.
 */
package com.pelnera.levelingsystem.client.render;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Dist.CLIENT limits this subscriber to the client, and the MOD bus is where the reload-listener
 * registration event is posted.
 */
@EventBusSubscriber(
        modid = "solslevelingsystem",
        bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class LimitOutlineClientRegistration {
    private LimitOutlineClientRegistration() {
    }

    // Asks the target renderer to reload whenever client resources are reloaded.
    @SubscribeEvent
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // The cast makes the lambda a ResourceManagerReloadListener, and the resource manager
        // passed in is unused.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager ->
                LimitBreakerTargetRenderer.requestReload());
    }
}
