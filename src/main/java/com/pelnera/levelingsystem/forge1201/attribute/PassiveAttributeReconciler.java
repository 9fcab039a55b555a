/*
 * Applies passive bonuses from weapon mastery and from the Defense steadfast passive as attribute
 * modifiers. reconcile classifies the held item. A melee or hybrid weapon can gain attack speed
 * from a balanced grip tier and knockback resistance from rooted stance, each written through
 * replace under its own fixed UUID. reconcileSteadfast then rebuilds a separate
 * knockback-resistance modifier, limited so the total does not pass the configured final cap.
 * Because the held item is read on each call, the weapon modifiers reflect whatever was held at
 * the last call.
 */
package com.pelnera.levelingsystem.forge1201.attribute;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.mastery.WeaponClassifier;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class PassiveAttributeReconciler {
    private static final UUID WEAPON_SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc411");
    private static final UUID ROOTED_RESIST = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc412");
    private static final UUID STEADFAST_RESIST = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc413");

    private PassiveAttributeReconciler() {
    }

    public static void reconcile(ServerPlayer player, PlayerProgressData data) {
        int cap = LevelingCommonConfig.masteryCap();
        WeaponClassification held = WeaponClassifier.classify(player.m_21205_());
        // HYBRID items count as melee here, so they qualify for both grip and rooted stance
        // bonuses.
        boolean melee = held == WeaponClassification.MELEE || held == WeaponClassification.HYBRID;
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        double speed = 0.0;
        // Tier II is checked first, so a player with both grip tiers gets only the tier II value,
        // not the sum of both.
        if (melee && PassiveCatalog.isActive(data, "solslevelingsystem:weap/balanced_grip_ii", cap, passives)) {
            speed = balance.passive("balanced_grip_ii_attack_speed");
        } else if (melee && PassiveCatalog.isActive(data, "solslevelingsystem:weap/balanced_grip_i", cap, passives)) {
            speed = balance.passive("balanced_grip_i_attack_speed");
        }
        double resistance = melee && PassiveCatalog.isActive(data, "solslevelingsystem:weap/rooted_stance", cap, passives)
                ? balance.passive("rooted_stance_knockback_resistance")
                : 0.0;
        // Both modifiers are written even when the amount is 0. Switching to a non-melee item or
        // losing a passive therefore removes the modifier added earlier.
        replace(player.m_21051_(Attributes.f_22283_), WEAPON_SPEED, "Sol leveling balanced grip", speed, AttributeModifier.Operation.MULTIPLY_BASE);
        replace(player.m_21051_(Attributes.f_22278_), ROOTED_RESIST, "Sol leveling rooted stance", resistance, AttributeModifier.Operation.ADDITION);
        reconcileSteadfast(player, data);
    }

    private static void reconcileSteadfast(ServerPlayer player, PlayerProgressData data) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22278_);
        if (instance == null) {
            return;
        }
        // The old steadfast modifier is always removed first. This way an inactive passive leaves
        // nothing behind, and the baseline read below excludes steadfast's own share; otherwise
        // the headroom under the cap would shrink on every call.
        AttributeModifier old = instance.m_22111_(STEADFAST_RESIST);
        if (old != null) {
            instance.m_22130_(old);
        }
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        int passiveLevel = data.getAptitudePassiveLevel("solslevelingsystem:def/steadfast");
        // Every condition must hold: the global passives switch, the player's own toggle for
        // steadfast, a passive level above 0, a player level at least the configured requirement
        // for that level, and a Defense rank at least the rule's requirement.
        boolean active = LevelingCommonConfig.PASSIVES_ENABLED.get()
                && data.isAptitudePassiveEnabled("solslevelingsystem:def/steadfast")
                && passiveLevel > 0
                && data.playerLevel(LevelingCommonConfig.playerCap())
                >= LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel("solslevelingsystem:def/steadfast", passiveLevel)
                && allocation.rank("solslevelingsystem:def")
                >= DefensePassiveRules.requiredAptitudeRank("solslevelingsystem:def/steadfast", passiveLevel);
        if (!active) {
            return;
        }
        double baseline = instance.m_22135_();
        double cap = LevelingCommonConfig.FINAL_KNOCKBACK_RESISTANCE_CAP.get();
        // Example: with a cap of 1.0, a baseline of 0.7 and a steadfastResistance of 0.5, desired
        // is min(0.5, 0.3) = 0.3, so the total lands exactly on the cap. If the baseline already
        // exceeds the cap, desired is negative, and the added modifier lowers the total to the
        // cap.
        double desired = Math.min(
                DefensePassiveRules.steadfastResistance(passiveLevel),
                cap - baseline);
        if (Math.abs(desired) > 1.0E-7) {
            instance.m_22118_(new AttributeModifier(
                    STEADFAST_RESIST, "Sol leveling steadfast", desired,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    private static void replace(AttributeInstance instance, UUID id, String name, double amount, AttributeModifier.Operation operation) {
        if (instance == null) {
            return;
        }
        // With passives disabled every amount becomes 0, which removes any existing modifier and
        // adds none.
        double effectiveAmount = LevelingCommonConfig.PASSIVES_ENABLED.get() ? amount : 0.0;
        AttributeModifier old = instance.m_22111_(id);
        // The current modifier is kept only when it is nonzero and matches the new amount exactly
        // under Double.compare and uses the same operation. Any other case falls through to a
        // remove-and-re-add.
        if (old != null && effectiveAmount != 0.0 && Double.compare(old.m_22218_(), effectiveAmount) == 0 && old.m_22217_() == operation) {
            return;
        }
        if (old != null) instance.m_22130_(old);
        if (effectiveAmount != 0.0) {
            instance.m_22118_(new AttributeModifier(id, name, effectiveAmount, operation));
        }
    }
}
