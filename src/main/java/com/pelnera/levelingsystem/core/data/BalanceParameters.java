/*
 * Holds the balance settings in force as one immutable Snapshot behind a volatile reference: XP
 * curve parameters for the player and mastery tracks, per-branch aptitude caps, six milestone
 * levels, per-rank aptitude effects and passive values. The install variants that take parameters,
 * and resetDefaults, build their snapshot through create. create checks ranges and orderings and
 * throws IllegalArgumentException before the reference changes, so a failed install leaves the
 * previous snapshot active. The create overloads chain: the nine-argument form checks curves, caps
 * and milestones, and the longer forms reuse its result and add validated effect and passive maps.
 * Readers call get() and query the snapshot by key, by rescaled branch cap or by milestone.
 */
package com.pelnera.levelingsystem.core.data;

import com.pelnera.levelingsystem.core.SaturatingMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The string constants are the lookup keys for Snapshot.aptitudeEffects and
 * Snapshot.passiveValues. The two lists further down fix which keys each map must hold and in what
 * order.
 */
public final class BalanceParameters {
    public static final String HP_FIRST_PER_RANK = "hp_first_per_rank",
            HP_MIDDLE_PER_RANK = "hp_middle_per_rank", HP_FINAL_PER_RANK = "hp_final_per_rank",
            DEF_ARMOR_PER_RANK = "def_armor_per_rank",
            DEF_TOUGHNESS_PER_RANK = "def_toughness_per_rank",
            DEX_MOVEMENT_PER_RANK = "dex_movement_speed_per_rank",
            DEX_ATTACK_SPEED_PER_RANK = "dex_attack_speed_per_rank";
    /**
     * Equals the default stored for DEX_ATTACK_SPEED_PER_RANK in defaultAptitudeEffects, so
     * changing one without the other makes them disagree.
     */
    public static final double DEFAULT_DEX_ATTACK_SPEED_PER_RANK = 0.002D;
    public static final String INT_SCHOLAR_XP_PER_RANK = "int_scholar_vanilla_xp_per_rank",
            LUCK_ATTRIBUTE_PER_RANK = "luck_attribute_per_rank",
            LUCK_STATE_CHANCE_PER_RANK = "luck_state_chance_per_rank",
            STR_BASE_MAX = "str_base_max", WEAP_BASE_MAX = "weap_base_max", RANGE_BASE_MAX = "range_base_max",
            STR_FLAT_I = "str_iron_fists_i_flat", STR_FLAT_II = "str_iron_fists_ii_flat",
            STR_FLAT_TITAN = "str_titan_hands_flat", STR_KNOCKBACK_I = "str_iron_fists_i_knockback",
            STR_KNOCKBACK_II = "str_iron_fists_ii_knockback", STR_DAMAGE_CAP = "str_damage_cap",
            CLASSIFIED_DAMAGE_CAP_FRACTION = "classified_damage_cap_fraction",
            CLASSIFIED_DAMAGE_CAP_ABSOLUTE = "classified_damage_cap_absolute",
            CONDITIONAL_DAMAGE_BONUS = "conditional_damage_bonus",
            MASTER_DAMAGE_BONUS = "master_damage_bonus",
            BALANCED_GRIP_I_SPEED = "balanced_grip_i_attack_speed",
            BALANCED_GRIP_II_SPEED = "balanced_grip_ii_attack_speed",
            ROOTED_STANCE_RESISTANCE = "rooted_stance_knockback_resistance",
            OPENING_STRIKE_THRESHOLD = "opening_strike_health_threshold",
            FINISH_THRESHOLD = "finish_health_threshold", LONGSHOT_I_DISTANCE = "longshot_i_distance",
            POINT_BLANK_DISTANCE = "point_blank_distance", LONGSHOT_II_DISTANCE = "longshot_ii_distance",
            HAND_MINING_TIER_I_SPEED = "hand_mining_tier_i_speed",
            HAND_MINING_TIER_II_SPEED = "hand_mining_tier_ii_speed",
            HAND_MINING_TIER_III_SPEED = "hand_mining_tier_iii_speed",
            HAND_MINING_TITAN_SPEED = "hand_mining_titan_speed",
            SIGNATURE_DAMAGE_CAP_FRACTION = "signature_damage_cap_fraction",
            STR_FLURRY_ATTACK_SPEED = "str_flurry_attack_speed", STR_HAYMAKER_DAMAGE = "str_haymaker_damage",
            STR_IRON_BODY_ARMOR = "str_iron_body_armor",
            STR_IRON_BODY_KNOCKBACK_RESIST = "str_iron_body_knockback_resist",
            STR_PUMMEL_CHANCE = "str_pummel_chance",
            STR_CRUSHING_BLOWS_PER_ARMOR = "str_crushing_blows_per_armor",
            STR_CRUSHING_BLOWS_MAX = "str_crushing_blows_max",
            STR_COUNTER_DAMAGE = "str_counter_damage", STR_UNBREAKABLE_DAMAGE = "str_unbreakable_damage",
            STR_UNBREAKABLE_LIFESTEAL = "str_unbreakable_lifesteal",
            STR_EARTHSHAKER_SPLASH = "str_earthshaker_splash",
            WEAP_HEAVY_GRIP_DAMAGE = "weap_heavy_grip_damage",
            WEAP_HEAVY_GRIP_SPEED_PENALTY = "weap_heavy_grip_speed_penalty",
            WEAP_OPENING_STRIKE_DAMAGE = "weap_opening_strike_damage",
            WEAP_EXECUTIONERS_EDGE_DAMAGE = "weap_executioners_edge_damage",
            WEAP_ROOTED_STANCE_ARMOR = "weap_rooted_stance_armor",
            WEAP_BLOODTHIRST_FLAT_HEAL = "weap_bloodthirst_flat_heal",
            WEAP_BLOODTHIRST_MAX_HP_HEAL = "weap_bloodthirst_max_hp_heal",
            WEAP_SUNDER_ARMOR_REDUCTION = "weap_sunder_armor_reduction",
            WEAP_MOMENTUM_PER_STACK = "weap_momentum_per_stack",
            WEAP_MOMENTUM_MAX = "weap_momentum_max", WEAP_DUELIST_DAMAGE = "weap_duelist_damage",
            WEAP_DUELIST_REDUCTION = "weap_duelist_reduction",
            WEAP_MASTER_ATTACK_SPEED = "weap_master_attack_speed",
            WEAP_MASTERSTROKE_DAMAGE = "weap_masterstroke_damage",
            WEAP_MASTERSTROKE_CLEAVE = "weap_masterstroke_cleave",
            RANGE_STEADY_AIM_DAMAGE = "range_steady_aim_damage",
            RANGE_QUICK_DRAW_SPEED = "range_quick_draw_speed",
            RANGE_LONGSHOT_I_DAMAGE = "range_longshot_i_damage",
            RANGE_POINT_BLANK_DAMAGE = "range_point_blank_damage",
            RANGE_HUNTERS_MARK_DAMAGE = "range_hunters_mark_damage",
            RANGE_LONGSHOT_II_DAMAGE = "range_longshot_ii_damage",
            RANGE_VOLLEY_CHANCE = "range_volley_chance",
            RANGE_HUNTERS_FINISH_DAMAGE = "range_hunters_finish_damage",
            RANGE_MARKSMAN_VELOCITY = "range_marksman_velocity",
            RANGE_DEADEYE_DAMAGE = "range_deadeye_damage";
    /**
     * Exact key set of every aptitude effect map: requireComplete rejects a map whose size differs
     * from this list or that lacks any entry, and the validated map keeps this order.
     */
    public static final List<String> APTITUDE_EFFECT_KEYS = Collections.unmodifiableList(Arrays.asList(
            HP_FIRST_PER_RANK, HP_MIDDLE_PER_RANK, HP_FINAL_PER_RANK, DEF_ARMOR_PER_RANK,
            DEF_TOUGHNESS_PER_RANK, DEX_MOVEMENT_PER_RANK, INT_SCHOLAR_XP_PER_RANK,
            LUCK_ATTRIBUTE_PER_RANK, LUCK_STATE_CHANCE_PER_RANK, DEX_ATTACK_SPEED_PER_RANK));
    /**
     * Order matters because validatePassiveValues walks this list by index. Entries STR_BASE_MAX
     * through HAND_MINING_TITAN_SPEED (indexes 0 to 24) are mandatory, and
     * SIGNATURE_DAMAGE_CAP_FRACTION onward may be omitted and take defaults. Inserting a key
     * before index 25 shifts which keys are mandatory.
     */
    public static final List<String> PASSIVE_VALUE_KEYS = Collections.unmodifiableList(Arrays.asList(
            STR_BASE_MAX, WEAP_BASE_MAX, RANGE_BASE_MAX, STR_FLAT_I, STR_FLAT_II, STR_FLAT_TITAN,
            STR_KNOCKBACK_I, STR_KNOCKBACK_II, STR_DAMAGE_CAP, CLASSIFIED_DAMAGE_CAP_FRACTION,
            CLASSIFIED_DAMAGE_CAP_ABSOLUTE, CONDITIONAL_DAMAGE_BONUS, MASTER_DAMAGE_BONUS,
            BALANCED_GRIP_I_SPEED, BALANCED_GRIP_II_SPEED, ROOTED_STANCE_RESISTANCE,
            OPENING_STRIKE_THRESHOLD, FINISH_THRESHOLD, LONGSHOT_I_DISTANCE,
            POINT_BLANK_DISTANCE, LONGSHOT_II_DISTANCE, HAND_MINING_TIER_I_SPEED, HAND_MINING_TIER_II_SPEED,
            HAND_MINING_TIER_III_SPEED, HAND_MINING_TITAN_SPEED, SIGNATURE_DAMAGE_CAP_FRACTION,
            STR_FLURRY_ATTACK_SPEED, STR_HAYMAKER_DAMAGE, STR_IRON_BODY_ARMOR,
            STR_IRON_BODY_KNOCKBACK_RESIST, STR_PUMMEL_CHANCE, STR_CRUSHING_BLOWS_PER_ARMOR,
            STR_CRUSHING_BLOWS_MAX, STR_COUNTER_DAMAGE, STR_UNBREAKABLE_DAMAGE,
            STR_UNBREAKABLE_LIFESTEAL, STR_EARTHSHAKER_SPLASH, WEAP_HEAVY_GRIP_DAMAGE,
            WEAP_HEAVY_GRIP_SPEED_PENALTY, WEAP_OPENING_STRIKE_DAMAGE,
            WEAP_EXECUTIONERS_EDGE_DAMAGE, WEAP_ROOTED_STANCE_ARMOR, WEAP_BLOODTHIRST_FLAT_HEAL,
            WEAP_BLOODTHIRST_MAX_HP_HEAL, WEAP_SUNDER_ARMOR_REDUCTION, WEAP_MOMENTUM_PER_STACK,
            WEAP_MOMENTUM_MAX, WEAP_DUELIST_DAMAGE, WEAP_DUELIST_REDUCTION, WEAP_MASTER_ATTACK_SPEED,
            WEAP_MASTERSTROKE_DAMAGE, WEAP_MASTERSTROKE_CLEAVE, RANGE_STEADY_AIM_DAMAGE,
            RANGE_QUICK_DRAW_SPEED, RANGE_LONGSHOT_I_DAMAGE, RANGE_POINT_BLANK_DAMAGE,
            RANGE_HUNTERS_MARK_DAMAGE, RANGE_LONGSHOT_II_DAMAGE, RANGE_VOLLEY_CHANCE,
            RANGE_HUNTERS_FINISH_DAMAGE, RANGE_MARKSMAN_VELOCITY, RANGE_DEADEYE_DAMAGE));
    /** Passive keys before this index must be supplied; later ones fall back to their defaults. */
    private static final int LEGACY_PASSIVE_VALUE_COUNT = 25;
    /**
     * Serves both as the default milestone list and as the lookup table in Snapshot.milestone,
     * which maps a value found here to the entry at the same index of canonicalMilestones.
     */
    private static final int[] DEFAULT_MILESTONES = { 5, 10, 15, 20, 25, 30 };

