/*
 * Builds the localized display strings for mastery passives on the client. The name comes straight
 * from the catalog translation key. Brief and detail text both go through text(), which appends a
 * suffix to that key, reads the current balance snapshot and fills the translated template with
 * the passive's tuned values, formatted as plain numbers or percentages. Ids that are not in the
 * catalog, or that have no branch in text(), give an empty string, and detailOrFallback swaps in
 * the caller's text in that case.
 */
package com.pelnera.levelingsystem.client.text;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;

import java.text.DecimalFormat;

import net.minecraft.client.resources.language.I18n;

public final class MasteryPassiveText {
   /**
    * Formats with at most two decimals and no trailing zeros, so 2.0 becomes "2" and 1.256 becomes
    * "1.26". DecimalFormat is not safe for concurrent use, which is why number() locks on it.
    */
   private static final DecimalFormat NUMBER = new DecimalFormat("0.##");

   private MasteryPassiveText() {
   }

   /**
    * An empty key returns an empty name rather than sending an empty key to I18n.
    */
   public static String name(String passiveId) {
      String key = PassiveCatalog.translationKey(passiveId);
      return key.isEmpty() ? "" : I18n.get(key);
   }

   public static String brief(String passiveId) {
      return text(passiveId, ".effect");
   }

   public static String detail(String passiveId) {
      return text(passiveId, ".detail");
   }

   /**
    * Falls back only when the detail text is empty, and a null fallback becomes an empty string,
    * so callers get no null from this path.
    */
   public static String detailOrFallback(String passiveId, String fallback) {
      String result = detail(passiveId);
      return result.isEmpty() ? fallback == null ? "" : fallback : result;
   }

