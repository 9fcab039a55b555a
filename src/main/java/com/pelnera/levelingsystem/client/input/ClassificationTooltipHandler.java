/*
 * Adds two translated lines to an item's tooltip on the client, a gray classification label
 * followed by a dark-aqua line naming what the item contributes to, both taken from the
 * ClientItemClassifier result.
 */
package com.pelnera.levelingsystem.client.input;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class ClassificationTooltipHandler {

    private ClassificationTooltipHandler() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ClientItemClassifier.Classification classification =
                ClientItemClassifier.classify(event.getItemStack());
        // NONE carries empty translation keys, so returning here keeps blank lines out of the
        // tooltip for unclassified items.
        if (classification == ClientItemClassifier.Classification.NONE) {
            return;
        }
        event.getToolTip().add(Component.translatable(classification.classificationKey)
                .withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(Component.translatable(classification.masteryKey)
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
