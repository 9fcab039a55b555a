/*
 * Recomputes five attribute modifiers on a player from their progress data, the held item's weapon
 * class, balance values and config. reconcile sums the mastery passive amounts for one speed, one
 * knockback and one armor modifier, and each goes through replace, which keeps an identical
 * modifier and otherwise removes the old one and adds the new one only if the amount is nonzero.
 * The steadfast knockback modifier and the adaptation toughness modifier are computed separately
 * from defense aptitude rules. Fixed UUIDs let each call find and replace its own earlier
 * modifier, so repeated calls do not stack.
 */
package com.pelnera.levelingsystem.forge1165.attribute;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.mastery.WeaponClassifier;

import java.util.UUID;

import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;

public final class PassiveAttributeReconciler {
    /**
     * Each managed modifier has its own fixed id; ROOTED_RESIST and STEADFAST_RESIST share one
     * attribute instance but stay separate so each can be found and removed on its own.
     */
    private static final UUID WEAPON_SPEED =
            UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc411");
    private static final UUID ROOTED_RESIST =
            UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc412");
    private static final UUID STEADFAST_RESIST =
            UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc413");
    private static final UUID MASTERY_ARMOR =
            UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc414");
    private static final UUID ADAPTATION_TOUGHNESS =
            UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc415");

    private PassiveAttributeReconciler() {
    }

    public static void reconcile(ServerPlayerEntity player, PlayerProgressData data) {
        int cap = LevelingCommonConfig.masteryCap();
        WeaponClassification held = WeaponClassifier.classify(player.func_184614_ca());
        // HYBRID counts as melee; any class that is neither melee nor unarmed yields 0.0 for
        // speed, resistance and armor, so replace strips all three.
        boolean melee = held == WeaponClassification.MELEE || held == WeaponClassification.HYBRID;
        boolean unarmed = held == WeaponClassification.UNARMED;

        BalanceParameters.Snapshot balance = BalanceParameters.get();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        // Passive amounts are summed and may go negative: with balanced_grip_i at 0.1 and a
        // heavy_grip penalty of 0.15, speed is -0.05 and is still applied, since only exactly zero
        // is skipped.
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

        // Rooted Stance (melee) and Iron Body (unarmed) never stack: only the one matching the held weapon applies.
        double resistance = 0.0;
        if (melee && PassiveCatalog.isActive(data, "solslevelingsystem:weap/rooted_stance", cap, passives)) {
            resistance += balance.passive("rooted_stance_knockback_resistance");
        } else if (unarmed && PassiveCatalog.isActive(data, "solslevelingsystem:str/iron_body", cap, passives)) {
            resistance += balance.passive("str_iron_body_knockback_resist");
        }

        // Same rule for armor: Rooted Stance and Iron Body don't stack.
        double armor = 0.0;
        if (melee && PassiveCatalog.isActive(data, "solslevelingsystem:weap/rooted_stance", cap, passives)) {
            armor += balance.passive("weap_rooted_stance_armor");
        } else if (unarmed && PassiveCatalog.isActive(data, "solslevelingsystem:str/iron_body", cap, passives)) {
            armor += balance.passive("str_iron_body_armor");
        }

        // Speed uses MULTIPLY_BASE, so it scales the attribute's base value, while knockback
        // resistance and armor are flat ADDITION amounts.
        replace(player.func_110148_a(Attributes.field_233825_h_), WEAPON_SPEED,
                "Sol leveling mastery attack speed", speed, AttributeModifier.Operation.MULTIPLY_BASE);
        replace(player.func_110148_a(Attributes.field_233820_c_), ROOTED_RESIST,
                "Sol leveling mastery knockback resistance", resistance, AttributeModifier.Operation.ADDITION);
        replace(player.func_110148_a(Attributes.field_233826_i_), MASTERY_ARMOR,
                "Sol leveling mastery armor", armor, AttributeModifier.Operation.ADDITION);
        // Steadfast runs after the rooted knockback modifier was replaced on the same instance, so
        // its headroom calculation reads the value with that change already in place.
        reconcileSteadfast(player, data);
        reconcileAdaptationIronSkin(player, data);
    }

