/*
 * Applies aptitude bonuses to a server player's vanilla attributes. reconcile caps the stored
 * allocation by the configured cap and the earned entitlement, turns it into stat effects, then
 * passes six attribute and modifier-id pairs through replace. replace keeps, swaps or removes a
 * single transient modifier under a fixed id, so repeated calls leave at most one aptitude
 * modifier per attribute. Transient modifiers are not written to saved player data.
 */
package com.pelnera.levelingsystem.neoforge1211.attribute;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.stats.AptitudeEffects;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Reconciles exactly one effective transient modifier set per Aptitude attribute. */
public final class AttributeReconciler {
    /**
     * replace finds the existing modifier by id, so each id must stay unique to its attribute.
     */
    private static final ResourceLocation HEALTH = id("aptitude_health");
    private static final ResourceLocation ARMOR = id("aptitude_armor");
    private static final ResourceLocation TOUGHNESS = id("aptitude_toughness");
    private static final ResourceLocation SPEED = id("aptitude_speed");
    private static final ResourceLocation LUCK = id("aptitude_luck");
    private static final ResourceLocation ATTACK_SPEED = id("aptitude_attack_speed");

    private AttributeReconciler() {}

    public static void reconcile(ServerPlayer player, PlayerProgressData data) {
        AptitudeAllocation effective = AptitudeAllocation.effective(
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        AptitudeEffects effects = AptitudeEffects.calculate(effective);
        replace(player, Attributes.MAX_HEALTH, HEALTH, "Sol leveling health", effects.getMaxHealth(), AttributeModifier.Operation.ADD_VALUE);
        replace(player, Attributes.ARMOR, ARMOR, "Sol leveling armor", effects.getArmor(), AttributeModifier.Operation.ADD_VALUE);
        replace(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS, "Sol leveling toughness", effects.getToughness(), AttributeModifier.Operation.ADD_VALUE);
        // Movement speed scales the base value, so a base of 0.1 with amount 0.05 adds 0.005.
        // Attack speed multiplies the whole total by one plus the amount.
        replace(player, Attributes.MOVEMENT_SPEED, SPEED, "Sol leveling movement", effects.getMovementSpeed(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        replace(player, Attributes.ATTACK_SPEED, ATTACK_SPEED, "Sol leveling attack speed", effects.getAttackSpeed(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player, Attributes.LUCK, LUCK, "Sol leveling luck", effects.getLuckAttribute(), AttributeModifier.Operation.ADD_VALUE);
        // A lower maximum can leave current health above it, so health 30 under a new maximum of
        // 24 is cut to 24.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    private static void replace(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, String name,
                                double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        // Attributes the player does not have are skipped without error.
        if (instance == null) return;
        AttributeModifier old = instance.getModifier(id);
        // When amount and operation match exactly, the modifier is left alone. Any difference,
        // even in operation only, falls through to removal and re-adding.
        if (old != null && old.amount() == amount && old.operation() == operation) return;
        if (old != null) instance.removeModifier(old);
        // Amounts within 1e-7 of zero count as no bonus: the old modifier is removed and nothing
        // is added in its place.
        if (Math.abs(amount) > 1.0E-7D) {
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path);
    }
}
