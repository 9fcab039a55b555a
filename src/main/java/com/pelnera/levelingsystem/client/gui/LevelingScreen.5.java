package com.pelnera.levelingsystem.client.gui;

import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;

// Helpers that pick the mechanics text, icon, effect and balance info for each aptitude passive.
public final class LevelingScreen extends Screen {

    /**
     * Returns the mechanics lines for one passive, picked first by aptitude id and then by passive
     * id. In luck, intellect and dexterity, the final branch catches every unmatched id, so an
     * unknown id there gets that last passive's text. Defense and the vitality ids return an empty
     * list instead. Lists from Arrays.asList, singletonList and emptyList cannot grow, so callers
     * must copy them before adding lines.
     */
    private static List<String> aptitudePassiveMechanicsInfo(String aptitudeId, String id) {
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            if ("solslevelingsystem:luck/lucky_recovery".equals(id)) {
                // The lucky_recovery, lucky_drop and overconfidence passives all add the shared
                // kill_filters line after their own mechanics line.
                return Arrays.asList(tr("passive.solslevelingsystem.luck.lucky_recovery.mechanics"), tr("passive.solslevelingsystem.luck.kill_filters"));
            } else if ("solslevelingsystem:luck/lucky_drop".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.luck.lucky_drop.mechanics"), tr("passive.solslevelingsystem.luck.kill_filters"));
            } else if ("solslevelingsystem:luck/fateful_strike".equals(id)) {
                // A growable list is needed here because the relic line is appended only
                // conditionally.
                List<String> lines = new ArrayList<>();
                lines.add(tr("passive.solslevelingsystem.luck.fateful_strike.mechanics"));
                lines.add(tr("passive.solslevelingsystem.luck.fateful_strike.outcomes"));
                // The relic outcome only exists when the relic mod is installed
                if (ModList.get().isLoaded("solsrelicsystem")) {
                    lines.add(tr("passive.solslevelingsystem.luck.fateful_strike.relic"));
                }
                return lines;
            } else if ("solslevelingsystem:luck/limit_breaker".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.luck.limit_breaker.mechanics"), tr("passive.solslevelingsystem.luck.limit_breaker.success"), tr("passive.solslevelingsystem.luck.limit_breaker.failure"));
            } else {
                return Arrays.asList(tr("passive.solslevelingsystem.luck.overconfidence.mechanics"), tr("passive.solslevelingsystem.luck.kill_filters"));
            }
        } else if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            if ("solslevelingsystem:int/potion_proficient".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.int.potion_proficient.mechanics"));
            } else if ("solslevelingsystem:int/night_eye".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.int.night_eye.mechanics"), tr("passive.solslevelingsystem.int.night_eye.potions"));
            } else if ("solslevelingsystem:int/merchants_wit".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.int.merchants_wit.mechanics"));
            } else if ("solslevelingsystem:int/field_study".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.int.field_study.mechanics"), tr("passive.solslevelingsystem.int.field_study.stacks"));
            } else {
                return Collections.singletonList(tr("passive.solslevelingsystem.int.memory.mechanics"));
            }
        } else if ("solslevelingsystem:dex".equals(aptitudeId)) {
            if ("solslevelingsystem:dex/efficient_stride".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.dex.efficient_stride.mechanics"));
            } else if ("solslevelingsystem:dex/agile_climber".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.dex.agile_climber.mechanics"));
            } else if ("solslevelingsystem:dex/mobile_handling".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.dex.mobile_handling.mechanics"));
            } else if ("solslevelingsystem:dex/turning_point".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.dex.turning_point.mechanics"), tr("passive.solslevelingsystem.dex.turning_point.cost"));
            }
            return Arrays.asList(tr("passive.solslevelingsystem.dex.flow_state.mechanics"), tr("passive.solslevelingsystem.dex.flow_state.disruption"), tr("passive.solslevelingsystem.dex.flow_state.tiers"));
        } else if ("solslevelingsystem:def".equals(aptitudeId)) {
            if ("solslevelingsystem:def/steadfast".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.def.steadfast.mechanics"));
            } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.def.tempered_armor.mechanics"));
            } else if ("solslevelingsystem:def/guarded".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.def.guarded.mechanics"));
            } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.def.last_bastion.mechanics"));
            } else if ("solslevelingsystem:def/adaptation".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.def.adaptation.mechanics"), tr("passive.solslevelingsystem.def.adaptation.categories"));
            } else {
                return Collections.emptyList();
            }
        } else if ("solslevelingsystem:vitality/vital_overflow".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.vital_overflow.mechanics"));
        } else if ("solslevelingsystem:vitality/recuperation".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.recuperation.mechanics"));
        } else if ("solslevelingsystem:vitality/enduring_breath".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.enduring_breath.mechanics"));
        } else if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.adaptive_physique.mechanics"));
        } else if ("solslevelingsystem:vitality/last_reserves".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.last_reserves.mechanics"));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Maps a passive to its atlas icon, using the same aptitude and passive ids as the mechanics
     * lookup. Each aptitude's last icon is the fallback, so an enum constant is always returned,
     * even for an unknown id.
     */
    private static PixelAtlas.Icon aptitudePassiveIcon(String aptitudeId, String id) {
        if ("solslevelingsystem:def".equals(aptitudeId)) {
            if ("solslevelingsystem:def/steadfast".equals(id)) {
                return PixelAtlas.Icon.DEFENSE_STEADFAST;
            } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
                return PixelAtlas.Icon.DEFENSE_TEMPERED_ARMOR;
            } else if ("solslevelingsystem:def/guarded".equals(id)) {
                return PixelAtlas.Icon.DEFENSE_GUARDED;
            } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
                return PixelAtlas.Icon.DEFENSE_LAST_BASTION;
            }
            return PixelAtlas.Icon.DEFENSE_ADAPTATION;
        }
        if ("solslevelingsystem:dex".equals(aptitudeId)) {
            if ("solslevelingsystem:dex/efficient_stride".equals(id)) {
                return PixelAtlas.Icon.DEXTERITY_EFFICIENT_STRIDE;
            } else if ("solslevelingsystem:dex/agile_climber".equals(id)) {
                return PixelAtlas.Icon.DEXTERITY_AGILE_CLIMBER;
            } else if ("solslevelingsystem:dex/mobile_handling".equals(id)) {
                return PixelAtlas.Icon.DEXTERITY_MOBILE_HANDLING;
            } else if ("solslevelingsystem:dex/turning_point".equals(id)) {
                return PixelAtlas.Icon.DEXTERITY_TURNING_POINT;
            }
            return PixelAtlas.Icon.DEXTERITY_FLOW_STATE;
        }
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            if ("solslevelingsystem:int/potion_proficient".equals(id)) {
                return PixelAtlas.Icon.INTELLECT_POTION_PROFICIENT;
            } else if ("solslevelingsystem:int/night_eye".equals(id)) {
                return PixelAtlas.Icon.INTELLECT_NIGHT_EYE;
            } else if ("solslevelingsystem:int/merchants_wit".equals(id)) {
                return PixelAtlas.Icon.INTELLECT_MERCHANTS_WIT;
            } else if ("solslevelingsystem:int/field_study".equals(id)) {
                return PixelAtlas.Icon.INTELLECT_FIELD_STUDY;
            }
            return PixelAtlas.Icon.INTELLECT_MEMORY;
        }
        // Here overconfidence is matched and limit_breaker is the fallback. The mechanics lookup
        // does the reverse.
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            if ("solslevelingsystem:luck/lucky_recovery".equals(id)) {
                return PixelAtlas.Icon.FORTUNE_LUCKY_RECOVERY;
            } else if ("solslevelingsystem:luck/lucky_drop".equals(id)) {
                return PixelAtlas.Icon.FORTUNE_LUCKY_DROP;
            } else if ("solslevelingsystem:luck/fateful_strike".equals(id)) {
                return PixelAtlas.Icon.FORTUNE_FATEFUL_STRIKE;
            } else if ("solslevelingsystem:luck/overconfidence".equals(id)) {
                return PixelAtlas.Icon.FORTUNE_OVERCONFIDENCE;
            }
            return PixelAtlas.Icon.FORTUNE_LIMIT_BREAKER;
        }
        // Vitality
        if ("solslevelingsystem:vitality/vital_overflow".equals(id)) {
            return PixelAtlas.Icon.VITALITY_OVERFLOW;
        } else if ("solslevelingsystem:vitality/recuperation".equals(id)) {
            return PixelAtlas.Icon.VITALITY_RECUPERATION;
        } else if ("solslevelingsystem:vitality/enduring_breath".equals(id)) {
            return PixelAtlas.Icon.VITALITY_BREATH;
        } else if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) {
            return PixelAtlas.Icon.VITALITY_ADAPTIVE;
        }
        return PixelAtlas.Icon.VITALITY_RESERVES;
    }

    /**
     * Builds the name key by turning ':' and '/' into dots. For example,
     * "solslevelingsystem:def/steadfast" becomes "passive.solslevelingsystem.def.steadfast". The
     * mechanics, effect, current and maximum keys extend this same prefix.
     */
    private static String aptitudePassiveName(String id) {
        return tr("passive." + id.replace(':', '.').replace('/', '.'));
    }

    /**
     * Formats the effect line for a passive at the given level. Defense, dexterity, intellect and
     * luck are handed off by aptitude id. Every other aptitude is resolved by vitality passive id,
     * and an unmatched id ends on the last_reserves text.
     */
    private static String aptitudePassiveEffect(String aptitudeId, String id, int level) {
        if ("solslevelingsystem:def".equals(aptitudeId)) {
            return defenseEffect(id, level);
        }
        if ("solslevelingsystem:dex".equals(aptitudeId)) {
            return dexterityEffect(id, level);
        }
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            return intellectEffect(id, level);
        }
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            return luckEffect(id, level);
        }
        if ("solslevelingsystem:vitality/vital_overflow".equals(id)) {
            return tr("passive.solslevelingsystem.vitality.vital_overflow.effect",
                    balancePercent(VitalityPassiveRules.overflowConversion(level)),
                    balancePercent(VitalityPassiveRules.overflowAbsorptionCap(level)),
                    VitalityPassiveRules.overflowDurationSeconds());
        } else if ("solslevelingsystem:vitality/recuperation".equals(id)) {
            return tr("passive.solslevelingsystem.vitality.recuperation.effect",
                    balancePercent(VitalityPassiveRules.recuperationBonus(level)));
        } else if ("solslevelingsystem:vitality/enduring_breath".equals(id)) {
            return tr("passive.solslevelingsystem.vitality.enduring_breath.effect",
                    balancePercent(VitalityPassiveRules.breathCapacityBonus(level)));
        } else if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) {
            return tr("passive.solslevelingsystem.vitality.adaptive_physique.effect",
                    balancePercent(VitalityPassiveRules.adaptiveReduction(level)));
        } else if (VitalityPassiveRules.lastResortDamageReduction(level) > 0) {
            return tr("passive.solslevelingsystem.vitality.last_reserves.effect.resistant",
                    balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(level)),
                    balancePercent(VitalityPassiveRules.lastResortDamageReduction(level)),
                    VitalityPassiveRules.lastResortDurationSeconds(level),
                    VitalityPassiveRules.lastResortCooldownSeconds(level));
        }
        return tr("passive.solslevelingsystem.vitality.last_reserves.effect",
                balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(level)),
                VitalityPassiveRules.lastResortDurationSeconds(level),
                VitalityPassiveRules.lastResortCooldownSeconds(level));
    }

    /**
     * Builds the current-level line for a defense passive. It passes the same values as
     * defenseEffect and defenseMaximumInfo and differs only in the translation key. An unmatched
     * id falls through to adaptation.
     */
    private static String defenseCurrentInfo(String id, int level) {
        if ("solslevelingsystem:def/steadfast".equals(id)) {
            return tr("passive.solslevelingsystem.def.steadfast.current",
                    balancePercent(DefensePassiveRules.steadfastResistance(level)));
        } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
            return tr("passive.solslevelingsystem.def.tempered_armor.current",
                    balancePercent(DefensePassiveRules.temperedDurabilityReduction(level)));
        } else if ("solslevelingsystem:def/guarded".equals(id)) {
            return tr("passive.solslevelingsystem.def.guarded.current",
                    balancePercent(DefensePassiveRules.guardedReduction(level)),
                    DefensePassiveRules.guardedRechargeSeconds(level));
        } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
            // lastBastionHealthThreshold takes no level, so the threshold shown is the same at
            // every level.
            return tr("passive.solslevelingsystem.def.last_bastion.current",
                    balancePercent(DefensePassiveRules.lastBastionReduction(level)),
                    balancePercent(DefensePassiveRules.lastBastionHealthThreshold()));
        }
        return tr("passive.solslevelingsystem.def.adaptation.current",
                balancePercent(DefensePassiveRules.adaptationPerStack(level)),
                balancePercent(DefensePassiveRules.adaptationMaximum(level)));
    }

    /**
     * Gives the same lines as the current info, but evaluated at DefensePassiveRules.maxLevel(id)
     * so the player sees the values at the level cap.
     */
    private static String defenseMaximumInfo(String id) {
        int level = DefensePassiveRules.maxLevel(id);
        if ("solslevelingsystem:def/steadfast".equals(id)) {
            return tr("passive.solslevelingsystem.def.steadfast.maximum",
                    balancePercent(DefensePassiveRules.steadfastResistance(level)));
        } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
            return tr("passive.solslevelingsystem.def.tempered_armor.maximum",
                    balancePercent(DefensePassiveRules.temperedDurabilityReduction(level)));
        } else if ("solslevelingsystem:def/guarded".equals(id)) {
            return tr("passive.solslevelingsystem.def.guarded.maximum",
                    balancePercent(DefensePassiveRules.guardedReduction(level)),
                    DefensePassiveRules.guardedRechargeSeconds(level));
        } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
            return tr("passive.solslevelingsystem.def.last_bastion.maximum",
                    balancePercent(DefensePassiveRules.lastBastionReduction(level)),
                    balancePercent(DefensePassiveRules.lastBastionHealthThreshold()));
        }
        return tr("passive.solslevelingsystem.def.adaptation.maximum",
                balancePercent(DefensePassiveRules.adaptationPerStack(level)),
                balancePercent(DefensePassiveRules.adaptationMaximum(level)));
    }

    /**
     * Builds the effect text for defense passives, with the same arguments as the current and
     * maximum lines. An unmatched id gets the adaptation text.
     */
    private static String defenseEffect(String id, int level) {
        if ("solslevelingsystem:def/steadfast".equals(id)) {
            return tr("passive.solslevelingsystem.def.steadfast.effect",
                    balancePercent(DefensePassiveRules.steadfastResistance(level)));
        } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
            return tr("passive.solslevelingsystem.def.tempered_armor.effect",
                    balancePercent(DefensePassiveRules.temperedDurabilityReduction(level)));
        } else if ("solslevelingsystem:def/guarded".equals(id)) {
            return tr("passive.solslevelingsystem.def.guarded.effect",
                    balancePercent(DefensePassiveRules.guardedReduction(level)),
                    DefensePassiveRules.guardedRechargeSeconds(level));
        } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
            return tr("passive.solslevelingsystem.def.last_bastion.effect",
                    balancePercent(DefensePassiveRules.lastBastionReduction(level)),
                    balancePercent(DefensePassiveRules.lastBastionHealthThreshold()));
        }
        return tr("passive.solslevelingsystem.def.adaptation.effect",
                balancePercent(DefensePassiveRules.adaptationPerStack(level)),
                balancePercent(DefensePassiveRules.adaptationMaximum(level)));
    }

    /**
     * Builds the current-level line for a dexterity passive. An unmatched id falls through to
     * flow_state.
     */
    private static String dexterityCurrentInfo(String id, int level) {
        if ("solslevelingsystem:dex/efficient_stride".equals(id)) {
            return tr("passive.solslevelingsystem.dex.efficient_stride.current",
                    balancePercent(DexterityPassiveRules.efficientStrideReduction(level)));
        } else if ("solslevelingsystem:dex/agile_climber".equals(id)) {
            // The stable key is chosen once the level prevents sliding. Both keys take the same
            // bonus argument.
            return tr(DexterityPassiveRules.agileClimberPreventsSliding(level)
                            ? "passive.solslevelingsystem.dex.agile_climber.current.stable"
                            : "passive.solslevelingsystem.dex.agile_climber.current",
                    balancePercent(DexterityPassiveRules.agileClimberBonus(level)));
        } else if ("solslevelingsystem:dex/mobile_handling".equals(id)) {
            return tr("passive.solslevelingsystem.dex.mobile_handling.current",
                    balancePercent(DexterityPassiveRules.mobileHandlingPenaltyReduction(level)));
        } else if ("solslevelingsystem:dex/turning_point".equals(id)) {
            // Integer division truncates, so 50 ticks shows as 2 seconds and 90500 ms as 90
            // seconds. Ticks convert at 20 per second.
            return tr("passive.solslevelingsystem.dex.turning_point.current",
                    balancePercent(DexterityPassiveRules.turningPointChance(level)),
                    DexterityPassiveRules.turningPointDurationTicks(level) / 20,
                    DexterityPassiveRules.turningPointCooldownMillis(level) / 1000L);
        }
        // Dividing by 20.0 keeps the fraction, so 30 ticks per stack shows as 1.5 seconds through
        // balanceNumber.
        return tr("passive.solslevelingsystem.dex.flow_state.current",
                balancePercent(DexterityPassiveRules.flowSpeedPerStack(level)),
                balancePercent(DexterityPassiveRules.flowMaximumSpeed(level)),
                balanceNumber(DexterityPassiveRules.flowStackTicks(level) / 20.0D));
    }

    /**
     * Builds the dexterity lines at DexterityPassiveRules.maxLevel(id). Agile climber uses a
     * single maximum key here, with no stable variant.
     */
    private static String dexterityMaximumInfo(String id) {
        int level = DexterityPassiveRules.maxLevel(id);
        if ("solslevelingsystem:dex/efficient_stride".equals(id)) {
            return tr("passive.solslevelingsystem.dex.efficient_stride.maximum",
                    balancePercent(DexterityPassiveRules.efficientStrideReduction(level)));
        } else if ("solslevelingsystem:dex/agile_climber".equals(id)) {
            return tr("passive.solslevelingsystem.dex.agile_climber.maximum",
                    balancePercent(DexterityPassiveRules.agileClimberBonus(level)));
        } else if ("solslevelingsystem:dex/mobile_handling".equals(id)) {
            return tr("passive.solslevelingsystem.dex.mobile_handling.maximum",
                    balancePercent(DexterityPassiveRules.mobileHandlingPenaltyReduction(level)));
        } else if ("solslevelingsystem:dex/turning_point".equals(id)) {
            return tr("passive.solslevelingsystem.dex.turning_point.maximum",
                    balancePercent(DexterityPassiveRules.turningPointChance(level)),
                    DexterityPassiveRules.turningPointDurationTicks(level) / 20,
                    DexterityPassiveRules.turningPointCooldownMillis(level) / 1000L);
        }
        return tr("passive.solslevelingsystem.dex.flow_state.maximum",
                balancePercent(DexterityPassiveRules.flowSpeedPerStack(level)),
                balancePercent(DexterityPassiveRules.flowMaximumSpeed(level)),
                balanceNumber(DexterityPassiveRules.flowStackTicks(level) / 20.0D));
    }
}
