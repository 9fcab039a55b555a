/*
 * Declares a NeoForge common configuration: a static initializer defines every setting in named
 * sections (progression, anti_exploit, mob_experience, party, passives, administration) and then
 * builds SPEC from them. The public static value handles are read directly by other code, while
 * the static helpers turn stored values into derived numbers: kill and Mastery repeat-token costs,
 * repeat floors, refill time in milliseconds, hand-mining cap in tenths, and a mob-formula limits
 * record. A string-ID lookup maps each passive to its configured Player Level list and hands that
 * list to LongProgressionMode for the final requirement. Every handle is assigned inside the
 * static block before build() runs, so all of them belong to the one spec.
 */
package com.pelnera.levelingsystem.neoforge1211.config;

import com.pelnera.levelingsystem.core.progression.LongProgressionMode;
import com.pelnera.levelingsystem.core.progression.MobExperienceFormula;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Common/server settings for the leveling system. */
public final class LevelingCommonConfig {
	/**
	 * The finished spec, created only after every section has been popped; this is the object to
	 * register so the file's values reach the handles below.
	 */
	public static final ModConfigSpec SPEC;

	/**
	 * Chooses between the longer and shorter progression curves; its comment says the change needs
	 * a server restart or datapack reload.
	 */
	public static final ModConfigSpec.BooleanValue LONG_PROGRESSION_MODE;
	public static final ModConfigSpec.IntValue PLAYER_CAP;
	public static final ModConfigSpec.IntValue APTITUDE_CAP;
	public static final ModConfigSpec.IntValue TOTAL_APTITUDE_BUDGET;
	public static final ModConfigSpec.IntValue MASTERY_CAP;
	public static final ModConfigSpec.IntValue KILL_XP_CAP;
	public static final ModConfigSpec.BooleanValue PARTY_KILL_XP;
	public static final ModConfigSpec.IntValue PARTY_SHARE_RADIUS;
	public static final ModConfigSpec.IntValue CONTRIBUTION_WINDOW_SECONDS;
	/**
	 * Fraction from 0.0 to 1.0; default 0.05 means a contributor needs at least 5% of the counted
	 * contribution.
	 */
	public static final ModConfigSpec.DoubleValue MINIMUM_CONTRIBUTION;
	public static final ModConfigSpec.IntValue COMBAT_LOCK_SECONDS;
	public static final ModConfigSpec.IntValue RESPEC_COOLDOWN_SECONDS;
	public static final ModConfigSpec.IntValue QUOTE_EXPIRY_SECONDS;
	/**
	 * Kill-token bucket size per player and entity type; repeatTokenCost caps its result at this
	 * capacity.
	 */
	public static final ModConfigSpec.IntValue KILL_TOKEN_CAPACITY;
	public static final ModConfigSpec.IntValue KILL_TOKEN_REFILL_SECONDS;
	public static final ModConfigSpec.DoubleValue DEPLETED_KILL_CREDIT_FLOOR;
	/**
	 * Player EXP per repeat token; repeatTokenCost divides by it, rounding up.
	 */
	public static final ModConfigSpec.IntValue KILL_XP_PER_REPEAT_TOKEN;
	public static final ModConfigSpec.IntValue HIGH_VALUE_REPEAT_THRESHOLD;
	public static final ModConfigSpec.DoubleValue HIGH_VALUE_DEPLETED_FLOOR;
	public static final ModConfigSpec.DoubleValue MASTERY_HEALTH_PER_REPEAT_TOKEN;
	public static final ModConfigSpec.DoubleValue MASTERY_DEPLETED_CREDIT_FLOOR;
	public static final ModConfigSpec.BooleanValue SURVIVAL_ENABLED;
	public static final ModConfigSpec.BooleanValue MASTERY_ENABLED;
	public static final ModConfigSpec.BooleanValue PASSIVES_ENABLED;
	public static final ModConfigSpec.BooleanValue HAND_MINING_ENABLED;
	public static final ModConfigSpec.DoubleValue HAND_MINING_XP_HOURLY_CAP;
	public static final ModConfigSpec.DoubleValue FINAL_KNOCKBACK_RESISTANCE_CAP;
	/**
	 * Each list holds one required Player Level per passive level, so a 5-entry default gives five
	 * passive levels and a 10-entry default gives ten.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> STEADFAST_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> RECUPERATION_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> ENDURING_BREATH_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> ADAPTIVE_PHYSIQUE_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> LAST_RESORT_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> VITAL_OVERFLOW_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> DEF_STEADFAST_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> TEMPERED_ARMOR_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> GUARDED_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> LAST_BASTION_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> ADAPTATION_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> EFFICIENT_STRIDE_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> AGILE_CLIMBER_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> MOBILE_HANDLING_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> TURNING_POINT_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> FLOW_STATE_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> POTION_PROFICIENT_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> NIGHT_EYE_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> MERCHANTS_WIT_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> FIELD_STUDY_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> MEMORY_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> LUCKY_RECOVERY_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> LUCKY_DROP_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> FATEFUL_STRIKE_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> OVERCONFIDENCE_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.ConfigValue<List<? extends Integer>> LIMIT_BREAKER_LEVEL_REQUIREMENTS;
	public static final ModConfigSpec.BooleanValue LIMIT_BREAKER_MENUS_CANCEL;
	public static final ModConfigSpec.BooleanValue LIMIT_BREAKER_PVP_LOGOUT_FORFEIT;
	public static final ModConfigSpec.BooleanValue LIMIT_BREAKER_PARTY_OUTLINE;
	public static final ModConfigSpec.DoubleValue LIMIT_BREAKER_EQUIPMENT_WEIGHT;
	/**
	 * The three string lists are validated per element by validResourceId and default to empty.
	 */
	public static final ModConfigSpec.ConfigValue<List<? extends String>> LIMIT_BREAKER_BOSS_WHITELIST;
	public static final ModConfigSpec.ConfigValue<List<? extends String>> LIMIT_BREAKER_ELITE_WHITELIST;
	public static final ModConfigSpec.ConfigValue<List<? extends String>> LIMIT_BREAKER_DENY_LIST;
	public static final ModConfigSpec.IntValue LIMIT_BREAKER_WORTHY_MINIMUM_XP;
	public static final ModConfigSpec.DoubleValue LIMIT_BREAKER_WORTHY_MINIMUM_ORIGIN;
	public static final ModConfigSpec.DoubleValue LUCK_MINIMUM_ORIGIN_CREDIT;
	public static final ModConfigSpec.DoubleValue LUCK_MINIMUM_REPETITION_CREDIT;
	public static final ModConfigSpec.DoubleValue GUARDED_MINIMUM_DAMAGE;
	public static final ModConfigSpec.DoubleValue MOB_BASE_HEALTH_MAXIMUM;
	public static final ModConfigSpec.DoubleValue MOB_DEFENSE_CAP;
	public static final ModConfigSpec.DoubleValue MOB_THREAT_CAP;
	public static final ModConfigSpec.DoubleValue MOB_BOSS_MULTIPLIER;
	public static final ModConfigSpec.DoubleValue MOB_REINFORCEMENT_MULTIPLIER;
	public static final ModConfigSpec.DoubleValue MOB_SPAWNER_MULTIPLIER;
	/**
	 * Both permission levels are limited to 0 through 4, the range of vanilla operator permission
	 * levels.
	 */
	public static final ModConfigSpec.IntValue INSPECT_PERMISSION;
	public static final ModConfigSpec.IntValue ADMIN_PERMISSION;