    /**
     * Immutable bundle of one complete parameter set. The constructor is private, so instances
     * come only from the create methods. The collections are copied and wrapped unmodifiable, so
     * later changes to the caller's maps do not reach the snapshot.
     */
    public static final class Snapshot {
        public final double playerCoefficient;
        public final double playerExponent;
        public final int playerRounding;
        public final double masteryCoefficient;
        public final double masteryExponent;
        public final int masteryRounding;
        /**
         * Reference scale for branchCaps: create keeps each branch cap between 0 and this value,
         * and branchCap rescales against it.
         */
        public final int canonicalAptitudeCap;
        public final Map<String, Integer> branchCaps;
        /**
         * Six strictly ascending values within 1..30 for every snapshot built by create, which
         * lets milestone index it by DEFAULT_MILESTONES positions.
         */
        public final List<Integer> canonicalMilestones;
        public final Map<String, Double> aptitudeEffects;
        public final Map<String, Double> passiveValues;
        /**
         * Set only through the twelve-argument create; every other path yields false, and nothing
         * in this class reads it.
         */
        public final boolean longProgressionMode;

        private Snapshot(double player, double playerExponent, int playerRounding, double mastery,
                double masteryExponent, int masteryRounding, int cap, Map<String, Integer> branches,
                List<Integer> milestones, Map<String, Double> aptitudeEffects,
                Map<String, Double> passiveValues, boolean longProgressionMode) {
            playerCoefficient = player;
            this.playerExponent = playerExponent;
            this.playerRounding = playerRounding;
            masteryCoefficient = mastery;
            this.masteryExponent = masteryExponent;
            this.masteryRounding = masteryRounding;
            canonicalAptitudeCap = cap;
            // Copies are taken before wrapping, and LinkedHashMap keeps the insertion order
            // produced by validation.
            branchCaps = Collections.unmodifiableMap(new LinkedHashMap<>(branches));
            canonicalMilestones = Collections.unmodifiableList(new ArrayList<>(milestones));
            this.aptitudeEffects = Collections.unmodifiableMap(new LinkedHashMap<>(aptitudeEffects));
            this.passiveValues = Collections.unmodifiableMap(new LinkedHashMap<>(passiveValues));
            this.longProgressionMode = longProgressionMode;
        }

