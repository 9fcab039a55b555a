/*
 * Maps an item stack to a tooltip classification on the client. The item's registry id looks up an
 * explicit entry in ClientClassificationOverrides, WeaponClassifier combines that entry with the
 * stack, and the resulting WeaponClassification is translated into the local enum. Each enum
 * constant carries the two translation keys the tooltip handler shows.
 */
package com.pelnera.levelingsystem.client.input;

import com.pelnera.levelingsystem.client.state.ClientClassificationOverrides;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.neoforge1211.mastery.WeaponClassifier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class ClientItemClassifier {

    private ClientItemClassifier() {
    }

    static Classification classify(ItemStack stack) {
        // Null or empty stacks give a null id, which is still passed on to the overrides lookup
        // and the classifier.
        ResourceLocation itemId = stack == null || stack.isEmpty()
                ? null
                : BuiltInRegistries.ITEM.getKey(stack.getItem());
        WeaponClassification classification = WeaponClassifier.classifyWithExplicit(
                stack, ClientClassificationOverrides.get(itemId));
        if (classification == WeaponClassification.EXCLUDED) {
            return Classification.EXCLUDED;
        }
        if (classification == WeaponClassification.UNARMED) {
            return Classification.UNARMED;
        }
        if (classification == WeaponClassification.HYBRID) {
            return Classification.HYBRID;
        }
        if (classification == WeaponClassification.MELEE) {
            return Classification.MELEE;
        }
        if (classification == WeaponClassification.RANGED) {
            return Classification.RANGED;
        }
        // Any other WeaponClassification value falls through to NONE, which makes the tooltip
        // handler add nothing.
        return Classification.NONE;
    }

    /**
     * Each constant pairs a label key with a key naming what the item contributes to; NONE's keys
     * are empty because the tooltip handler returns before using them.
     */
    enum Classification {
        NONE("", ""),
        MELEE("tooltip.solslevelingsystem.classification.melee",
                "tooltip.solslevelingsystem.contributes.weapon"),
        RANGED("tooltip.solslevelingsystem.classification.ranged",
                "tooltip.solslevelingsystem.contributes.range"),
        HYBRID("tooltip.solslevelingsystem.classification.hybrid",
                "tooltip.solslevelingsystem.contributes.hybrid"),
        UNARMED("tooltip.solslevelingsystem.classification.unarmed",
                "tooltip.solslevelingsystem.contributes.str"),
        EXCLUDED("tooltip.solslevelingsystem.classification.excluded",
                "tooltip.solslevelingsystem.contributes.none");

        final String classificationKey;
        final String masteryKey;

        Classification(String classificationKey, String masteryKey) {
            this.classificationKey = classificationKey;
            this.masteryKey = masteryKey;
        }
    }
}
