/*
 * Recomputes a player's stat modifiers from their aptitude allocation and applies them to six
 * attributes. reconcile derives the effective allocation, turns it into effect amounts and passes
 * each to replace. replace keys each modifier by a fixed UUID, so repeated calls update the
 * existing modifier instead of stacking a new one.
 */
package com.pelnera.levelingsystem.forge1165.attribute;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.stats.AptitudeEffects;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;

import java.util.UUID;

import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;

public final class AttributeReconciler {
    /**
     * Each constant identifies one modifier, letting replace find and swap out the modifier this
     * class added earlier.
     */
    private static final UUID HEALTH = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc401");
    private static final UUID ARMOR = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc402");
    private static final UUID TOUGHNESS = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc403");
    private static final UUID SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc405");
    private static final UUID LUCK = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc406");
    private static final UUID ATTACK_SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc407");

    private AttributeReconciler() {
    }

    public static void reconcile(ServerPlayerEntity player, PlayerProgressData data) {
        // The stored allocation is combined with the configured cap and the earned entitlement
        // before effects are calculated.
        AptitudeAllocation effective = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        AptitudeEffects effects = AptitudeEffects.calculate(effective);
        replace(player, Attributes.field_233818_a_, HEALTH, "Sol leveling health", effects.getMaxHealth(),
                AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.field_233826_i_, ARMOR, "Sol leveling armor", effects.getArmor(),
                AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.field_233827_j_, TOUGHNESS, "Sol leveling toughness", effects.getToughness(),
                AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.field_233821_d_, SPEED, "Sol leveling movement", effects.getMovementSpeed(),
                AttributeModifier.Operation.MULTIPLY_BASE);
        replace(player, Attributes.field_233825_h_, ATTACK_SPEED, "Sol leveling attack speed", effects.getAttackSpeed(),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        replace(player, Attributes.field_233828_k_, LUCK, "Sol leveling luck", effects.getLuckAttribute(),
                AttributeModifier.Operation.ADDITION);
        // This runs after all six replacements, so the comparison sees the updated values. When
        // the first value exceeds the second, it is lowered to the second.
        if (player.func_110143_aJ() > player.func_110138_aP()) {
            player.func_70606_j(player.func_110138_aP());
        }
    }

    private static void replace(ServerPlayerEntity player, Attribute attribute, UUID id, String name,
                                double amount, AttributeModifier.Operation operation) {
        ModifiableAttributeInstance instance = player.func_110148_a(attribute);
        // An attribute the player lacks is skipped without error.
        if (instance == null) {
            return;
        }
        AttributeModifier old = instance.func_111127_a(id);
        // An exact match in amount and operation returns early, so an unchanged value leaves the
        // modifier as it is.
        if (old != null && old.func_111164_d() == amount && old.func_220375_c() == operation) {
            return;
        }
        if (old != null) {
            instance.func_111124_b(old);
        }
        // Amounts within 1e-7 of zero add nothing. For example, an effect of 0.0 removes the old
        // modifier and leaves the attribute without one.
        if (Math.abs(amount) > 1.0e-7) {
            instance.func_233767_b_(new AttributeModifier(id, name, amount, operation));
        }
    }
}