        /**
         * Scales a branch's canonical cap onto a configured cap. The configured value is first
         * bounded to 1..1000 through SaturatingMath.clamp, an id absent from branchCaps gets that
         * value unchanged, and a canonical 0 stays 0. Otherwise the result is ceil(canonical ×
         * configured ÷ canonicalAptitudeCap), at least 1. Example with canonicalAptitudeCap 50:
         * canonical 25 with configured 100 gives ceil(2500/50) = 50, and canonical 1 with
         * configured 10 gives ceil(0.2) = 1.
         */
        public int branchCap(String id, int configuredCap) {
            int configured = SaturatingMath.clamp(configuredCap, 1, 1_000);
            Integer canonical = branchCaps.get(id);
            if (canonical == null) return configured;
            if (canonical == 0) return 0;
            // With canonical at most canonicalAptitudeCap (at most 1000) and configured within
            // 1..1000, the int product stays at or below 1,000,000 and cannot overflow. The
            // divisor is at least 1 for snapshots built by create.
            return Math.max(1, (int) Math.ceil((double) (canonical * configured) / canonicalAptitudeCap));
        }

        /**
         * Translates a default milestone level into the configured one by position. With
         * canonicalMilestones [4, 8, 12, 16, 20, 24], milestone(15) finds 15 at index 2 and
         * returns 12. A value not in DEFAULT_MILESTONES, such as 7, is returned bounded to 1..30
         * through SaturatingMath.clamp instead.
         */
        public int milestone(int defaultMilestone) {
            for (int index = 0; index < DEFAULT_MILESTONES.length; index++) {
                if (DEFAULT_MILESTONES[index] == defaultMilestone) return canonicalMilestones.get(index);
            }
            return SaturatingMath.clamp(defaultMilestone, 1, 30);
        }