	static {
		// Each push opens a section and each pop closes it; a missing pop would nest every later
		// setting under the previous section.
		var builder = new ModConfigSpec.Builder();

		// A comment placed before push attaches to the section itself, so this text heads the
		// progression table instead of a single value.
		builder.comment("Sol's Leveling System common/server settings").push("progression");
		LONG_PROGRESSION_MODE = builder.comment(
				"Use the original, longer Player EXP curve and all original",
				"aptitude-rank and Player-Level passive requirements.",
				"Requires a server restart or datapack reload after changing.").define("longProgressionMode", false);
		// The minimum of 2 keeps at least one level-up possible; the default is 50.
		PLAYER_CAP = builder.defineInRange("playerLevelCap", 50, 2, 1_000);
		APTITUDE_CAP = builder.defineInRange("aptitudeCategoryCapV2", 50, 1, 1_000);
		// Exactly three capped aptitudes by default: 50 + 50 + 50.
		TOTAL_APTITUDE_BUDGET = builder.defineInRange("totalAptitudeBudgetV2", 150, 0, 100_000);
		// Floor of 6 for the Mastery cap; default 30.
		MASTERY_CAP = builder.defineInRange("masteryCap", 30, 6, 1_000);
		// Zero is allowed here, which permits a kill EXP cap of nothing.
		KILL_XP_CAP = builder.defineInRange("killExperienceCap", 1_000, 0, 1_000_000);
		SURVIVAL_ENABLED = builder.define("survivalExperienceEnabled", true);
		MASTERY_ENABLED = builder.define("masteryEnabled", true);
		PASSIVES_ENABLED = builder.define("passivesEnabled", true);
		builder.pop();

		builder.push("anti_exploit");
		CONTRIBUTION_WINDOW_SECONDS = builder.defineInRange("contributionWindowSeconds", 30, 5, 300);
		MINIMUM_CONTRIBUTION = builder.defineInRange("minimumContributionFraction", 0.05D, 0.0D, 1.0D);
		COMBAT_LOCK_SECONDS = builder.defineInRange("allocationCombatLockSeconds", 10, 0, 300);
		// Kept so older files still load; the default 0 means no cooldown.
		RESPEC_COOLDOWN_SECONDS = builder.comment(
				"Legacy compatibility setting. Paid aptitude resets no longer have a cooldown.")
				.defineInRange("paidRespecCooldownSeconds", 0, 0, 86_400);
		// Quotes expire after 5 to 60 seconds; default 15.
		QUOTE_EXPIRY_SECONDS = builder.defineInRange("respecQuoteExpirySeconds", 15, 5, 60);
		KILL_TOKEN_CAPACITY = builder.comment(
				"Full-credit kills stored per player and entity type.")
				.defineInRange("killTokenCapacity", 20, 1, 1_000);
		// Stored in seconds; killTokenRefillMillis converts it for time arithmetic.
		KILL_TOKEN_REFILL_SECONDS = builder.comment(
				"Seconds required to restore one full-credit kill token.")
				.defineInRange("killTokenRefillSeconds", 15, 1, 3_600);
		DEPLETED_KILL_CREDIT_FLOOR = builder.comment(
				"Award multiplier after an entity-type kill bucket is depleted.")
				.defineInRange("depletedKillCreditFloor", 0.10D, 0.0D, 1.0D);
		KILL_XP_PER_REPEAT_TOKEN = builder.comment(
				"Post-validity Player EXP represented by one repeat token.",
				"High-value creatures consume multiple tokens; trivial mobs",
				"continue to consume one. This closes repeated-boss farming",
				"without making ordinary combat dry up immediately.")
				.defineInRange("killExperiencePerRepeatToken", 25, 1, 1_000_000);
		// killRepeatFloor compares with >=, so an award exactly equal to this value already counts
		// as high-value.
		HIGH_VALUE_REPEAT_THRESHOLD = builder.comment(
				"A contributor share at or above this Player EXP value uses",
				"the stricter high-value depleted floor.")
				.defineInRange("highValueRepeatThreshold", 100, 1, 1_000_000);
		HIGH_VALUE_DEPLETED_FLOOR = builder.comment(
				"Minimum repeat multiplier for high-value kills after their",
				"weighted budget is exhausted. Zero is recommended.")
				.defineInRange("highValueDepletedCreditFloor", 0.0D, 0.0D, 1.0D);
		// masteryRepeatTokenCost divides snapshotted health by this amount to get a token count.
		MASTERY_HEALTH_PER_REPEAT_TOKEN = builder.comment(
				"Snapshotted target health represented by one persistent",
				"Mastery repeat token. Mastery also inherits spawn-origin",
				"credit, so spawners and reinforcements remain reduced.")
				.defineInRange("masteryHealthPerRepeatToken", 100.0D, 1.0D, 1_000_000.0D);
		MASTERY_DEPLETED_CREDIT_FLOOR = builder.comment(
				"Mastery EXP multiplier after a target-type budget is empty.",
				"Zero prevents training loops from remaining profitable.")
				.defineInRange("masteryDepletedCreditFloor", 0.0D, 0.0D, 1.0D);
		builder.pop();

		builder.push("mob_experience");
		// Upper clamp on base health before square-root scaling; range 1 to 1,000,000, default
		// 4,096.
		MOB_BASE_HEALTH_MAXIMUM = builder.comment(
				"Maximum snapshotted base health used before square-root scaling.")
				.defineInRange("baseHealthClampMaximum", 4_096.0D, 1.0D, 1_000_000.0D);
		// Defense and threat caps limit the additive part above 1.0, so with default 0.50 the
		// defense factor can reach at most 1.5.
		MOB_DEFENSE_CAP = builder.comment(
				"Maximum additive defense factor above 1.0.")
				.defineInRange("defenseFactorCap", 0.50D, 0.0D, 10.0D);
		MOB_THREAT_CAP = builder.comment(
				"Maximum additive threat factor above 1.0. Attack damage,",
				"movement speed, and the mob author's XP reward contribute.")
				.defineInRange("threatFactorCap", 2.0D, 0.0D, 10.0D);
		// The boss multiplier goes up to 10, while the two origin multipliers below stay within 0
		// to 1 and can only reduce credit.
		MOB_BOSS_MULTIPLIER = builder.defineInRange("bossMultiplier", 3.0D, 0.0D, 10.0D);
		MOB_REINFORCEMENT_MULTIPLIER = builder.defineInRange("reinforcementOriginMultiplier", 0.50D, 0.0D, 1.0D);
		MOB_SPAWNER_MULTIPLIER = builder.defineInRange("spawnerOriginMultiplier", 0.25D, 0.0D, 1.0D);
		builder.pop();

		builder.push("party");
		PARTY_KILL_XP = builder.define("sharePlayerKillExperience", true);
		PARTY_SHARE_RADIUS = builder.defineInRange("shareRadius", 64, 1, 512);
		builder.pop();

		builder.push("passives");
		FINAL_KNOCKBACK_RESISTANCE_CAP = builder.comment(
				"Maximum final knockback resistance after DEF passives, armor,",
				"and modded attribute modifiers are combined.")
				.defineInRange("finalKnockbackResistanceCap", 0.80D, 0.0D, 1.0D);
		// Each passiveLevels call writes a list entry under the given key, with the trailing
		// numbers as its default.
		STEADFAST_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "steadfastPlayerLevelsV4", 2, 6, 11, 18, 27);
		// An alias, not a second definition, so the file has only the steadfastPlayerLevelsV4 key
		// for both the plain and DEF steadfast lookups.
		DEF_STEADFAST_LEVEL_REQUIREMENTS = STEADFAST_LEVEL_REQUIREMENTS;
		VITAL_OVERFLOW_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "vitalOverflowPlayerLevelsV3", 6, 10, 16, 23, 32);
		RECUPERATION_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "recuperationPlayerLevelsV4", 3, 7, 12, 19, 28);
		ENDURING_BREATH_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "enduringBreathPlayerLevelsV2", 8, 13, 19, 26, 34);
		ADAPTIVE_PHYSIQUE_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "adaptivePhysiquePlayerLevelsV2", 16, 22, 28, 35, 42);
		// aptitudePassiveRequiredPlayerLevel reaches this list through the ID
		// vitality/last_reserves.
		LAST_RESORT_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "lastResortPlayerLevelsV2", 24, 26, 28, 30, 33, 36, 38, 40, 43, 45);
		TEMPERED_ARMOR_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "temperedArmorPlayerLevelsV2", 4, 8, 14, 21, 30);
		GUARDED_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "guardedPlayerLevelsV2", 7, 12, 18, 26, 35);
		LAST_BASTION_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "lastBastionPlayerLevelsV2", 14, 20, 27, 35, 42);
		ADAPTATION_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "adaptationPlayerLevelsV2", 28, 30, 32, 34, 36, 38, 40, 42, 44, 46);
		EFFICIENT_STRIDE_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "efficientStridePlayerLevels", 3, 7, 12, 20, 29);
		AGILE_CLIMBER_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "agileClimberPlayerLevels", 4, 8, 14, 22, 31);
		MOBILE_HANDLING_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "mobileHandlingPlayerLevels", 6, 11, 17, 25, 34);
		TURNING_POINT_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "dexTurningPointPlayerLevelsV2", 14, 20, 27, 35, 42);
		FLOW_STATE_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "flowStatePlayerLevelsV2", 22, 24, 26, 28, 31, 34, 37, 40, 42, 44);
		POTION_PROFICIENT_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "potionProficientPlayerLevelsV2", 3, 7, 12, 20, 29);
		NIGHT_EYE_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "nightEyePlayerLevelsV2", 10, 16, 23, 31, 40);
		MERCHANTS_WIT_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "merchantsWitPlayerLevelsV2", 6, 11, 17, 25, 34);
		FIELD_STUDY_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "fieldStudyPlayerLevelsV2", 18, 24, 30, 36, 42);
		MEMORY_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "memoryPlayerLevelsV2", 22, 28, 34, 39, 44);
		LUCKY_RECOVERY_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "luckyRecoveryPlayerLevels", 3, 7, 12, 20, 29);
		LUCKY_DROP_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "luckyDropPlayerLevelsV2", 6, 11, 17, 25, 34);
		FATEFUL_STRIKE_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "fatefulStrikePlayerLevelsV2", 12, 18, 25, 32, 40);
		OVERCONFIDENCE_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "overconfidencePlayerLevelsV2", 20, 26, 32, 38, 44);
		LIMIT_BREAKER_LEVEL_REQUIREMENTS = passiveLevels(
				builder, "limitBreakerPlayerLevelsV2", 32, 34, 36, 38, 40, 42, 43, 44, 45, 46);
		LIMIT_BREAKER_MENUS_CANCEL = builder.comment(
				"Cancel an open Limit Breaker offer when a menu opens.")
				.define("limitBreakerMenusCancelOffer", true);
		LIMIT_BREAKER_PVP_LOGOUT_FORFEIT = builder.comment(
				"A marked hostile player logging out forfeits the duel.")
				.define("limitBreakerPvpLogoutForfeit", true);
		LIMIT_BREAKER_PARTY_OUTLINE = builder.comment(
				"Show the private Limit outline to eligible party members.")
				.define("limitBreakerPartyOutline", false);
		LIMIT_BREAKER_EQUIPMENT_WEIGHT = builder.comment(
				"Relative selection weight for eligible equipment in the bonus drop roll.")
				.defineInRange("limitBreakerEquipmentWeight", 2.0D, 1.0D, 10.0D);
		// defineList runs validResourceId on each element, so a malformed ID fails validation.
		LIMIT_BREAKER_BOSS_WHITELIST = builder.comment(
				"Additional entity registry IDs classified as Limit Breaker bosses.")
				.defineList("limitBreakerBossWhitelist", Collections.emptyList(),
						LevelingCommonConfig::validResourceId);
		LIMIT_BREAKER_ELITE_WHITELIST = builder.comment(
				"Additional entity registry IDs classified as Limit Breaker elites.")
				.defineList("limitBreakerEliteWhitelist", Collections.emptyList(),
						LevelingCommonConfig::validResourceId);
		// Per its comment, a match here outranks tags, adapters and both whitelists.
		LIMIT_BREAKER_DENY_LIST = builder.comment(
				"Entity registry IDs that can never be selected as a Limit.",
				"This takes precedence over tags, adapters, and whitelists.")
				.defineList("limitBreakerDenyList", Collections.emptyList(),
						LevelingCommonConfig::validResourceId);
		LIMIT_BREAKER_WORTHY_MINIMUM_XP = builder.comment(
				"Minimum calculated Player EXP for an actively hostile,",
				"non-vanilla combat entity to qualify as a worthy Elite.",
				"This fallback supports CustomNPCs and unknown combat mods;",
				"health alone never qualifies an entity.")
				.defineInRange("limitBreakerWorthyMinimumExperience", 25, 1, 1_000_000);
		LIMIT_BREAKER_WORTHY_MINIMUM_ORIGIN = builder.comment(
				"Minimum spawn-origin credit for the generic worthy-threat",
				"fallback. Author-placed CustomNPC encounters, explicit tags,",
				"whitelists, and integrations are not restricted by this",
				"fallback-only setting; reward origin checks still apply.")
				.defineInRange("limitBreakerWorthyMinimumOrigin", 0.50D, 0.0D, 1.0D);
		// With the default 1.0, only full origin credit triggers LUCK kill passives; 0.5, for
		// example, would also admit mobs whose origin credit is 0.5 or more.
		LUCK_MINIMUM_ORIGIN_CREDIT = builder.comment(
				"Minimum spawn-origin credit for kill-triggered LUCK passives.",
				"The default 1.0 rejects spawner, summoned, bred, and other",
				"reduced-origin mobs. Lower deliberately to permit them.")
				.defineInRange("luckMinimumOriginCredit", 1.0D, 0.0D, 1.0D);
		LUCK_MINIMUM_REPETITION_CREDIT = builder.comment(
				"Minimum repetition credit for kill-triggered LUCK passives.",
				"The default 1.0 stops same-type farms after their token bucket",
				"is depleted. Lower deliberately to permit farmed kills.")
				.defineInRange("luckMinimumRepetitionCredit", 1.0D, 0.0D, 1.0D);
		GUARDED_MINIMUM_DAMAGE = builder.comment(
				"Final incoming damage below this value neither consumes",
				"nor benefits from Guarded.")
				.defineInRange("guardedMinimumDamage", 1.0D, 0.0D, 1_000.0D);
		HAND_MINING_ENABLED = builder.define("strHandMiningEnabled", true);
		// Stored as a decimal here; handMiningExperienceHourlyCapTenths turns it into a whole
		// number of tenths.
		HAND_MINING_XP_HOURLY_CAP = builder.comment(
				"Maximum STR Mastery EXP from natural hand-mined blocks per hour.")
				.defineInRange("handMiningMasteryExperienceHourlyCap", 10.0D, 0.0D, 10_000.0D);
		builder.pop();

		builder.push("administration");
		INSPECT_PERMISSION = builder.defineInRange("inspectPermissionLevel", 2, 0, 4);
		ADMIN_PERMISSION = builder.defineInRange("adminPermissionLevel", 3, 0, 4);
		builder.pop();

		// Must come after the last pop so every defined value is bound into the spec.
		SPEC = builder.build();
	}

	/**
	 * Private constructor: the class only holds static state and cannot be instantiated.
	 */
	private LevelingCommonConfig() {
	}

	/**
	 * Reads the live config value on every call rather than caching it, and the same goes for the
	 * simple getters below.
	 */
	public static int playerCap() {
		return PLAYER_CAP.get();
	}

	public static int aptitudeCap() {
		return APTITUDE_CAP.get();
	}

	public static int masteryCap() {
		return MASTERY_CAP.get();
	}

	public static int killTokenCapacity() {
		return KILL_TOKEN_CAPACITY.get();
	}

	/**
	 * Multiplying by 1_000L makes the product a long; the default 15 seconds gives 15,000 ms.
	 */
	public static long killTokenRefillMillis() {
		return KILL_TOKEN_REFILL_SECONDS.get() * 1_000L;
	}

	public static double depletedKillCreditFloor() {
		return DEPLETED_KILL_CREDIT_FLOOR.get();
	}

	/**
	 * The lower clamp of 1 guarantees repeatTokenCost always has a non-zero divisor.
	 */
	public static int killExperiencePerRepeatToken() {
		return Math.max(1, KILL_XP_PER_REPEAT_TOKEN.get());
	}

	/**
	 * Ceiling division of experience by EXP-per-token, bounded to the range 1 through max(1,
	 * capacity); negative experience counts as 0. With the default 25: 60 EXP gives (60 + 24) / 25
	 * = 3 tokens; 0 EXP gives 0 and is raised to 1; 1,000 EXP gives 40, cut to 20 by the default
	 * capacity.
	 */
	public static int repeatTokenCost(long experience, int capacity) {
		long perToken = killExperiencePerRepeatToken();
		long cost = Math.max(1L, (Math.max(0L, experience) + perToken - 1L) / perToken);
		return (int) Math.min(Math.max(1, capacity), cost);
	}

	/**
	 * With the default threshold of 100, an award of 100 uses the high-value floor (default 0.0)
	 * and 99 uses the ordinary floor (default 0.10).
	 */
	public static double killRepeatFloor(long experience) {
		return experience >= HIGH_VALUE_REPEAT_THRESHOLD.get()
				? HIGH_VALUE_DEPLETED_FLOOR.get()
				: DEPLETED_KILL_CREDIT_FLOOR.get();
	}

	/**
	 * Health below 1 counts as 1, and the cost is ceil(health / perToken) clamped to 1 through
	 * max(1, capacity). With the default 100 per token, health 250 gives ceil(2.5) = 3 tokens,
	 * health 20 gives 1, and a capacity of 2 cuts 250 down to 2.
	 */
	public static int masteryRepeatTokenCost(double health, int capacity) {
		double perToken = Math.max(1.0D, MASTERY_HEALTH_PER_REPEAT_TOKEN.get());
		// A NaN health passes through max and ceil as NaN, casts to 0, and is then raised to 1 on
		// the next line.
		long cost = (long) Math.ceil(Math.max(1.0D, health) / perToken);
		return (int) Math.min(Math.max(1, capacity), Math.max(1L, cost));
	}

	/**
	 * Multiplies by 10, rounds, and clamps to 0 through 100,000, which matches the config maximum
	 * of 10,000 times 10. The default 10.0 gives 100; 0.25 gives 2.5, which Math.round turns into
	 * 3.
	 */
	public static long handMiningExperienceHourlyCapTenths() {
		return Math.max(0L, Math.min(
				100_000L, Math.round(HAND_MINING_XP_HOURLY_CAP.get() * 10.0D)));
	}

	/**
	 * Builds a new Limits record on each call from the current base-health maximum, defense cap
	 * and threat cap, in that order.
	 */
	public static MobExperienceFormula.Limits mobExperienceLimits() {
		return new MobExperienceFormula.Limits(
				MOB_BASE_HEALTH_MAXIMUM.get(), MOB_DEFENSE_CAP.get(), MOB_THREAT_CAP.get());
	}

	/**
	 * Forwards straight to the general lookup, so any passive ID works here, not only vitality
	 * ones.
	 */
	public static int vitalityRequiredPlayerLevel(String passiveId, int level) {
		return aptitudePassiveRequiredPlayerLevel(passiveId, level);
	}

	/**
	 * Picks the configured list by exact, fully namespaced passive ID and lets LongProgressionMode
	 * derive the requirement for the given passive level from it.
	 */
	public static int aptitudePassiveRequiredPlayerLevel(String passiveId, int level) {
		List<? extends Integer> values;
		// Calling equals on the literal means a null passiveId matches nothing and reaches the
		// Integer.MAX_VALUE branch without an exception.
		if ("solslevelingsystem:vitality/vital_overflow".equals(passiveId)) {
			values = VITAL_OVERFLOW_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:vitality/recuperation".equals(passiveId)) {
			values = RECUPERATION_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:vitality/enduring_breath".equals(passiveId)) {
			values = ENDURING_BREATH_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:vitality/adaptive_physique".equals(passiveId)) {
			values = ADAPTIVE_PHYSIQUE_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:vitality/last_reserves".equals(passiveId)) {
			values = LAST_RESORT_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:def/steadfast".equals(passiveId)) {
			// Reads the alias, so this returns the same list as the plain steadfast entry.
			values = DEF_STEADFAST_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:def/tempered_armor".equals(passiveId)) {
			values = TEMPERED_ARMOR_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:def/guarded".equals(passiveId)) {
			values = GUARDED_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:def/last_bastion".equals(passiveId)) {
			values = LAST_BASTION_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:def/adaptation".equals(passiveId)) {
			values = ADAPTATION_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:dex/efficient_stride".equals(passiveId)) {
			values = EFFICIENT_STRIDE_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:dex/agile_climber".equals(passiveId)) {
			values = AGILE_CLIMBER_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:dex/mobile_handling".equals(passiveId)) {
			values = MOBILE_HANDLING_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:dex/turning_point".equals(passiveId)) {
			values = TURNING_POINT_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:dex/flow_state".equals(passiveId)) {
			values = FLOW_STATE_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:int/potion_proficient".equals(passiveId)) {
			values = POTION_PROFICIENT_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:int/night_eye".equals(passiveId)) {
			values = NIGHT_EYE_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:int/merchants_wit".equals(passiveId)) {
			values = MERCHANTS_WIT_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:int/field_study".equals(passiveId)) {
			values = FIELD_STUDY_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:int/memory".equals(passiveId)) {
			values = MEMORY_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:luck/lucky_recovery".equals(passiveId)) {
			values = LUCKY_RECOVERY_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:luck/lucky_drop".equals(passiveId)) {
			values = LUCKY_DROP_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:luck/fateful_strike".equals(passiveId)) {
			values = FATEFUL_STRIKE_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:luck/overconfidence".equals(passiveId)) {
			values = OVERCONFIDENCE_LEVEL_REQUIREMENTS.get();
		} else if ("solslevelingsystem:luck/limit_breaker".equals(passiveId)) {
			values = LIMIT_BREAKER_LEVEL_REQUIREMENTS.get();
		} else {
			// An unknown ID gets a requirement that no player can reach, because the player level
			// cap tops out at 1,000.
			return Integer.MAX_VALUE;
		}
		// Receives the raw configured list; the passive ID and level are passed along unchanged.
		return LongProgressionMode.playerLevelRequirement(passiveId, level, values);
	}

	/**
	 * Gives every passive list the same comment and element check. Arrays.asList wraps the varargs
	 * array as the fixed-size default list.
	 */
	private static ModConfigSpec.ConfigValue<List<? extends Integer>> passiveLevels(
			ModConfigSpec.Builder builder, String name, Integer... defaults
	) {
		// The predicate checks each element separately: it must be an Integer from 1 to 1,000.
		return builder.comment("Required Player Levels for every level of this passive.",
				"Values must be ascending and between 1 and 1000.").defineList(
				name, Arrays.asList(defaults), value -> value instanceof Integer number
						&& number >= 1 && number <= 1_000);
	}

	/**
	 * Accepts only strings that ResourceLocation.tryParse can parse; whether a registry entry
	 * exists under that ID is not checked here.
	 */
	private static boolean validResourceId(Object value) {
		if (!(value instanceof String id)) {
			return false;
		}
		// tryParse returns null rather than throwing on bad syntax, so a malformed ID simply fails
		// validation.
		return ResourceLocation.tryParse(id) != null;
	}
}
