/*
 * Recomputes a player's transient attribute modifiers from their progress data. Mastery passives,
 * chosen by the held weapon's classification, set attack speed, knockback resistance and armor.
 * The Defense aptitude passives Steadfast and Adaptation set extra knockback resistance and armor
 * toughness. Each modifier has a fixed id, so reconcile can run repeatedly without stacking
 * bonuses. Steadfast is applied after the rooted-stance resistance modifier has been updated,
 * because it caps its own bonus against the attribute's current value, which includes that
 * modifier.
 */
package com.pelnera.levelingsystem.neoforge1211.attribute;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.mastery.WeaponClassifier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Keeps the transient mastery and Aptitude passive attribute modifiers in sync with a player's progress. */
public final class PassiveAttributeReconciler {
    /**
     * Each pass finds its earlier modifier through these stable ids and replaces it, instead of
     * adding another one.
     */
    private static final ResourceLocation WEAPON_SPEED = id("balanced_grip_speed");
    private static final ResourceLocation ROOTED_RESIST = id("rooted_stance_resistance");
    private static final ResourceLocation STEADFAST_RESIST = id("steadfast_resistance");
    private static final ResourceLocation MASTERY_ARMOR = id("mastery_armor");
    private static final ResourceLocation ADAPTATION_TOUGHNESS = id("adaptation_iron_skin");

    private PassiveAttributeReconciler() {}

    public static void reconcile(ServerPlayer player, PlayerProgressData data) {
        int cap = LevelingCommonConfig.masteryCap();
        WeaponClassification held = WeaponClassifier.classify(player.getMainHandItem());
        // HYBRID counts as melee. For any other classification, neither branch runs, all three
        // amounts stay 0.0, and replace removes the modifiers.
        boolean melee = held == WeaponClassification.MELEE || held == WeaponClassification.HYBRID;
        boolean unarmed = held == WeaponClassification.UNARMED;
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();

        double speed = 0.0;
        if (melee) {
            if (PassiveCatalog.isActive(data, "solslevelingsystem:weap/balanced_grip_i", cap, passives)) {
                speed += balance.passive("balanced_grip_i_attack_speed");
            }
            if (PassiveCatalog.isActive(data, "solslevelingsystem:weap/heavy_grip", cap, passives)) {
                speed -= balance.passive("weap_heavy_grip_speed_penalty");
            }
            if (PassiveCatalog.isActive(data, "solslevelingsystem:weap/balanced_grip_ii", cap, passives)) {
                speed += balance.passive("balanced_grip_ii_attack_speed");
            }
            if (PassiveCatalog.isActive(data, "solslevelingsystem:weap/weapon_master", cap, passives)) {
                speed += balance.passive("weap_master_attack_speed");
            }
        } else if (unarmed && PassiveCatalog.isActive(data, "solslevelingsystem:str/flurry", cap, passives)) {
            speed += balance.passive("str_flurry_attack_speed");
        }

        double resistance = 0.0;
        // Rooted stance and iron body write to the same ROOTED_RESIST id; the held classification
        // picks which one applies.
        if (melee && PassiveCatalog.isActive(data, "solslevelingsystem:weap/rooted_stance", cap, passives)) {
            resistance += balance.passive("rooted_stance_knockback_resistance");
        } else if (unarmed && PassiveCatalog.isActive(data, "solslevelingsystem:str/iron_body", cap, passives)) {
            resistance += balance.passive("str_iron_body_knockback_resist");
        }

        double armor = 0.0;
        if (melee && PassiveCatalog.isActive(data, "solslevelingsystem:weap/rooted_stance", cap, passives)) {
            armor += balance.passive("weap_rooted_stance_armor");
        } else if (unarmed && PassiveCatalog.isActive(data, "solslevelingsystem:str/iron_body", cap, passives)) {
            armor += balance.passive("str_iron_body_armor");
        }

        // A disabled passives config zeroes every amount inside replace, so switching it off
        // removes these modifiers on the next pass.
        replace(player.getAttribute(Attributes.ATTACK_SPEED), WEAPON_SPEED,
                speed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        replace(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), ROOTED_RESIST,
                resistance, AttributeModifier.Operation.ADD_VALUE);
        replace(player.getAttribute(Attributes.ARMOR), MASTERY_ARMOR, armor,
                AttributeModifier.Operation.ADD_VALUE);
        // This must come after the ROOTED_RESIST update above, because Steadfast reads the
        // knockback value that already includes it.
        reconcileSteadfast(player, data);
        reconcileAdaptationIronSkin(player, data);
    }