    private static void reconcileAdaptationIronSkin(ServerPlayerEntity player, PlayerProgressData data) {
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        int level = data.getAptitudePassiveLevel("solslevelingsystem:def/adaptation");
        // Every condition must hold, checked left to right: global switch, per-passive toggle,
        // level above 0, the player level needed for that passive level, and the defense rank
        // needed for it; a level of 0 stops before any threshold lookup.
        boolean active = LevelingCommonConfig.PASSIVES_ENABLED.get()
                && data.isAptitudePassiveEnabled("solslevelingsystem:def/adaptation")
                && level > 0
                && data.playerLevel(LevelingCommonConfig.playerCap())
                        >= LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(
                                "solslevelingsystem:def/adaptation", level)
                && allocation.rank("solslevelingsystem:def")
                        >= DefensePassiveRules.requiredAptitudeRank(
                                "solslevelingsystem:def/adaptation", level);
        // An inactive passive gives 0.0, which makes replace remove any earlier toughness
        // modifier.
        double toughness = active
                ? DefensePassiveRules.adaptationIronSkinToughness(level)
                : 0.0;
        replace(player.func_110148_a(Attributes.field_233827_j_), ADAPTATION_TOUGHNESS,
                "Sol leveling adaptation iron skin", toughness, AttributeModifier.Operation.ADDITION);
    }

    private static void reconcileSteadfast(ServerPlayerEntity player, PlayerProgressData data) {
        ModifiableAttributeInstance instance = player.func_110148_a(Attributes.field_233820_c_);
        if (instance == null) {
            return;
        }
        // The old steadfast modifier is removed before anything else, so an inactive passive
        // leaves none behind and the baseline read below excludes steadfast's own earlier amount;
        // otherwise each call would shrink the headroom by what it added last time.
        AttributeModifier old = instance.func_111127_a(STEADFAST_RESIST);
        if (old != null) instance.func_111124_b(old);
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        int level = data.getAptitudePassiveLevel("solslevelingsystem:def/steadfast");
        boolean active = LevelingCommonConfig.PASSIVES_ENABLED.get()
                && data.isAptitudePassiveEnabled("solslevelingsystem:def/steadfast")
                && level > 0
                && data.playerLevel(LevelingCommonConfig.playerCap())
                        >= LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(
                                "solslevelingsystem:def/steadfast", level)
                && allocation.rank("solslevelingsystem:def")
                        >= DefensePassiveRules.requiredAptitudeRank(
                                "solslevelingsystem:def/steadfast", level);
        if (!active) {
            return;
        }
        // Clamp the final KB resist to the cap: the modifier applies on top of the current value, so size it for the remaining headroom.
        double baseline = instance.func_111126_e();
        double cap = LevelingCommonConfig.FINAL_KNOCKBACK_RESISTANCE_CAP.get();
        // Worked case: baseline 0.6, cap 1.0, steadfast 0.5 gives min(0.5, 0.4) = 0.4, ending at
        // 1.0; with a baseline of 1.2 the result is -0.2, a negative modifier that pulls the value
        // back down to the cap.
        double desired = Math.min(DefensePassiveRules.steadfastResistance(level), cap - baseline);
        // A near-zero amount, such as a baseline already exactly at the cap, adds no modifier.
        if (Math.abs(desired) > 1.0E-7) {
            instance.func_233767_b_(new AttributeModifier(STEADFAST_RESIST,
                    "Sol leveling steadfast", desired, AttributeModifier.Operation.ADDITION));
        }
    }

    private static void replace(ModifiableAttributeInstance instance, UUID id, String name,
                                double amount, AttributeModifier.Operation operation) {
        // A missing attribute instance is skipped silently, leaving that modifier untouched.
        if (instance == null) {
            return;
        }
        // Respect the off switch: with passives disabled every managed modifier is stripped (desired 0 → removed below).
        double effectiveAmount = LevelingCommonConfig.PASSIVES_ENABLED.get() ? amount : 0.0;
        AttributeModifier old = instance.func_111127_a(id);
        // An existing modifier with the same nonzero amount, compared exactly through
        // Double.compare, and the same operation is kept as is, so no modifier is removed and
        // re-added; any difference, including a changed operation, triggers a replacement.
        if (old != null
                && effectiveAmount != 0.0
                && Double.compare(old.func_111164_d(), effectiveAmount) == 0
                && old.func_220375_c() == operation) {
            return;
        }
        if (old != null) {
            instance.func_111124_b(old);
        }
        // A zero amount, whether computed or forced by disabled passives, leaves the attribute
        // with no modifier under this id.
        if (effectiveAmount != 0.0) {
            instance.func_233767_b_(new AttributeModifier(id, name, effectiveAmount, operation));
        }
    }
}
