package com.pelnera.levelingsystem.client.gui;
import com.pelnera.levelingsystem.client.state.ClientDefenseRules;
import com.pelnera.levelingsystem.client.state.ClientDexterityRules;
import com.pelnera.levelingsystem.client.state.ClientIntellectRules;
import com.pelnera.levelingsystem.client.state.ClientLuckRules;
import com.pelnera.levelingsystem.client.state.ClientVitalityRules;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.core.passive.IntellectPassiveRules;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveRules;
import com.pelnera.levelingsystem.core.stats.FortuneLootScaling;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;

public final class LevelingScreen extends Screen {
    /**
     * The tooltip is built in a fixed order: title, rank, divider, description, current effects,
     * divider, click hint. The dividers separate the rank header and the effect list from the
     * surrounding text.
     */
    private void appendAptitudeTooltip(String id, int rank, int cap) {
        tooltipLine(aptitudeTitle(id), ChatFormatting.GOLD, ChatFormatting.BOLD);
        tooltipHighlightedNumbers(tr("gui.solslevelingsystem.rank", rank, cap), ChatFormatting.GRAY, ChatFormatting.AQUA, false);
        tooltipDivider();
        tooltipWrapped(aptitudeDescription(id), ChatFormatting.WHITE);
        tooltipSection(tr("gui.solslevelingsystem.tooltip.current_effects"));
        for (String effect : aptitudeEffectLines(id, rank)) {
            tooltipHighlightedNumbers(effect, ChatFormatting.WHITE, ChatFormatting.GREEN, false);
        }
        tooltipDivider();
        tooltipLine(tr("gui.solslevelingsystem.card.click_tree"), ChatFormatting.YELLOW);
    }

    /**
     * Each returned line is a formatted, translated string with one numeric argument or two. The
     * caller highlights those numbers in green.
     */
    private static List<String> aptitudeEffectLines(String id, int rank) {
        List<String> result = new ArrayList<>();
        // A single balance snapshot is read per call, so every line in one tooltip uses the same
        // parameter set.
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        // Any id not matched here, including an unknown one, is rendered as the luck aptitude.
        if ("solslevelingsystem:hp".equals(id)) {
            result.add(tr("gui.solslevelingsystem.aptitude.hp.current", balanceNumber(hpBonus(rank))));
        } else if ("solslevelingsystem:def".equals(id)) {
            // Armor and toughness are flat attribute amounts, so unlike the percent lines they are
            // not scaled by 100.
            result.add(tr("gui.solslevelingsystem.aptitude.def.armor", balanceNumber(rank * balance.aptitude("def_armor_per_rank"))));
            result.add(tr("gui.solslevelingsystem.aptitude.def.toughness", balanceNumber(rank * balance.aptitude("def_toughness_per_rank"))));
        } else if ("solslevelingsystem:dex".equals(id)) {
            result.add(tr("gui.solslevelingsystem.effect.movement", balanceNumber(rank * aptitudePercentPerRank(id))));
            // The per-rank value is a fraction, and the * 100.0 turns it into a percent. For
            // example, rank 5 at 0.02 per rank shows 10.
            result.add(tr("gui.solslevelingsystem.effect.attack_speed", balanceNumber(rank * balance.aptitude("dex_attack_speed_per_rank") * 100.0)));
        } else if ("solslevelingsystem:int/scholar".equals(id)) {
            result.add(tr("gui.solslevelingsystem.effect.scholar_xp", balanceNumber(rank * aptitudePercentPerRank(id))));
        } else {
            // Luck is not shown as rank times a constant. The summed attribute goes through
            // FortuneLootScaling, so the displayed bonus-roll percent follows that curve rather
            // than growing linearly with rank.
            double lootLuck = rank * balance.aptitude("luck_attribute_per_rank");
            result.add(tr("gui.solslevelingsystem.effect.fortune_bonus_roll", balanceNumber(FortuneLootScaling.bonusRollPercent(lootLuck))));
            result.add(tr("gui.solslevelingsystem.effect.state_chance",
                    balanceNumber(rank * balance.aptitude("luck_state_chance_per_rank") * 100.0)));
        }
        return result;
    }

