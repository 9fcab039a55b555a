/*
 * Holds an immutable copy of one player's leveling state: experience and level with their caps,
 * aptitude allocation and entitlement, per-mastery experience, levels and choices, passive levels,
 * toggles and cooldowns, survival streak, recent progress lists, and a nested DisplayData of
 * display values. A chain of overloaded constructors each fills defaults for the fields its caller
 * omits and delegates onward, ending at the full constructor. That constructor copies every map
 * and list into unmodifiable wrappers and clamps the experience and cooldown values. DisplayData
 * normalizes its own inputs the same way by trimming strings and replacing non-finite numbers.
 * Nothing changes after construction, so getters return stored values or read-only views.
 */
package com.pelnera.levelingsystem.api;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.RecentProgress;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.progression.ProgressionCurves;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Immutable snapshot of a player's leveling state.
 */
public final class LevelingSnapshot {
    /**
     * Carries stat and held-item values shown alongside the snapshot; the constructor normalizes
     * every input, so getters never return null strings, NaN, infinities, or numbers outside plus
     * or minus MAX_ABSOLUTE_STAT.
     */
    public static final class DisplayData {
        /**
         * Fallback used when no display data is supplied: health is 20.0, every other number is
         * zero, strings are empty and the classification is NONE.
         */
        public static final DisplayData EMPTY = new DisplayData(
                "", "", 20.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, "", WeaponClassification.NONE);

        /**
         * Length limits applied by bounded; a longer string is cut to its first N characters.
         */
        private static final int MAX_PLAYER_NAME = 64;
        private static final int MAX_TITLE = 128;
        private static final int MAX_ITEM_ID = 256;
        /**
         * Symmetric clamp bound applied by finite to every numeric display value.
         */
        private static final double MAX_ABSOLUTE_STAT = 1_000_000.0D;

        private final String playerName;
        private final String equippedTitle;
        private final double health;
        private final double armor;
        private final double toughness;
        private final double movementPercent;
        private final double scholarExperiencePercent;
        private final double levelingHealth;
        private final double levelingArmor;
        private final double levelingToughness;
        private final double levelingMovementPercent;
        private final double levelingScholarExperiencePercent;
        private final String heldItemId;
        private final WeaponClassification heldClassification;

        public DisplayData(String playerName, String equippedTitle, double health, double armor, double toughness,
                double movementPercent, double scholarExperiencePercent, double levelingHealth, double levelingArmor,
                double levelingToughness, double levelingMovementPercent, double levelingScholarExperiencePercent,
                String heldItemId, WeaponClassification heldClassification) {
            // Strings pass through bounded, so null becomes an empty string and a 70-character
            // name keeps only its first 64 characters.
            this.playerName = bounded(playerName, MAX_PLAYER_NAME);
            this.equippedTitle = bounded(equippedTitle, MAX_TITLE);
            // Every number passes through finite: NaN or infinity becomes 0.0, and 2,500,000
            // becomes 1,000,000.
            this.health = finite(health);
            this.armor = finite(armor);
            this.toughness = finite(toughness);
            this.movementPercent = finite(movementPercent);
            this.scholarExperiencePercent = finite(scholarExperiencePercent);
            this.levelingHealth = finite(levelingHealth);
            this.levelingArmor = finite(levelingArmor);
            this.levelingToughness = finite(levelingToughness);
            this.levelingMovementPercent = finite(levelingMovementPercent);
            this.levelingScholarExperiencePercent = finite(levelingScholarExperiencePercent);
            this.heldItemId = bounded(heldItemId, MAX_ITEM_ID);
            // A null classification becomes NONE, so callers of getHeldClassification need no null
            // check.
            this.heldClassification = heldClassification == null
                    ? WeaponClassification.NONE
                    : heldClassification;
        }

        /**
         * Returns an empty string for null or empty input, the value itself when it fits within
         * maximumLength, and otherwise a prefix of exactly maximumLength chars.
         */
        private static String bounded(String value, int maximumLength) {
            if (value == null || value.isEmpty()) {
                return "";
            }
            return value.length() <= maximumLength ? value : value.substring(0, maximumLength);
        }

