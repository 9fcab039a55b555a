package com.pelnera.levelingsystem.client.pose;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class MeditationRenderLayers {
    private static final Set<PlayerRenderer> DECORATED = Collections.newSetFromMap(new WeakHashMap<>());

    private MeditationRenderLayers() {
    }

    /**
     * Adds the layer at most once per renderer, so a repeated AddLayers event cannot stack a
     * second layer on each renderer.
     */
    public static synchronized void install(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            Object rawRenderer = event.getSkin(skin);
            // Renderers that are not PlayerRenderer are skipped. Only the slim skin gets the
            // narrow-arm limb model.
            if (rawRenderer instanceof PlayerRenderer playerRenderer && DECORATED.add(playerRenderer)) {
                playerRenderer.addLayer(new MeditationRenderLayer(playerRenderer, skin == PlayerSkin.Model.SLIM));
            }
        }
    }
}