   /**
    * The id must be in the catalog before any key is built. The suffix picks the short ".effect"
    * or long ".detail" template. Both templates receive the same argument array, so their
    * placeholders must agree in order and count. For example, iron_fists_i passes the flat bonus,
    * the knockback percent and the damage cap, in that order.
    */
   private static String text(String passiveId, String suffix) {
      if (PassiveCatalog.byId(passiveId) == null) {
         return "";
      } else {
         String key = PassiveCatalog.translationKey(passiveId) + suffix;
         BalanceParameters.Snapshot passive = BalanceParameters.get();
         // Read once up front because several weapon and ranged passives append them as their last
         // two template arguments: the cap fraction as a percent, then the absolute cap as a
         // number.
         String cap = percent(passive.passive("classified_damage_cap_fraction"));
         String absoluteCap = number(passive.passive("classified_damage_cap_absolute"));
         // Each branch passes its balance values in the order that passive's template expects.
         // Reordering an array here shifts which value lands in each placeholder.
         if ("solslevelingsystem:str/iron_fists_i".equals(passiveId)) {
            return I18n.get(
               key,
               new Object[]{number(passive.passive("str_iron_fists_i_flat")), percent(passive.passive("str_iron_fists_i_knockback")), number(passive.passive("str_damage_cap"))}
            );
         } else if ("solslevelingsystem:str/flurry".equals(passiveId)) {
            return I18n.get(key, new Object[]{percent(passive.passive("str_flurry_attack_speed"))});
         } else if ("solslevelingsystem:str/haymaker".equals(passiveId)) {
            return I18n.get(key, new Object[]{percent(passive.passive("str_haymaker_damage"))});
         } else if ("solslevelingsystem:str/iron_body".equals(passiveId)) {
            return I18n.get(
               key,
               new Object[]{number(passive.passive("str_iron_body_armor")), percent(passive.passive("str_iron_body_knockback_resist"))}
            );
         } else if ("solslevelingsystem:str/adrenaline".equals(passiveId)) {
            // The adrenaline template takes no values.
            return I18n.get(key);
         } else if ("solslevelingsystem:str/pummel".equals(passiveId)) {
            return I18n.get(key, new Object[]{percent(passive.passive("str_pummel_chance"))});
         } else if ("solslevelingsystem:str/crushing_blows".equals(passiveId)) {
            return I18n.get(key, new Object[]{percent(passive.passive("str_crushing_blows_max"))});
         } else if ("solslevelingsystem:str/counter".equals(passiveId)) {
            return I18n.get(key, new Object[]{percent(passive.passive("str_counter_damage"))});
         } else if ("solslevelingsystem:str/iron_fists_ii".equals(passiveId)) {
            return I18n.get(
               key,
               new Object[]{number(passive.passive("str_iron_fists_ii_flat")), percent(passive.passive("str_iron_fists_ii_knockback")), number(passive.passive("str_damage_cap"))}
            );
         } else if ("solslevelingsystem:str/unbreakable".equals(passiveId)) {
            return I18n.get(
               key,
               new Object[]{percent(passive.passive("str_unbreakable_damage")), percent(passive.passive("str_unbreakable_lifesteal"))}
            );
         } else if ("solslevelingsystem:str/titan_hands".equals(passiveId)) {
            // The damage cap is shared with both iron_fists tiers, so changing str_damage_cap
            // alters all three descriptions.
            return I18n.get(key, new Object[]{number(passive.passive("str_titan_hands_flat")), number(passive.passive("str_damage_cap"))});
         } else if (!"solslevelingsystem:str/ore_breaker_i".equals(passiveId)
            && !"solslevelingsystem:str/ore_breaker_ii".equals(passiveId)
            && !"solslevelingsystem:str/ancient_breaker".equals(passiveId)) {
            // Reached only for ids other than the three ore breaker passives. Those three skip
            // every check below and take the final else, using their template with no arguments.
            if ("solslevelingsystem:weap/balanced_grip_i".equals(passiveId)) {
               return I18n.get(key, new Object[]{percent(passive.passive("balanced_grip_i_attack_speed"))});
            } else if ("solslevelingsystem:weap/heavy_grip".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{percent(passive.passive("weap_heavy_grip_damage")), percent(passive.passive("weap_heavy_grip_speed_penalty"))}
               );
            } else if ("solslevelingsystem:weap/opening_strike".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{
                     percent(passive.passive("weap_opening_strike_damage")),
                     percent(passive.passive("opening_strike_health_threshold")),
                     cap,
                     absoluteCap
                  }
               );
            } else if ("solslevelingsystem:weap/executioners_edge".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{
                     percent(passive.passive("weap_executioners_edge_damage")),
                     percent(passive.passive("finish_health_threshold")),
                     cap,
                     absoluteCap
                  }
               );
            } else if ("solslevelingsystem:weap/rooted_stance".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{percent(passive.passive("rooted_stance_knockback_resistance")), number(passive.passive("weap_rooted_stance_armor"))}
               );
            } else if ("solslevelingsystem:weap/bloodthirst".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{number(passive.passive("weap_bloodthirst_flat_heal")), percent(passive.passive("weap_bloodthirst_max_hp_heal"))}
               );
            } else if ("solslevelingsystem:weap/balanced_grip_ii".equals(passiveId)) {
               return I18n.get(key, new Object[]{percent(passive.passive("balanced_grip_ii_attack_speed"))});
            } else if ("solslevelingsystem:weap/sunder".equals(passiveId)) {
               return I18n.get(key, new Object[]{percent(passive.passive("weap_sunder_armor_reduction"))});
            } else if ("solslevelingsystem:weap/momentum".equals(passiveId)) {
               return I18n.get(
                  key, new Object[]{percent(passive.passive("weap_momentum_per_stack")), percent(passive.passive("weap_momentum_max"))}
               );
            } else if ("solslevelingsystem:weap/duelist".equals(passiveId)) {
               return I18n.get(
                  key, new Object[]{percent(passive.passive("weap_duelist_damage")), percent(passive.passive("weap_duelist_reduction"))}
               );
            } else if ("solslevelingsystem:weap/weapon_master".equals(passiveId)) {
               // The weapon_master and marksman branches both read master_damage_bonus, so tuning
               // it changes both descriptions.
               return I18n.get(
                  key, new Object[]{percent(passive.passive("master_damage_bonus")), percent(passive.passive("weap_master_attack_speed")), cap, absoluteCap}
               );
            } else if ("solslevelingsystem:range/steady_aim".equals(passiveId)) {
               return I18n.get(key, new Object[]{percent(passive.passive("range_steady_aim_damage")), cap, absoluteCap});
            } else if ("solslevelingsystem:range/quick_draw".equals(passiveId)) {
               return I18n.get(key, new Object[]{percent(passive.passive("range_quick_draw_speed"))});
            } else if ("solslevelingsystem:range/longshot_i".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{
                     percent(passive.passive("range_longshot_i_damage")), number(passive.passive("longshot_i_distance")), cap, absoluteCap
                  }
               );
            } else if ("solslevelingsystem:range/point_blank_control".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{
                     percent(passive.passive("range_point_blank_damage")), number(passive.passive("point_blank_distance")), cap, absoluteCap
                  }
               );
            } else if ("solslevelingsystem:range/piercing_shot".equals(passiveId)) {
               return I18n.get(key);
            } else if ("solslevelingsystem:range/hunters_mark".equals(passiveId)) {
               return I18n.get(key, new Object[]{percent(passive.passive("range_hunters_mark_damage"))});
            } else if ("solslevelingsystem:range/longshot_ii".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{
                     percent(passive.passive("range_longshot_ii_damage")), number(passive.passive("longshot_ii_distance")), cap, absoluteCap
                  }
               );
            } else if ("solslevelingsystem:range/volley".equals(passiveId)) {
               return I18n.get(key, new Object[]{percent(passive.passive("range_volley_chance"))});
            } else if ("solslevelingsystem:range/hunters_finish".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{
                     percent(passive.passive("range_hunters_finish_damage")),
                     percent(passive.passive("finish_health_threshold")),
                     cap,
                     absoluteCap
                  }
               );
            } else if ("solslevelingsystem:range/kiting".equals(passiveId)) {
               return I18n.get(key);
            } else if ("solslevelingsystem:range/marksman".equals(passiveId)) {
               return I18n.get(
                  key,
                  new Object[]{
                     percent(passive.passive("master_damage_bonus")),
                     percent(passive.passive("range_marksman_velocity")),
                     cap,
                     absoluteCap
                  }
               );
            } else {
               // A catalog id with no branch here yields an empty string, which detailOrFallback
               // treats as missing text.
               return "";
            }
         } else {
            // Ore breaker templates are used as-is, with no values substituted.
            return I18n.get(key);
         }
      }
   }

   /**
    * Scales a fraction before formatting. For example, 0.15 * 100 gives 15.000000000000002, which
    * the two-decimal formatter shows as "15%".
    */
   private static String percent(double value) {
      return number(value * 100.0) + "%";
   }

   /**
    * Holds the lock for the whole format call because DecimalFormat keeps mutable state between
    * calls.
    */
   private static String number(double value) {
      synchronized(NUMBER) {
         return NUMBER.format(value);
      }
   }
}