        /**
         * Snapshots from create hold every APTITUDE_EFFECT_KEYS entry, so this throws only for a
         * key outside that list.
         */
        public double aptitude(String key) {
            Double value = aptitudeEffects.get(key);
            if (value == null) throw new IllegalArgumentException("unknown aptitude effect " + key);
            return value;
        }

        /**
         * Omitted optional passive keys were filled with defaults during validation, so they
         * resolve here too; only keys outside PASSIVE_VALUE_KEYS throw.
         */
        public double passive(String key) {
            Double value = passiveValues.get(key);
            if (value == null) throw new IllegalArgumentException("unknown passive value " + key);
            return value;
        }
    }

    /**
     * Volatile, so an install on one thread is seen by readers on others, and swapping the
     * reference replaces the whole immutable set at once. Static initializers run in textual
     * order, and defaults() reads the key lists and DEFAULT_MILESTONES, so this field must stay
     * after them. If a default ever failed validation, class initialization would throw.
     */
    private static volatile Snapshot active = defaults();

    private BalanceParameters() { }

    /**
     * A concurrent install can swap the snapshot between calls, so a computation needing several
     * values should read this once and keep the reference.
     */
    public static Snapshot get() { return active; }

    /**
     * Goes through the nine-argument create, so besides the curves it also resets branch caps,
     * milestones, aptitude effects and passive values to defaults. It uses canonical cap 50 and
     * sets long-progression mode to false.
     */
    public static void install(double playerCoefficient, double playerExponent, int playerRounding,
            double masteryCoefficient, double masteryExponent, int masteryRounding) {
        active = create(playerCoefficient, playerExponent, playerRounding, masteryCoefficient,
                masteryExponent, masteryRounding, 50, defaultBranches(),
                defaultMilestones());
    }

    /**
     * Keeps the default effect and passive maps but still sends them through the full validating
     * create; long-progression mode becomes false.
     */
    public static void install(double playerCoefficient, double playerExponent, int playerRounding,
            double masteryCoefficient, double masteryExponent, int masteryRounding,
            int canonicalAptitudeCap, Map<String, Integer> branchCaps, List<Integer> milestones) {
        active = create(playerCoefficient, playerExponent, playerRounding, masteryCoefficient,
                masteryExponent, masteryRounding, canonicalAptitudeCap, branchCaps, milestones,
                defaultAptitudeEffects(), defaultPassiveValues());
    }

    /**
     * Any validation failure throws before the assignment, leaving the previous snapshot active;
     * long-progression mode is false here.
     */
    public static void install(double playerCoefficient, double playerExponent, int playerRounding,
            double masteryCoefficient, double masteryExponent, int masteryRounding,
            int canonicalAptitudeCap, Map<String, Integer> branchCaps, List<Integer> milestones,
            Map<String, Double> aptitudeEffects, Map<String, Double> passiveValues) {
        active = create(playerCoefficient, playerExponent, playerRounding, masteryCoefficient,
                masteryExponent, masteryRounding, canonicalAptitudeCap, branchCaps, milestones,
                aptitudeEffects, passiveValues);
    }

