/*
 * Turns a player's aptitude allocation into vanilla attribute modifiers. reconcile first builds
 * the effective allocation, limited by the configured aptitude cap and the earned entitlement, and
 * derives AptitudeEffects from it. It then passes each stat to replace with a fixed UUID, so
 * repeated calls keep one modifier per stat instead of stacking new ones. A call with unchanged
 * values leaves the attributes untouched.
 */
package com.pelnera.levelingsystem.forge1201.attribute;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.stats.AptitudeEffects;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class AttributeReconciler {
    /**
     * Fixed ids let replace find its own modifier on later calls. Changing one would leave a
     * modifier added under the old id in place, with nothing left to remove it.
     */
    private static final UUID HEALTH = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc401");
    private static final UUID ARMOR = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc402");
    private static final UUID TOUGHNESS = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc403");
    private static final UUID SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc405");
    private static final UUID LUCK = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc406");
    private static final UUID ATTACK_SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc407");

    private AttributeReconciler() {
    }

    public static void reconcile(ServerPlayer player, PlayerProgressData data) {
        AptitudeAllocation effective = AptitudeAllocation.effective(
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        AptitudeEffects effects = AptitudeEffects.calculate(effective);
        replace(player, Attributes.f_22276_, HEALTH, "Sol leveling health", effects.getMaxHealth(), AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.f_22284_, ARMOR, "Sol leveling armor", effects.getArmor(), AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.f_22285_, TOUGHNESS, "Sol leveling toughness", effects.getToughness(), AttributeModifier.Operation.ADDITION);
        // Movement uses MULTIPLY_BASE, attack speed MULTIPLY_TOTAL and the others ADDITION. So a
        // movement effect of 0.1 adds 10 percent of the base value rather than a flat 0.1.
        replace(player, Attributes.f_22279_, SPEED, "Sol leveling movement", effects.getMovementSpeed(), AttributeModifier.Operation.MULTIPLY_BASE);
        replace(player, Attributes.f_22283_, ATTACK_SPEED, "Sol leveling attack speed", effects.getAttackSpeed(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        replace(player, Attributes.f_22286_, LUCK, "Sol leveling luck", effects.getLuckAttribute(), AttributeModifier.Operation.ADDITION);

        // After the modifiers change, the value read by m_21223_ can exceed the ceiling read by
        // m_21233_, for example when a smaller health bonus lowers the maximum. In that case it is
        // set down to the ceiling.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    private static void replace(ServerPlayer player, Attribute attribute, UUID id, String name, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        // If a modifier with the same amount and operation is already present, nothing is touched,
        // so calls with unchanged stats cause no attribute updates.
        AttributeModifier old = instance.m_22111_(id);
        if (old != null && old.m_22218_() == amount && old.m_22217_() == operation) {
            return;
        }
        if (old != null) {
            instance.m_22130_(old);
        }
        // Amounts within 1e-7 of zero count as no bonus. The old modifier is already gone and none
        // is added, so a stat reset to 0 leaves no leftover entry.
        if (Math.abs(amount) > 1.0E-7) {
            instance.m_22118_(new AttributeModifier(id, name, amount, operation));
        }
    }
}
