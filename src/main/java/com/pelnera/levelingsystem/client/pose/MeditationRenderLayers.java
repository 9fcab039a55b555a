package com.pelnera.levelingsystem.client.pose;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class MeditationRenderLayers {
    private static boolean installed;

    private MeditationRenderLayers() {
    }

    /**
     * Runs at most once, so a repeated AddLayers event cannot stack a second layer on each
     * renderer.
     */
    public static synchronized void install(EntityRenderersEvent.AddLayers event) {
        if (installed) {
            return;
        }
        installed = true;
        for (PlayerSkin.Model skin : event.getSkins()) {
            Object rawRenderer = event.getSkin(skin);
            // Renderers that are not PlayerRenderer are skipped. Only the slim skin gets the
            // narrow-arm limb model.
            if (rawRenderer instanceof PlayerRenderer playerRenderer) {
                playerRenderer.addLayer(new MeditationRenderLayer(playerRenderer, skin == PlayerSkin.Model.SLIM));
            }
        }
    }
}