    /**
     * Installs a prebuilt snapshot as it stands, with no re-validation; only null is rejected.
     */
    public static void install(Snapshot snapshot) {
        if (snapshot == null) throw new IllegalArgumentException("snapshot");
        active = snapshot;
    }
    /**
     * Rebuilds the defaults through create rather than keeping a cached instance.
     */
    public static void resetDefaults() { active = defaults(); }

    /**
     * Checks both curves, the canonical cap, one cap per id in AptitudeIds.ALL, and the milestone
     * list. It then builds a snapshot with the default effect and passive maps and
     * long-progression mode false. Extra ids in branchCaps are ignored, since only AptitudeIds.ALL
     * is looked up.
     */
    public static Snapshot create(double playerCoefficient, double playerExponent, int playerRounding,
            double masteryCoefficient, double masteryExponent, int masteryRounding,
            int canonicalAptitudeCap, Map<String, Integer> branchCaps, List<Integer> milestones) {
        requireFinite(playerCoefficient, 1.0e-6D, 1.0e6D, "player coefficient");
        requireFinite(playerExponent, 0.1D, 10.0D, "player exponent");
        requireRange(playerRounding, 1, 100_000, "player rounding");
        // Rejects a player curve whose coefficient divided by the rounding step rounds to below
        // one. Coefficient 60 with rounding 10 gives floor(6.5) = 6 and passes; 4 with rounding 10
        // gives floor(0.9) = 0 and fails, while 5 gives exactly 1 and passes. The mastery curve
        // has no such check.
        if (Math.floor(playerCoefficient / playerRounding + 0.5D) < 1.0D)
            throw new IllegalArgumentException("player curve must award at least one rounding quantum");
        requireFinite(masteryCoefficient, 1.0e-6D, 1.0e6D, "mastery coefficient");
        requireFinite(masteryExponent, 0.1D, 10.0D, "mastery exponent");
        requireRange(masteryRounding, 1, 100_000, "mastery rounding");
        requireRange(canonicalAptitudeCap, 1, 1_000, "canonical aptitude cap");
        Map<String, Integer> normalizedCaps = new LinkedHashMap<>();
        // The resulting map is ordered by AptitudeIds.ALL, not by the caller's map.
        for (String id : AptitudeIds.ALL) {
            Integer value = branchCaps == null ? null : branchCaps.get(id);
            if (value == null) throw new IllegalArgumentException("missing branch " + id);
            // A cap of 0 is allowed here, and branchCap then returns 0 whatever the configured
            // cap.
            requireRange(value, 0, canonicalAptitudeCap, "branch " + id);
            normalizedCaps.put(id, value);
        }
        if (milestones == null || milestones.size() != 6) {
            throw new IllegalArgumentException("six milestones are required");
        }
        List<Integer> normalizedMilestones = new ArrayList<>();
        int previous = 0;
        for (Integer boxed : milestones) {
            // A null element becomes 0, which always fails the check below because previous starts
            // at 0.
            int value = boxed == null ? 0 : boxed;
            // Requires strictly ascending values from 1 to 30: [5, 10, 10, 20, 25, 30] fails at
            // the second 10, and 31 anywhere fails.
            if (value <= previous || value > 30) throw new IllegalArgumentException("invalid milestone");
            previous = value;
            normalizedMilestones.add(value);
        }
        return new Snapshot(playerCoefficient, playerExponent, playerRounding, masteryCoefficient,
                masteryExponent, masteryRounding, canonicalAptitudeCap, normalizedCaps,
                normalizedMilestones, defaultAptitudeEffects(), defaultPassiveValues(), false);
    }

    /**
     * Same as the twelve-argument form with long-progression mode false.
     */
    public static Snapshot create(double playerCoefficient, double playerExponent, int playerRounding,
            double masteryCoefficient, double masteryExponent, int masteryRounding,
            int canonicalAptitudeCap, Map<String, Integer> branchCaps, List<Integer> milestones,
            Map<String, Double> aptitudeEffects, Map<String, Double> passiveValues) {
        return create(playerCoefficient, playerExponent, playerRounding, masteryCoefficient,
                masteryExponent, masteryRounding, canonicalAptitudeCap, branchCaps, milestones,
                aptitudeEffects, passiveValues, false);
    }

    public static Snapshot create(double playerCoefficient, double playerExponent, int playerRounding,
            double masteryCoefficient, double masteryExponent, int masteryRounding,
            int canonicalAptitudeCap, Map<String, Integer> branchCaps, List<Integer> milestones,
            Map<String, Double> aptitudeEffects, Map<String, Double> passiveValues,
            boolean longProgressionMode) {
        // The base checks run first, so curve, cap and milestone errors are reported before effect
        // or passive errors. The base snapshot's default maps are discarded, and its already
        // validated fields are reused.
        Snapshot base = create(playerCoefficient, playerExponent, playerRounding, masteryCoefficient,
                masteryExponent, masteryRounding, canonicalAptitudeCap, branchCaps, milestones);
        Map<String, Double> normalizedEffects = validateAptitudeEffects(aptitudeEffects);
        Map<String, Double> normalizedPassives = validatePassiveValues(passiveValues);
        return new Snapshot(base.playerCoefficient, base.playerExponent, base.playerRounding,
                base.masteryCoefficient, base.masteryExponent, base.masteryRounding,
                base.canonicalAptitudeCap, base.branchCaps, base.canonicalMilestones,
                normalizedEffects, normalizedPassives, longProgressionMode);
    }