    /**
     * cardHeight only matters for the dexterity card. Every other aptitude returns the same lines
     * as the tooltip.
     */
    private static List<String> aptitudeCardEffectLines(String id, int rank, int cardHeight) {
        // On cards shorter than 75 pixels, the two dexterity lines are merged into one compact
        // line. All other ids, and taller cards, use the full tooltip lines.
        if ("solslevelingsystem:dex".equals(id) && cardHeight < 75) {
            BalanceParameters.Snapshot balance = BalanceParameters.get();
            return Collections.singletonList(tr("gui.solslevelingsystem.effect.dexterity_compact",
                    balanceNumber(rank * balance.aptitude("dex_attack_speed_per_rank") * 100.0),
                    balanceNumber(rank * balance.aptitude("dex_movement_speed_per_rank") * 100.0)));
        }
        return aptitudeEffectLines(id, rank);
    }

    private static PixelAtlas.Icon aptitudeIcon(String id) {
        if ("solslevelingsystem:hp".equals(id)) return PixelAtlas.Icon.APTITUDE_HP;
        if ("solslevelingsystem:def".equals(id)) return PixelAtlas.Icon.APTITUDE_DEF;
        if ("solslevelingsystem:dex".equals(id)) return PixelAtlas.Icon.APTITUDE_DEX;
        if ("solslevelingsystem:int/scholar".equals(id)) return PixelAtlas.Icon.APTITUDE_INT;
        return PixelAtlas.Icon.APTITUDE_LUCK;
    }

    private static String aptitudeTitle(String id) {
        if ("solslevelingsystem:hp".equals(id)) return tr("gui.solslevelingsystem.aptitude.hp.name");
        if ("solslevelingsystem:def".equals(id)) return tr("gui.solslevelingsystem.aptitude.def.name");
        if ("solslevelingsystem:dex".equals(id)) return tr("gui.solslevelingsystem.aptitude.dex.name");
        if ("solslevelingsystem:int/scholar".equals(id)) return tr("gui.solslevelingsystem.aptitude.int.name");
        return tr("gui.solslevelingsystem.aptitude.luck.name");
    }

    private static String aptitudeDescription(String id) {
        if ("solslevelingsystem:hp".equals(id)) return tr("gui.solslevelingsystem.aptitude.hp.description");
        if ("solslevelingsystem:def".equals(id)) return tr("gui.solslevelingsystem.aptitude.def.description");
        if ("solslevelingsystem:dex".equals(id)) return tr("gui.solslevelingsystem.aptitude.dex.description");
        if ("solslevelingsystem:int/scholar".equals(id)) return tr("gui.solslevelingsystem.aptitude.int.description");
        return tr("gui.solslevelingsystem.aptitude.luck.description");
    }

    private static String aptitudeTreeDescription(String id) {
        // The short tree key is spliced into the translation key. For example, the scholar id
        // yields "gui.solslevelingsystem.aptitude.tree.int.description".
        return tr("gui.solslevelingsystem.aptitude.tree." + aptitudeTreeKey(id) + ".description");
    }

    private static String aptitudeTreeKey(String id) {
        if ("solslevelingsystem:hp".equals(id)) return "hp";
        if ("solslevelingsystem:def".equals(id)) return "def";
        if ("solslevelingsystem:dex".equals(id)) return "dex";
        if ("solslevelingsystem:int/scholar".equals(id)) return "int";
        return "luck";
    }