        /**
         * Non-finite values map to zero rather than to the bound; finite values are then clamped
         * into the range from -MAX_ABSOLUTE_STAT to MAX_ABSOLUTE_STAT, so -3e6 becomes -1e6 and
         * 42.5 stays 42.5.
         */
        private static double finite(double value) {
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return 0.0D;
            }
            return Math.max(-MAX_ABSOLUTE_STAT, Math.min(MAX_ABSOLUTE_STAT, value));
        }

        public String getPlayerName() {
            return playerName;
        }

        public String getEquippedTitle() {
            return equippedTitle;
        }

        public double getHealth() {
            return health;
        }

        public double getArmor() {
            return armor;
        }

        public double getToughness() {
            return toughness;
        }

        public double getMovementPercent() {
            return movementPercent;
        }

        public double getScholarExperiencePercent() {
            return scholarExperiencePercent;
        }

        public double getLevelingHealth() {
            return levelingHealth;
        }

        public double getLevelingArmor() {
            return levelingArmor;
        }

        public double getLevelingToughness() {
            return levelingToughness;
        }

        public double getLevelingMovementPercent() {
            return levelingMovementPercent;
        }

        public double getLevelingScholarExperiencePercent() {
            return levelingScholarExperiencePercent;
        }

        public String getHeldItemId() {
            return heldItemId;
        }