    /**
     * Passes through the full validating create, so the defaults obey the same rules as installed
     * values. The player quantum check passes because 60 / 10 rounds to 6.
     */
    private static Snapshot defaults() {
        return create(60.0D,
                1.0D,
                10,
                150.0D,
                1.3D,
                10,
                50, defaultBranches(), defaultMilestones(),
                defaultAptitudeEffects(), defaultPassiveValues());
    }

    /**
     * Every id in AptitudeIds.ALL must appear here with a value from 0 to 50, or defaults() throws
     * during class initialization. With each branch at the full canonical cap of 50, branchCap
     * returns the configured cap unchanged, since ceil(50 × c / 50) = c.
     */
    private static Map<String, Integer> defaultBranches() {
        Map<String, Integer> branches = new LinkedHashMap<>();
        branches.put("solslevelingsystem:hp", 50);
        branches.put("solslevelingsystem:def", 50);
        branches.put("solslevelingsystem:dex", 50);
        branches.put("solslevelingsystem:int/scholar", 50);
        branches.put("solslevelingsystem:luck", 50);
        return branches;
    }

    /**
     * Returns a fresh mutable list on each call, so callers cannot alter DEFAULT_MILESTONES
     * through it.
     */
    private static List<Integer> defaultMilestones() {
        List<Integer> milestones = new ArrayList<>();
        for (int milestone : DEFAULT_MILESTONES) milestones.add(milestone);
        return milestones;
    }

    /**
     * A new map on each call, so a caller that edits the returned map does not change later
     * defaults. Each value here lies within the bounds validateAptitudeEffects applies.
     */
    private static Map<String, Double> defaultAptitudeEffects() {
        Map<String, Double> values = new LinkedHashMap<>();
        values.put(HP_FIRST_PER_RANK, 0.75D);
        values.put(HP_MIDDLE_PER_RANK, 0.5D);
        values.put(HP_FINAL_PER_RANK, 0.25D);
        values.put(DEF_ARMOR_PER_RANK, 0.1D);
        values.put(DEF_TOUGHNESS_PER_RANK, 0.05D);
        values.put(DEX_MOVEMENT_PER_RANK, 0.003D);
        values.put(INT_SCHOLAR_XP_PER_RANK, 0.005D);
        values.put(LUCK_ATTRIBUTE_PER_RANK, 0.04D);
        values.put(LUCK_STATE_CHANCE_PER_RANK, 0.004D);
        values.put(DEX_ATTACK_SPEED_PER_RANK, 0.002D);
        return values;
    }