    /**
     * The passive helpers test "luck" explicitly and send every other id, including
     * "solslevelingsystem:hp", to the vitality rules. The aptitude helpers above do the reverse:
     * they test "hp" and fall back to luck. A new aptitude id must be added to both groups, or
     * each group will quietly show a different tree.
     */
    private static List<String> aptitudePassiveIds(String aptitudeId) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return DefensePassiveRules.ALL;
        if ("solslevelingsystem:dex".equals(aptitudeId)) return DexterityPassiveRules.ALL;
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return IntellectPassiveRules.ALL;
        if ("solslevelingsystem:luck".equals(aptitudeId)) return LuckPassiveRules.ALL;
        return VitalityPassiveRules.ALL;
    }

    private static int aptitudePassiveMaxLevel(String aptitudeId, String id) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return DefensePassiveRules.maxLevel(id);
        if ("solslevelingsystem:dex".equals(aptitudeId)) return DexterityPassiveRules.maxLevel(id);
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return IntellectPassiveRules.maxLevel(id);
        if ("solslevelingsystem:luck".equals(aptitudeId)) return LuckPassiveRules.maxLevel(id);
        return VitalityPassiveRules.maxLevel(id);
    }

    private static int passiveRequiredAptitudeRank(String aptitudeId, String id, int level) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return DefensePassiveRules.requiredAptitudeRank(id, level);
        if ("solslevelingsystem:dex".equals(aptitudeId)) return DexterityPassiveRules.requiredAptitudeRank(id, level);
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return IntellectPassiveRules.requiredAptitudeRank(id, level);
        if ("solslevelingsystem:luck".equals(aptitudeId)) return LuckPassiveRules.requiredAptitudeRank(id, level);
        return VitalityPassiveRules.requiredAptitudeRank(id, level);
    }

    private static int passiveRequiredPlayerLevel(String aptitudeId, String id, int level) {
        // The player-level requirement comes from the client-side rule classes, while rank
        // requirements and max levels come from the core passive rules.
        if ("solslevelingsystem:def".equals(aptitudeId)) return ClientDefenseRules.requiredPlayerLevel(id, level);
        if ("solslevelingsystem:dex".equals(aptitudeId)) return ClientDexterityRules.requiredPlayerLevel(id, level);
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return ClientIntellectRules.requiredPlayerLevel(id, level);
        if ("solslevelingsystem:luck".equals(aptitudeId)) return ClientLuckRules.requiredPlayerLevel(id, level);
        return ClientVitalityRules.requiredPlayerLevel(id, level);
    }

    private static boolean isAptitudePassiveToggleable(String aptitudeId, String id) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return DefensePassiveRules.isToggleable(id);
        if ("solslevelingsystem:dex".equals(aptitudeId)) return DexterityPassiveRules.isToggleable(id);
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return IntellectPassiveRules.isToggleable(id);
        if ("solslevelingsystem:luck".equals(aptitudeId)) return LuckPassiveRules.isToggleable(id);
        return VitalityPassiveRules.isToggleable(id);
    }

    private static String aptitudePassiveTreeTitleKey(String aptitudeId) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return "gui.solslevelingsystem.defense.passives";
        if ("solslevelingsystem:dex".equals(aptitudeId)) return "gui.solslevelingsystem.dexterity.passives";
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return "gui.solslevelingsystem.intellect.passives";
        if ("solslevelingsystem:luck".equals(aptitudeId)) return "gui.solslevelingsystem.fortune.passives";
        return "gui.solslevelingsystem.vitality.passives";
    }

    private static String aptitudePassiveUnlockRankKey(String aptitudeId) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return "gui.solslevelingsystem.defense.unlock_fortitude";
        if ("solslevelingsystem:dex".equals(aptitudeId)) return "gui.solslevelingsystem.dexterity.unlock_dexterity";
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return "gui.solslevelingsystem.intellect.unlock_intellect";
        if ("solslevelingsystem:luck".equals(aptitudeId)) return "gui.solslevelingsystem.fortune.unlock_fortune";
        return "gui.solslevelingsystem.vitality.unlock_vitality";
    }

    private static String aptitudePassiveRequirementKey(String aptitudeId) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return "gui.solslevelingsystem.defense.requirement.full";
        if ("solslevelingsystem:dex".equals(aptitudeId)) return "gui.solslevelingsystem.dexterity.requirement.full";
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return "gui.solslevelingsystem.intellect.requirement.full";
        if ("solslevelingsystem:luck".equals(aptitudeId)) return "gui.solslevelingsystem.fortune.requirement.full";
        return "gui.solslevelingsystem.vitality.requirement.full";
    }

    private static String aptitudePassiveShortDescription(String id) {
        // The passive id becomes a translation key by turning both ':' and '/' into dots, so
        // "solslevelingsystem:vitality/recuperation" reads
        // "passive.solslevelingsystem.vitality.recuperation.description". Any new separator
        // character in an id would need the same treatment here.
        return tr("passive." + id.replace(':', '.').replace('/', '.') + ".description");
    }

    private static String aptitudePassiveCurrentInfo(String aptitudeId, String id, int level) {
        // Levels of zero or below return the "none" text before any aptitude branch runs, so the
        // per-passive formatters only ever see a positive level.
        if (level <= 0) return tr("gui.solslevelingsystem.passive.current.none");
        if ("solslevelingsystem:def".equals(aptitudeId)) {
            return defenseCurrentInfo(id, level);
        }
        if ("solslevelingsystem:dex".equals(aptitudeId)) {
            return dexterityCurrentInfo(id, level);
        }
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            return intellectCurrentInfo(id, level);
        }
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            return luckCurrentInfo(id, level);
        }
        // Vitality passives are matched by their full id, so renaming an id here without updating
        // the rules leaves it formatted as last reserves.
        if ("solslevelingsystem:vitality/vital_overflow".equals(id)) return tr("passive.solslevelingsystem.vitality.vital_overflow.current",
                balancePercent(VitalityPassiveRules.overflowConversion(level)),
                balancePercent(VitalityPassiveRules.overflowAbsorptionCap(level)), VitalityPassiveRules.overflowDurationSeconds());
        if ("solslevelingsystem:vitality/recuperation".equals(id)) return tr("passive.solslevelingsystem.vitality.recuperation.current",
                balancePercent(VitalityPassiveRules.recuperationBonus(level)));
        if ("solslevelingsystem:vitality/enduring_breath".equals(id)) return tr("passive.solslevelingsystem.vitality.enduring_breath.current",
                balancePercent(VitalityPassiveRules.breathCapacityBonus(level)));
        if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) return tr("passive.solslevelingsystem.vitality.adaptive_physique.current",
                balancePercent(VitalityPassiveRules.adaptiveReduction(level)));
        // Inside the vitality branch, any id not matched above is treated as last reserves. The
        // resistant wording, with its extra damage-reduction figure, is used only when that
        // reduction is above zero at this level.
        if (VitalityPassiveRules.lastResortDamageReduction(level) > 0.0) {
            return tr("passive.solslevelingsystem.vitality.last_reserves.current.resistant",
                    balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(level)),
                    balancePercent(VitalityPassiveRules.lastResortDamageReduction(level)),
                    VitalityPassiveRules.lastResortDurationSeconds(level),
                    VitalityPassiveRules.lastResortCooldownSeconds(level));
        }
        return tr("passive.solslevelingsystem.vitality.last_reserves.current", balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(level)),
                VitalityPassiveRules.lastResortDurationSeconds(level), VitalityPassiveRules.lastResortCooldownSeconds(level));
    }

    private static String aptitudePassiveMaximumInfo(String aptitudeId, String id) {
        if ("solslevelingsystem:def".equals(aptitudeId)) {
            return defenseMaximumInfo(id);
        }
        if ("solslevelingsystem:dex".equals(aptitudeId)) {
            return dexterityMaximumInfo(id);
        }
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            return intellectMaximumInfo(id);
        }
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            return luckMaximumInfo(id);
        }
        // The maximum level is looked up again for each value, so every figure on the line is
        // computed at the same cap.
        if ("solslevelingsystem:vitality/vital_overflow".equals(id)) return tr("passive.solslevelingsystem.vitality.vital_overflow.maximum",
                balancePercent(VitalityPassiveRules.overflowConversion(VitalityPassiveRules.maxLevel(id))),
                balancePercent(VitalityPassiveRules.overflowAbsorptionCap(VitalityPassiveRules.maxLevel(id))));
        if ("solslevelingsystem:vitality/recuperation".equals(id)) return tr("passive.solslevelingsystem.vitality.recuperation.maximum",
                balancePercent(VitalityPassiveRules.recuperationBonus(VitalityPassiveRules.maxLevel(id))));
        if ("solslevelingsystem:vitality/enduring_breath".equals(id)) return tr("passive.solslevelingsystem.vitality.enduring_breath.maximum",
                balancePercent(VitalityPassiveRules.breathCapacityBonus(VitalityPassiveRules.maxLevel(id))));
        if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) return tr("passive.solslevelingsystem.vitality.adaptive_physique.maximum",
                balancePercent(VitalityPassiveRules.adaptiveReduction(VitalityPassiveRules.maxLevel(id))));
        // Unlike the current-level text, the maximum text always passes the damage reduction, even
        // where it would be zero. Any vitality id not matched above also lands here.
        return tr("passive.solslevelingsystem.vitality.last_reserves.maximum", balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(VitalityPassiveRules.maxLevel(id))),
                balancePercent(VitalityPassiveRules.lastResortDamageReduction(VitalityPassiveRules.maxLevel(id))),
                VitalityPassiveRules.lastResortDurationSeconds(VitalityPassiveRules.maxLevel(id)),
                VitalityPassiveRules.lastResortCooldownSeconds(VitalityPassiveRules.maxLevel(id)));
    }
}