    private static void reconcileAdaptationIronSkin(ServerPlayer player, PlayerProgressData data) {
        // The Defense rank is read from the effective allocation, computed from the aptitude cap
        // and earned entitlement, not from the stored allocation as-is.
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        int passiveLevel = data.getAptitudePassiveLevel("solslevelingsystem:def/adaptation");
        // All five checks must hold: passives on, this passive toggled on, a positive level, the
        // player level requirement, and the Defense rank requirement for that level.
        boolean active = LevelingCommonConfig.PASSIVES_ENABLED.get()
                && data.isAptitudePassiveEnabled("solslevelingsystem:def/adaptation")
                && passiveLevel > 0
                && data.playerLevel(LevelingCommonConfig.playerCap())
                >= LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel("solslevelingsystem:def/adaptation", passiveLevel)
                && allocation.rank("solslevelingsystem:def") >= DefensePassiveRules.requiredAptitudeRank(
                "solslevelingsystem:def/adaptation", passiveLevel);
        // When inactive, the amount is 0.0 and replace removes any leftover toughness modifier.
        double toughness = active ? DefensePassiveRules.adaptationIronSkinToughness(passiveLevel) : 0.0;
        replace(player.getAttribute(Attributes.ARMOR_TOUGHNESS), ADAPTATION_TOUGHNESS,
                toughness, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void reconcileSteadfast(ServerPlayer player, PlayerProgressData data) {
        AttributeInstance instance =
                player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (instance == null) return;

        // The old bonus is removed before the activity checks, so an inactive passive leaves none
        // behind. Removing it also keeps it out of the baseline read below.
        AttributeModifier old = instance.getModifier(STEADFAST_RESIST);
        if (old != null) {
            instance.removeModifier(old);
        }

        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());

        int passiveLevel = data.getAptitudePassiveLevel("solslevelingsystem:def/steadfast");
        boolean active = LevelingCommonConfig.PASSIVES_ENABLED.get()
                && data.isAptitudePassiveEnabled("solslevelingsystem:def/steadfast")
                && passiveLevel > 0
                && data.playerLevel(LevelingCommonConfig.playerCap())
                >= LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel("solslevelingsystem:def/steadfast", passiveLevel)
                && allocation.rank("solslevelingsystem:def") >= DefensePassiveRules.requiredAptitudeRank(
                "solslevelingsystem:def/steadfast", passiveLevel);
        if (!active) return;

        // Limit the bonus so the final knockback resistance stays within the configured cap.
        double baseline = instance.getValue();
        double cap = LevelingCommonConfig.FINAL_KNOCKBACK_RESISTANCE_CAP.get();
        // With a cap of 1.0, a baseline of 0.7 and a Steadfast value of 0.5, desired is 0.3. With
        // a baseline of 1.2, desired is -0.2, which pulls the final value back down to the cap.
        double desired = Math.min(DefensePassiveRules.steadfastResistance(passiveLevel), cap - baseline);
        // Amounts within 1e-7 of zero are skipped, so no near-empty modifier is added.
        if (Math.abs(desired) > 1.0E-7) {
            instance.addTransientModifier(new AttributeModifier(STEADFAST_RESIST, desired,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Replaces the modifier under this id with one of the given amount and operation; an amount of
     * zero removes it, and a null attribute instance is ignored.
     */
    private static void replace(AttributeInstance instance,
                                ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        if (instance == null) return;
        double effectiveAmount = LevelingCommonConfig.PASSIVES_ENABLED.get() ? amount : 0.0;
        AttributeModifier old = instance.getModifier(id);
        // It returns early only when the existing modifier already has exactly this non-zero
        // amount and operation. Otherwise it removes the old one and adds a fresh one, or adds
        // nothing for zero.
        if (old != null && effectiveAmount != 0.0
                && Double.compare(old.amount(), effectiveAmount) == 0 && old.operation() == operation) {
            return;
        }
        if (old != null) instance.removeModifier(old);
        if (effectiveAmount != 0.0) {
            instance.addTransientModifier(new AttributeModifier(id, effectiveAmount, operation));
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path);
    }
}