    /**
     * Besides supplying defaults, this map's key set is what validatePassiveValues uses to fill
     * optional keys and to detect unknown ones.
     */
    private static Map<String, Double> defaultPassiveValues() {
        Map<String, Double> values = new LinkedHashMap<>();
        values.put(STR_BASE_MAX, 0.3D);
        values.put(WEAP_BASE_MAX, 0.2D);
        values.put(RANGE_BASE_MAX, 0.2D);
        values.put(STR_FLAT_I, 0.5D);
        values.put(STR_FLAT_II, 1.5D);
        values.put(STR_FLAT_TITAN, 3.0D);
        values.put(STR_KNOCKBACK_I, 0.15D);
        values.put(STR_KNOCKBACK_II, 0.2D);
        values.put(STR_DAMAGE_CAP, 14.0D);
        values.put(CLASSIFIED_DAMAGE_CAP_FRACTION, 0.45D);
        values.put(CLASSIFIED_DAMAGE_CAP_ABSOLUTE,
                40.0D);
        values.put(CONDITIONAL_DAMAGE_BONUS, 0.12D);
        values.put(MASTER_DAMAGE_BONUS, 0.12D);
        values.put(BALANCED_GRIP_I_SPEED, 0.08D);
        values.put(BALANCED_GRIP_II_SPEED, 0.1D);
        values.put(ROOTED_STANCE_RESISTANCE, 0.2D);
        values.put(OPENING_STRIKE_THRESHOLD, 0.8D);
        values.put(FINISH_THRESHOLD, 0.3D);
        values.put(LONGSHOT_I_DISTANCE, 16.0D);
        values.put(POINT_BLANK_DISTANCE, 8.0D);
        values.put(LONGSHOT_II_DISTANCE, 24.0D);
        values.put(HAND_MINING_TIER_I_SPEED, 1.0D);
        values.put(HAND_MINING_TIER_II_SPEED,
                1.0D);
        values.put(HAND_MINING_TIER_III_SPEED,
                1.0D);
        values.put(HAND_MINING_TITAN_SPEED, 1.4D);
        values.put(SIGNATURE_DAMAGE_CAP_FRACTION, 0.7D);
        values.put(STR_FLURRY_ATTACK_SPEED, 0.15D);
        values.put(STR_HAYMAKER_DAMAGE, 0.2D);
        values.put(STR_IRON_BODY_ARMOR, 3.0D);
        values.put(STR_IRON_BODY_KNOCKBACK_RESIST, 0.1D);
        values.put(STR_PUMMEL_CHANCE, 0.25D);
        values.put(STR_CRUSHING_BLOWS_PER_ARMOR, 0.01D);
        values.put(STR_CRUSHING_BLOWS_MAX, 0.2D);
        values.put(STR_COUNTER_DAMAGE, 0.3D);
        values.put(STR_UNBREAKABLE_DAMAGE, 0.18D);
        values.put(STR_UNBREAKABLE_LIFESTEAL, 0.06D);
        values.put(STR_EARTHSHAKER_SPLASH, 0.6D);
        values.put(WEAP_HEAVY_GRIP_DAMAGE, 0.12D);
        values.put(WEAP_HEAVY_GRIP_SPEED_PENALTY, 0.04D);
        values.put(WEAP_OPENING_STRIKE_DAMAGE, 0.18D);
        values.put(WEAP_EXECUTIONERS_EDGE_DAMAGE, 0.22D);
        values.put(WEAP_ROOTED_STANCE_ARMOR, 2.0D);
        values.put(WEAP_BLOODTHIRST_FLAT_HEAL, 1.5D);
        values.put(WEAP_BLOODTHIRST_MAX_HP_HEAL, 0.03D);
        values.put(WEAP_SUNDER_ARMOR_REDUCTION, 0.06D);
        values.put(WEAP_MOMENTUM_PER_STACK, 0.04D);
        values.put(WEAP_MOMENTUM_MAX, 0.2D);
        values.put(WEAP_DUELIST_DAMAGE, 0.15D);
        values.put(WEAP_DUELIST_REDUCTION, 0.1D);
        values.put(WEAP_MASTER_ATTACK_SPEED, 0.05D);
        values.put(WEAP_MASTERSTROKE_DAMAGE, 0.5D);
        values.put(WEAP_MASTERSTROKE_CLEAVE, 0.5D);
        values.put(RANGE_STEADY_AIM_DAMAGE, 0.12D);
        values.put(RANGE_QUICK_DRAW_SPEED, 0.2D);
        values.put(RANGE_LONGSHOT_I_DAMAGE, 0.15D);
        values.put(RANGE_POINT_BLANK_DAMAGE, 0.18D);
        values.put(RANGE_HUNTERS_MARK_DAMAGE, 0.1D);
        values.put(RANGE_LONGSHOT_II_DAMAGE, 0.15D);
        values.put(RANGE_VOLLEY_CHANCE, 0.2D);
        values.put(RANGE_HUNTERS_FINISH_DAMAGE, 0.22D);
        values.put(RANGE_MARKSMAN_VELOCITY, 0.15D);
        values.put(RANGE_DEADEYE_DAMAGE, 0.4D);
        return values;
    }

    /**
     * Each effect must be at least 0. The upper bound is 100 for hp_* keys and
     * LUCK_ATTRIBUTE_PER_RANK, 10 for the two defense keys, and 1 for the rest; the default
     * DEF_ARMOR_PER_RANK of 0.1, for example, is checked against 10.
     */
    private static Map<String, Double> validateAptitudeEffects(Map<String, Double> supplied) {
        Map<String, Double> values = requireComplete(supplied, APTITUDE_EFFECT_KEYS, "aptitude effect");
        for (String key : APTITUDE_EFFECT_KEYS) {
            double max = key.startsWith("hp_") || key.equals(LUCK_ATTRIBUTE_PER_RANK)
                    ? 100.0D : key.equals(DEF_ARMOR_PER_RANK) || key.equals(DEF_TOUGHNESS_PER_RANK)
                            ? 10.0D : 1.0D;
            requireFinite(values.get(key), 0.0D, max, key);
        }
        return values;
    }