        public WeaponClassification getHeldClassification() {
            return heldClassification;
        }
    }

    private final UUID playerId;
    private final long revision;
    private final long playerExperience;
    private final int playerLevel;
    private final int playerCap;
    private final int aptitudeCap;
    private final int masteryCap;
    private final int earnedEntitlement;
    private final AptitudeAllocation allocation;
    /**
     * These maps hold read-only copies that keep the caller's iteration order and use the keys the
     * caller supplied.
     */
    private final Map<String, Long> masteryExperienceTenths;
    private final Map<String, Integer> masteryLevels;
    private final Map<String, Boolean> masteryPassiveEnabled;
    private final Map<String, String> masteryRowChoices;
    private final Map<String, Integer> aptitudePassiveLevels;
    private final Map<String, Boolean> aptitudePassiveEnabled;
    private final long survivalStreakSeconds;
    private final boolean survivalActive;
    private final boolean passivesEnabled;
    private final List<RecentProgress> recentPlayer;
    private final List<RecentProgress> recentMastery;
    /**
     * The full constructor clamps this value into the range from 0 to playerExperienceRequired,
     * and it sets required to at least 1.
     */
    private final long playerExperienceIntoLevel;
    private final long playerExperienceRequired;
    private final DisplayData displayData;
    private final long lastReservesCooldownRemainingSeconds;
    private final boolean lastReservesArmed;
    /** Remaining cooldown milliseconds keyed by passive id, omitting passives that are ready. */
    private final Map<String, Long> passiveCooldownRemainingMillis;

    /**
     * Returns the filtered read-only copy, so a passive missing from the map has no positive
     * cooldown recorded.
     */
    public Map<String, Long> getPassiveCooldownRemainingMillis() {
        return passiveCooldownRemainingMillis;
    }

    /**
     * Shortest overload: uses playerCap as aptitudeCap, 30 as masteryCap and true for
     * passivesEnabled, then continues to the overload that takes passivesEnabled.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public LevelingSnapshot(
            UUID playerId, long revision, long playerExperience, int playerLevel, int playerCap,
            int earnedEntitlement, AptitudeAllocation allocation,
            Map<String, Long> masteryExperienceTenths, Map<String, Integer> masteryLevels,
            long survivalStreakSeconds, boolean survivalActive,
            List<RecentProgress> recentPlayer, List<RecentProgress> recentMastery) {
        this(playerId, revision, playerExperience, playerLevel, playerCap, playerCap, 30,
                earnedEntitlement, allocation, masteryExperienceTenths, masteryLevels,
                survivalStreakSeconds, survivalActive, true, recentPlayer, recentMastery);
    }

    /**
     * Takes explicit caps; passivesEnabled still defaults to true.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public LevelingSnapshot(
            UUID playerId, long revision, long playerExperience, int playerLevel, int playerCap,
            int aptitudeCap, int masteryCap, int earnedEntitlement, AptitudeAllocation allocation,
            Map<String, Long> masteryExperienceTenths, Map<String, Integer> masteryLevels,
            long survivalStreakSeconds, boolean survivalActive,
            List<RecentProgress> recentPlayer, List<RecentProgress> recentMastery) {
        this(playerId, revision, playerExperience, playerLevel, playerCap, aptitudeCap, masteryCap,
                earnedEntitlement, allocation, masteryExperienceTenths, masteryLevels,
                survivalStreakSeconds, survivalActive, true, recentPlayer, recentMastery);
    }

    /**
     * Derives experience into the level and experience required from playerExperience, playerLevel
     * and playerCap through the legacy helpers, and supplies DisplayData.EMPTY; at or above the
     * cap, both derived values are 1.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public LevelingSnapshot(
            UUID playerId, long revision, long playerExperience, int playerLevel, int playerCap,
            int aptitudeCap, int masteryCap, int earnedEntitlement, AptitudeAllocation allocation,
            Map<String, Long> masteryExperienceTenths, Map<String, Integer> masteryLevels,
            long survivalStreakSeconds, boolean survivalActive, boolean passivesEnabled,
            List<RecentProgress> recentPlayer, List<RecentProgress> recentMastery) {
        this(playerId, revision, playerExperience, playerLevel, playerCap, aptitudeCap, masteryCap,
                earnedEntitlement, allocation, masteryExperienceTenths, masteryLevels,
                survivalStreakSeconds, survivalActive, passivesEnabled, recentPlayer,
                recentMastery,
                legacyExperienceInto(playerExperience, playerLevel, playerCap),
                legacyExperienceRequired(playerLevel, playerCap), DisplayData.EMPTY);
    }

    /**
     * Supplies empty aptitude passive level and enabled maps.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public LevelingSnapshot(
            UUID playerId, long revision, long playerExperience, int playerLevel, int playerCap,
            int aptitudeCap, int masteryCap, int earnedEntitlement, AptitudeAllocation allocation,
            Map<String, Long> masteryExperienceTenths, Map<String, Integer> masteryLevels,
            long survivalStreakSeconds, boolean survivalActive, boolean passivesEnabled,
            List<RecentProgress> recentPlayer, List<RecentProgress> recentMastery,
            long playerExperienceIntoLevel, long playerExperienceRequired,
            DisplayData displayData) {
        this(playerId, revision, playerExperience, playerLevel, playerCap, aptitudeCap, masteryCap,
                earnedEntitlement, allocation, masteryExperienceTenths, masteryLevels,
                Collections.emptyMap(), Collections.emptyMap(), survivalStreakSeconds,
                survivalActive, passivesEnabled, recentPlayer, recentMastery,
                playerExperienceIntoLevel, playerExperienceRequired,
                displayData);
    }

    /**
     * Sets the last-reserves cooldown to 0 seconds and armed to true.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public LevelingSnapshot(
            UUID playerId, long revision, long playerExperience, int playerLevel, int playerCap,
            int aptitudeCap, int masteryCap, int earnedEntitlement, AptitudeAllocation allocation,
            Map<String, Long> masteryExperienceTenths, Map<String, Integer> masteryLevels,
            Map<String, Integer> aptitudePassiveLevels,
            Map<String, Boolean> aptitudePassiveEnabled,
            long survivalStreakSeconds, boolean survivalActive, boolean passivesEnabled,
            List<RecentProgress> recentPlayer, List<RecentProgress> recentMastery,
            long playerExperienceIntoLevel, long playerExperienceRequired,
            DisplayData displayData) {
        this(playerId, revision, playerExperience, playerLevel, playerCap, aptitudeCap, masteryCap,
                earnedEntitlement, allocation, masteryExperienceTenths, masteryLevels,
                aptitudePassiveLevels, aptitudePassiveEnabled, survivalStreakSeconds,
                survivalActive, passivesEnabled, recentPlayer, recentMastery,
                playerExperienceIntoLevel, playerExperienceRequired, displayData, 0L, true);
    }

    /**
     * Supplies an empty masteryPassiveEnabled map, which the next overload expects ahead of
     * aptitudePassiveLevels in its argument order.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public LevelingSnapshot(
            UUID playerId, long revision, long playerExperience, int playerLevel, int playerCap,
            int aptitudeCap, int masteryCap, int earnedEntitlement, AptitudeAllocation allocation,
            Map<String, Long> masteryExperienceTenths, Map<String, Integer> masteryLevels,
            Map<String, Integer> aptitudePassiveLevels,
            Map<String, Boolean> aptitudePassiveEnabled,
            long survivalStreakSeconds, boolean survivalActive, boolean passivesEnabled,
            List<RecentProgress> recentPlayer, List<RecentProgress> recentMastery,
            long playerExperienceIntoLevel, long playerExperienceRequired,
            DisplayData displayData,
            long lastReservesCooldownRemainingSeconds, boolean lastReservesArmed) {
        this(playerId, revision, playerExperience, playerLevel, playerCap, aptitudeCap, masteryCap,
                earnedEntitlement, allocation, masteryExperienceTenths, masteryLevels,
                Collections.emptyMap(), aptitudePassiveLevels,
                aptitudePassiveEnabled, survivalStreakSeconds, survivalActive,
                passivesEnabled, recentPlayer, recentMastery, playerExperienceIntoLevel,
                playerExperienceRequired,
                displayData, lastReservesCooldownRemainingSeconds, lastReservesArmed);
    }

    /**
     * Supplies an empty masteryRowChoices map.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public LevelingSnapshot(
            UUID playerId, long revision, long playerExperience, int playerLevel, int playerCap,
            int aptitudeCap, int masteryCap, int earnedEntitlement, AptitudeAllocation allocation,
            Map<String, Long> masteryExperienceTenths, Map<String, Integer> masteryLevels,
            Map<String, Boolean> masteryPassiveEnabled,
            Map<String, Integer> aptitudePassiveLevels,
            Map<String, Boolean> aptitudePassiveEnabled,
            long survivalStreakSeconds, boolean survivalActive, boolean passivesEnabled,
            List<RecentProgress> recentPlayer, List<RecentProgress> recentMastery,
            long playerExperienceIntoLevel, long playerExperienceRequired,
            DisplayData displayData,
            long lastReservesCooldownRemainingSeconds, boolean lastReservesArmed) {
        this(playerId, revision, playerExperience, playerLevel, playerCap, aptitudeCap, masteryCap,
                earnedEntitlement, allocation, masteryExperienceTenths, masteryLevels,
                masteryPassiveEnabled, Collections.emptyMap(), aptitudePassiveLevels,
                aptitudePassiveEnabled, survivalStreakSeconds, survivalActive,
                passivesEnabled, recentPlayer, recentMastery, playerExperienceIntoLevel,
                playerExperienceRequired, displayData, lastReservesCooldownRemainingSeconds,
                lastReservesArmed);
    }

    /**
     * Supplies an empty passive cooldown map, so the snapshot records no cooldown for any passive.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public LevelingSnapshot(
            UUID playerId, long revision, long playerExperience, int playerLevel, int playerCap,
            int aptitudeCap, int masteryCap, int earnedEntitlement, AptitudeAllocation allocation,
            Map<String, Long> masteryExperienceTenths, Map<String, Integer> masteryLevels,
            Map<String, Boolean> masteryPassiveEnabled,
            Map<String, String> masteryRowChoices,
            Map<String, Integer> aptitudePassiveLevels,
            Map<String, Boolean> aptitudePassiveEnabled,
            long survivalStreakSeconds, boolean survivalActive, boolean passivesEnabled,
            List<RecentProgress> recentPlayer, List<RecentProgress> recentMastery,
            long playerExperienceIntoLevel, long playerExperienceRequired,
            DisplayData displayData,
            long lastReservesCooldownRemainingSeconds, boolean lastReservesArmed) {
        this(playerId, revision, playerExperience, playerLevel, playerCap, aptitudeCap, masteryCap,
                earnedEntitlement, allocation, masteryExperienceTenths, masteryLevels,
                masteryPassiveEnabled, masteryRowChoices, aptitudePassiveLevels,
                aptitudePassiveEnabled, survivalStreakSeconds, survivalActive, passivesEnabled,
                recentPlayer, recentMastery, playerExperienceIntoLevel, playerExperienceRequired,
                displayData, lastReservesCooldownRemainingSeconds, lastReservesArmed,
                Collections.emptyMap());
    }

    /**
     * Every overload ends at this canonical constructor. The lists and all maps except
     * masteryRowChoices and passiveCooldownRemainingMillis must be non-null, because the
     * LinkedHashMap and ArrayList copy constructors throw NullPointerException on null.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public LevelingSnapshot(
            UUID playerId, long revision, long playerExperience, int playerLevel, int playerCap,
            int aptitudeCap, int masteryCap, int earnedEntitlement, AptitudeAllocation allocation,
            Map<String, Long> masteryExperienceTenths, Map<String, Integer> masteryLevels,
            Map<String, Boolean> masteryPassiveEnabled,
            Map<String, String> masteryRowChoices,
            Map<String, Integer> aptitudePassiveLevels,
            Map<String, Boolean> aptitudePassiveEnabled,
            long survivalStreakSeconds, boolean survivalActive, boolean passivesEnabled,
            List<RecentProgress> recentPlayer, List<RecentProgress> recentMastery,
            long playerExperienceIntoLevel, long playerExperienceRequired,
            DisplayData displayData,
            long lastReservesCooldownRemainingSeconds, boolean lastReservesArmed,
            Map<String, Long> passiveCooldownRemainingMillis) {
        this.playerId = playerId;
        this.revision = revision;
        this.playerExperience = playerExperience;
        this.playerLevel = playerLevel;
        this.playerCap = playerCap;
        this.aptitudeCap = aptitudeCap;
        this.masteryCap = masteryCap;
        this.earnedEntitlement = earnedEntitlement;
        // Stored by reference, not copied; getAvailableAptitudePoints calls spent() on it, so a
        // null allocation fails in that call and not here.
        this.allocation = allocation;
        // Copying before wrapping keeps later changes to the caller's map out of the snapshot, and
        // LinkedHashMap keeps the source map's iteration order.
        this.masteryExperienceTenths = Collections.unmodifiableMap(new LinkedHashMap<>(masteryExperienceTenths));
        this.masteryLevels = Collections.unmodifiableMap(new LinkedHashMap<>(masteryLevels));
        this.masteryPassiveEnabled = Collections.unmodifiableMap(
                new LinkedHashMap<>(masteryPassiveEnabled));
        // Only this map accepts null, which it treats as empty.
        this.masteryRowChoices = Collections.unmodifiableMap(
                new LinkedHashMap<>(masteryRowChoices == null ? Collections.emptyMap() : masteryRowChoices));
        this.aptitudePassiveLevels = Collections.unmodifiableMap(new LinkedHashMap<>(aptitudePassiveLevels));
        this.aptitudePassiveEnabled = Collections.unmodifiableMap(new LinkedHashMap<>(aptitudePassiveEnabled));
        this.survivalStreakSeconds = survivalStreakSeconds;
        this.survivalActive = survivalActive;
        this.passivesEnabled = passivesEnabled;
        // Lists are copied shallowly, so the snapshot shares the RecentProgress elements
        // themselves with the caller.
        this.recentPlayer = Collections.unmodifiableList(new ArrayList<>(recentPlayer));
        this.recentMastery = Collections.unmodifiableList(new ArrayList<>(recentMastery));
        // Required must be set first because the clamp on into-level uses it. Required 0 becomes
        // 1, into 150 with required 100 becomes 100, and into -5 becomes 0. The ratio of into to
        // required therefore stays between 0 and 1 and never divides by zero.
        this.playerExperienceRequired = Math.max(1L, playerExperienceRequired);
        this.playerExperienceIntoLevel = Math.min(this.playerExperienceRequired,
                Math.max(0L, playerExperienceIntoLevel));
        // Null display data falls back to EMPTY, so getDisplayData never returns null.
        this.displayData = displayData == null ? DisplayData.EMPTY : displayData;
        // Negative remaining seconds are floored to zero.
        this.lastReservesCooldownRemainingSeconds = Math.max(
                0L, lastReservesCooldownRemainingSeconds);
        this.lastReservesArmed = lastReservesArmed;
        // Filters while copying and drops null keys, null values and values of zero or less; for
        // example, {a=500, b=0, c=null} keeps only a=500.
        Map<String, Long> cooldownCopy = new LinkedHashMap<>();
        if (passiveCooldownRemainingMillis != null) {
            for (Map.Entry<String, Long> entry : passiveCooldownRemainingMillis.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && entry.getValue() > 0L) {
                    cooldownCopy.put(entry.getKey(), entry.getValue());
                }
            }
        }
        this.passiveCooldownRemainingMillis = Collections.unmodifiableMap(cooldownCopy);
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public long getRevision() {
        return revision;
    }

    public long getPlayerExperience() {
        return playerExperience;
    }

    public int getPlayerLevel() {
        return playerLevel;
    }

    public int getPlayerCap() {
        return playerCap;
    }

    public int getAptitudeCap() {
        return aptitudeCap;
    }

    public int getMasteryCap() {
        return masteryCap;
    }

    public int getEarnedEntitlement() {
        return earnedEntitlement;
    }

    public AptitudeAllocation getAllocation() {
        return allocation;
    }

    /**
     * Returns unspent points floored at zero: entitlement 10 with 4 spent gives 6, and 10 with 12
     * spent gives 0 instead of -2.
     */
    public int getAvailableAptitudePoints() {
        return Math.max(0, earnedEntitlement - allocation.spent());
    }

    /**
     * Map and list getters return the read-only views built in the constructor, so calling put or
     * add on them throws UnsupportedOperationException.
     */
    public Map<String, Long> getMasteryExperienceTenths() {
        return masteryExperienceTenths;
    }

    public Map<String, Integer> getMasteryLevels() {
        return masteryLevels;
    }

    public Map<String, Boolean> getMasteryPassiveEnabled() {
        return masteryPassiveEnabled;
    }

    public Map<String, String> getMasteryRowChoices() {
        return masteryRowChoices;
    }

    public Map<String, Integer> getAptitudePassiveLevels() {
        return aptitudePassiveLevels;
    }

    public Map<String, Boolean> getAptitudePassiveEnabled() {
        return aptitudePassiveEnabled;
    }

    public long getSurvivalStreakSeconds() {
        return survivalStreakSeconds;
    }

    public boolean isSurvivalActive() {
        return survivalActive;
    }

    public boolean isPassivesEnabled() {
        return passivesEnabled;
    }

    public List<RecentProgress> getRecentPlayer() {
        return recentPlayer;
    }

    public List<RecentProgress> getRecentMastery() {
        return recentMastery;
    }

    /**
     * Always within 0 to getPlayerExperienceRequired() because of the constructor clamp.
     */
    public long getPlayerExperienceIntoLevel() {
        return playerExperienceIntoLevel;
    }

    /**
     * Never less than 1, so callers can divide by this value.
     */
    public long getPlayerExperienceRequired() {
        return playerExperienceRequired;
    }

    public DisplayData getDisplayData() {
        return displayData;
    }

    public long getLastReservesCooldownRemainingSeconds() {
        return lastReservesCooldownRemainingSeconds;
    }

    public boolean isLastReservesArmed() {
        return lastReservesArmed;
    }

    /**
     * Returns 1 when level is at or above cap and otherwise delegates to
     * ProgressionCurves.experienceWithinLevel. Because legacyExperienceRequired also returns 1 at
     * the cap, a capped player reads as 1 of 1.
     */
    private static long legacyExperienceInto(long experience, int level, int cap) {
        return level >= cap ? 1L : ProgressionCurves.experienceWithinLevel(
                experience, level, cap);
    }

    /**
     * Below the cap, uses ProgressionCurves.playerRequirement for the current level, floored at 1
     * so the result is always a usable divisor. Level 50 with cap 50 returns 1 without consulting
     * the curve.
     */
    private static long legacyExperienceRequired(int level, int cap) {
        return level >= cap ? 1L : Math.max(
                1L, ProgressionCurves.playerRequirement(level));
    }
}