    private static Map<String, Double> validatePassiveValues(Map<String, Double> supplied) {
        // Unlike aptitude effects, a passive map may be partial, so there is no size check; null
        // is still rejected.
        if (supplied == null) throw new IllegalArgumentException("incomplete passive value map");
        Map<String, Double> defaults = defaultPassiveValues();
        Map<String, Double> values = new LinkedHashMap<>();
        for (int index = 0; index < PASSIVE_VALUE_KEYS.size(); index++) {
            String key = PASSIVE_VALUE_KEYS.get(index);
            Double value = supplied.get(key);
            // A key mapped to null counts as missing. A map lacking STR_DAMAGE_CAP (index 8) is
            // rejected, while one lacking RANGE_DEADEYE_DAMAGE gets the default 0.4.
            if (value == null) {
                if (index < LEGACY_PASSIVE_VALUE_COUNT) {
                    throw new IllegalArgumentException("missing passive value " + key);
                }
                value = defaults.get(key);
            }
            values.put(key, value);
        }
        // Runs after the fill loop, so an unknown key is reported only when no mandatory key is
        // missing.
        for (String key : supplied.keySet()) {
            if (!defaults.containsKey(key)) throw new IllegalArgumentException("unknown passive value " + key);
        }
        for (String key : PASSIVE_VALUE_KEYS) {
            // The upper bound is 4096 for *_distance keys, 20 for the flat damage, armor and flat
            // heal keys, and 5 for the two knockback keys. It is 1000 for the two absolute damage
            // caps, 2 for hand_mining_* and SIGNATURE_DAMAGE_CAP_FRACTION, and 1 for everything
            // else. The minimum is always 0.
            double max = key.endsWith("_distance") ? 4_096.0D
                    : key.equals(STR_FLAT_I) || key.equals(STR_FLAT_II) || key.equals(STR_FLAT_TITAN)
                            || key.equals(STR_IRON_BODY_ARMOR) || key.equals(WEAP_ROOTED_STANCE_ARMOR)
                            || key.equals(WEAP_BLOODTHIRST_FLAT_HEAL) ? 20.0D
                            : key.equals(STR_KNOCKBACK_I) || key.equals(STR_KNOCKBACK_II) ? 5.0D
                            : key.equals(STR_DAMAGE_CAP) || key.equals(CLASSIFIED_DAMAGE_CAP_ABSOLUTE)
                                    ? 1_000.0D : key.startsWith("hand_mining_") || key.equals(SIGNATURE_DAMAGE_CAP_FRACTION)
                            ? 2.0D : 1.0D;
            requireFinite(values.get(key), 0.0D, max, key);
        }
        // These ordering checks run only after every value is known to be finite and non-negative,
        // and they allow equal neighbours: the default hand mining speeds 1.0, 1.0, 1.0, 1.4 pass.
        requireAscending(values, STR_FLAT_I, STR_FLAT_II);
        requireAscending(values, STR_KNOCKBACK_I, STR_KNOCKBACK_II);
        requireAscending(values, BALANCED_GRIP_I_SPEED, BALANCED_GRIP_II_SPEED);
        requireAscending(values, HAND_MINING_TIER_I_SPEED, HAND_MINING_TIER_II_SPEED,
                HAND_MINING_TIER_III_SPEED, HAND_MINING_TITAN_SPEED);
        // The finish threshold may not exceed the opening-strike threshold; the defaults 0.3 and
        // 0.8 pass.
        if (values.get(FINISH_THRESHOLD) > values.get(OPENING_STRIKE_THRESHOLD)) {
            throw new IllegalArgumentException("passive health thresholds");
        }
        // The second longshot distance must be at least the first (24 against 16 by default);
        // POINT_BLANK_DISTANCE is bounded but not compared.
        if (values.get(LONGSHOT_II_DISTANCE) < values.get(LONGSHOT_I_DISTANCE)) {
            throw new IllegalArgumentException("longshot distances");
        }
        return values;
    }

    /**
     * With every listed key present, a matching size rules out extras, so a ten-key list rejects
     * an eleven-entry map even when all ten are there. The returned copy is ordered like keys.
     */
    private static Map<String, Double> requireComplete(Map<String, Double> supplied, List<String> keys,
            String label) {
        if (supplied == null || supplied.size() != keys.size())
            throw new IllegalArgumentException("incomplete " + label + " map");
        Map<String, Double> values = new LinkedHashMap<>();
        for (String key : keys) {
            Double value = supplied.get(key);
            if (value == null) throw new IllegalArgumentException("missing " + label + " " + key);
            values.put(key, value);
        }
        return values;
    }

    /**
     * Non-decreasing check over the keys in the order given; previous starts at -1, so the first
     * value, already known to be at least 0, always passes.
     */
    private static void requireAscending(Map<String, Double> values, String... keys) {
        double previous = -1.0D;
        for (String key : keys) {
            double value = values.get(key);
            if (value < previous) throw new IllegalArgumentException("non-ascending " + key);
            previous = value;
        }
    }

    /**
     * NaN and both infinities fail isFinite; every comparison with NaN is false, so without that
     * test NaN would pass the range checks. The label becomes the exception message.
     */
    private static void requireFinite(double value, double minimum, double maximum, String label) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(label);
        }
    }

    /**
     * Both ends are inclusive, and the label becomes the exception message.
     */
    private static void requireRange(int value, int minimum, int maximum, String label) {
        if (value < minimum || value > maximum) throw new IllegalArgumentException(label);
    }
}
