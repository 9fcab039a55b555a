/*
 * Holds a read-only copy of one player's progress for the client interface. A Builder collects raw
 * values, and the private constructor clamps numbers into valid ranges, turns null strings into
 * empty ones, and copies every map and list into unmodifiable, insertion-ordered collections.
 * Cooldowns arrive as remaining durations but are turned into local wall-clock deadlines when the
 * snapshot is built, so the remaining-time getters keep counting down as the snapshot ages.
 * Mastery row choices are checked against PassiveCatalog when read, not when built, so a stored
 * choice that fails the check is kept but reads as unchosen. The nested BuildStats, RecentGain,
 * MasteryView and PassiveView are small value holders with the same null and range guards.
 */
package com.pelnera.levelingsystem.client.state;

import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.passive.PassiveDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Immutable progress snapshot for the client UI.
 */
public final class ClientProgressSnapshot {
    /**
     * Keys into the allocations map. getDexterityLevel, getIntelligenceLevel and getLuckLevel read
     * DEX, INT_SCHOLAR and LUCK through getAllocation; the other keys are public for callers.
     */
    public static final String HP = "solslevelingsystem:hp";
    public static final String DEF = "solslevelingsystem:def";
    public static final String DEX = "solslevelingsystem:dex";
    public static final String INT_SCHOLAR = "solslevelingsystem:int/scholar";
    public static final String LUCK = "solslevelingsystem:luck";
    public static final String STR = "solslevelingsystem:str";
    public static final String WEAP = "solslevelingsystem:weapon";
    public static final String RANGE = "solslevelingsystem:range";

    /**
     * Shared default returned by every empty() call. It goes through the same Builder and
     * constructor path, so it gets level 1 of cap 50, 75 exp required, zero points and
     * BuildStats.EMPTY. Its cooldown deadline is stamped when the class loads with zero remaining,
     * so its cooldown getters report 0.
     */
    private static final ClientProgressSnapshot EMPTY = builder()
            .player(new UUID(0L, 0L), "", "")
            .level(1, 50, 0L, 75L)
            .points(0, 0)
            .buildStats(BuildStats.EMPTY)
            .build();

    private final UUID playerId;
    private final String playerName;
    private final String title;
    private final boolean readOnly;
    /**
     * Never negative; the constructor floors it at 0.
     */
    private final long revision;
    private final int playerLevel;
    private final int playerLevelCap;
    private final long playerExp;
    private final long expIntoLevel;
    private final long expRequired;
    private final long survivalSeconds;
    private final boolean survivalActive;
    private final String survivalPauseReason;
    private final int earnedAptitudePoints;
    private final int availableAptitudePoints;
    private final int aptitudeCategoryCap;
    private final Map<String, Integer> allocations;
    private final Map<String, Integer> allocationCaps;
    private final Map<String, MasteryView> masteries;
    private final Map<String, Boolean> masteryPassiveEnabled;
    private final Map<String, String> masteryRowChoices;
    private final Map<String, Integer> aptitudePassiveLevels;
    private final Map<String, Boolean> aptitudePassiveEnabled;
    private final List<PassiveView> passives;
    private final List<RecentGain> recentPlayerGains;
    private final BuildStats buildStats;
    private final String heldItemId;
    private final String heldClassification;
    private final long respecCooldownRemainingSeconds;
    private final boolean passivesEnabled;
    /** Ready deadline kept locally in epoch ms, derived from the remaining cooldown when the snapshot was built. */
    private final long lastReservesReadyAtEpochMillis;
    /** Readiness as reported when the snapshot was built. */
    private final boolean lastReservesArmed;
    /** Per-passive local ready deadline in epoch ms. */
    private final Map<String, Long> passiveReadyAtEpochMillis;

    /**
     * The order matters here: playerLevel is clamped first and then used as the floor for
     * playerLevelCap. Each copy is taken from the builder at this moment, so later changes to the
     * builder do not reach this snapshot.
     */
    private ClientProgressSnapshot(Builder builder) {
        playerId = builder.playerId;
        playerName = safe(builder.playerName);
        title = safe(builder.title);
        readOnly = builder.readOnly;
        revision = Math.max(0L, builder.revision);
        playerLevel = Math.max(1, builder.playerLevel);
        // The cap is never below the level. For example, level 0 with cap 0 becomes level 1 with
        // cap 1, and level 12 with cap 10 becomes cap 12.
        playerLevelCap = Math.max(playerLevel, builder.playerLevelCap);
        playerExp = Math.max(0L, builder.playerExp);
        expIntoLevel = Math.max(0L, builder.expIntoLevel);
        // Floored at 1, so any ratio taken against expRequired has a nonzero divisor even when the
        // builder was given 0 or a negative value.
        expRequired = Math.max(1L, builder.expRequired);
        survivalSeconds = Math.max(0L, builder.survivalSeconds);
        survivalActive = builder.survivalActive;
        survivalPauseReason = safe(builder.survivalPauseReason);
        earnedAptitudePoints = Math.max(0, builder.earnedAptitudePoints);
        availableAptitudePoints = Math.max(0, builder.availableAptitudePoints);
        aptitudeCategoryCap = Math.max(1, builder.aptitudeCategoryCap);
        // The integer maps go through immutableIntMap, which drops null keys and values and clamps
        // negatives to 0. The Boolean, String and MasteryView maps are copied as given.
        allocations = immutableIntMap(builder.allocations);
        allocationCaps = immutableIntMap(builder.allocationCaps);
        masteries = Collections.unmodifiableMap(new LinkedHashMap<>(builder.masteries));
        masteryPassiveEnabled = Collections.unmodifiableMap(new LinkedHashMap<>(builder.masteryPassiveEnabled));
        masteryRowChoices = Collections.unmodifiableMap(new LinkedHashMap<>(builder.masteryRowChoices));
        aptitudePassiveLevels = immutableIntMap(builder.aptitudePassiveLevels);
        aptitudePassiveEnabled = Collections.unmodifiableMap(new LinkedHashMap<>(builder.aptitudePassiveEnabled));
        passives = Collections.unmodifiableList(new ArrayList<>(builder.passives));
        recentPlayerGains = Collections.unmodifiableList(new ArrayList<>(builder.recentPlayerGains));
        // A null BuildStats falls back to BuildStats.EMPTY, so getBuildStats never returns null.
        buildStats = builder.buildStats == null ? BuildStats.EMPTY : builder.buildStats;
        heldItemId = safe(builder.heldItemId);
        heldClassification = safe(builder.heldClassification);
        respecCooldownRemainingSeconds = Math.max(0L, builder.respecCooldownRemainingSeconds);
        passivesEnabled = builder.passivesEnabled;
        // Converts seconds to milliseconds with saturation. Any count at or above Long.MAX_VALUE /
        // 1000 becomes Long.MAX_VALUE instead of overflowing on the multiply. The builder has
        // already floored this count at 0.
        long cooldownMillis = builder.lastReservesCooldownRemainingSeconds >= Long.MAX_VALUE / 1000L
                ? Long.MAX_VALUE
                : builder.lastReservesCooldownRemainingSeconds * 1000L;
        // One timestamp serves both the reserves deadline and every passive deadline, so all of
        // them are measured from the same moment.
        long receivedAt = System.currentTimeMillis();
        // The addition also saturates. For example, 30 seconds remaining received at time T gives
        // a deadline of T + 30000. A cooldown of Long.MAX_VALUE stays at Long.MAX_VALUE rather
        // than wrapping to a negative deadline that would read as already ready.
        lastReservesReadyAtEpochMillis = cooldownMillis >= Long.MAX_VALUE - receivedAt
                ? Long.MAX_VALUE
                : receivedAt + cooldownMillis;
        lastReservesArmed = builder.lastReservesArmed;
        Map<String, Long> localReady = new LinkedHashMap<>();
        // Entries with a null key, a null value or a non-positive remaining time get no deadline,
        // so getPassiveCooldownRemainingMillis reports 0 for those ids. Each kept entry becomes
        // receivedAt plus its remaining milliseconds, with the same saturation as above.
        for (Map.Entry<String, Long> entry : builder.passiveCooldownRemainingMillis.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0L) continue;
            long remaining = entry.getValue();
            long ready = remaining >= Long.MAX_VALUE - receivedAt
                    ? Long.MAX_VALUE
                    : receivedAt + remaining;
            localReady.put(entry.getKey(), ready);
        }
        passiveReadyAtEpochMillis = Collections.unmodifiableMap(localReady);
    }

    public static ClientProgressSnapshot empty() { return EMPTY; }
    public static Builder builder() { return new Builder(); }

    public UUID getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public String getTitle() { return title; }
    public boolean isReadOnly() { return readOnly; }
    public long getRevision() { return revision; }
    public int getPlayerLevel() { return playerLevel; }
    public int getPlayerLevelCap() { return playerLevelCap; }
    public long getPlayerExp() { return playerExp; }
    public long getExpIntoLevel() { return expIntoLevel; }
    public long getExpRequired() { return expRequired; }
    public long getSurvivalSeconds() { return survivalSeconds; }
    public boolean isSurvivalActive() { return survivalActive; }
    public String getSurvivalPauseReason() { return survivalPauseReason; }
    public int getEarnedAptitudePoints() { return earnedAptitudePoints; }
    public int getAvailableAptitudePoints() { return availableAptitudePoints; }
    public int getAptitudeCategoryCap() { return aptitudeCategoryCap; }
    public Map<String, Integer> getAllocations() { return allocations; }
    public Map<String, Integer> getAllocationCaps() { return allocationCaps; }

    /**
     * A missing id reads as 0. Stored values are never negative because immutableIntMap clamps
     * them.
     */
    public int getAllocation(String id) {
        Integer value = allocations.get(id);
        return value == null ? 0 : value;
    }

    /**
     * The fallback is used only when no entry exists. A stored cap, including 0, takes precedence
     * over the fallback.
     */
    public int getAllocationCap(String id, int fallback) {
        Integer value = allocationCaps.get(id);
        return value == null ? fallback : Math.max(0, value);
    }
    /**
     * Shortcuts over getAllocation, so each returns 0 when its key was never allocated.
     */
    public int getDexterityLevel() { return getAllocation(DEX); }
    public int getIntelligenceLevel() { return getAllocation(INT_SCHOLAR); }
    public int getLuckLevel() { return getAllocation(LUCK); }

    public Map<String, MasteryView> getMasteries() { return masteries; }
    /**
     * Never returns null. An unknown id yields MasteryView.empty(id), which is level 1, cap 30,
     * with 1000 tenths required.
     */
    public MasteryView getMastery(String id) {
        MasteryView value = masteries.get(id);
        return value == null ? MasteryView.empty(id) : value;
    }
    /**
     * Absence means enabled; only an explicit false entry turns a mastery passive off.
     */
    public boolean isMasteryPassiveEnabled(String id) {
        Boolean enabled = masteryPassiveEnabled.get(id);
        return enabled == null || enabled;
    }
    public Map<String, String> getMasteryRowChoices() { return masteryRowChoices; }
    /**
     * A stored choice is returned only while PassiveCatalog.isValidRowChoice accepts it for that
     * row key. Otherwise the result is an empty string, so every caller below treats an invalid
     * stored choice as no choice.
     */
    public String selectedMasteryOption(String rowKey) {
        String stored = masteryRowChoices.get(rowKey);
        return stored != null && PassiveCatalog.isValidRowChoice(rowKey, stored)
                ? stored : "";
    }
    /**
     * Because this goes through selectedMasteryOption, a row whose stored value fails validation
     * counts as not chosen.
     */
    public boolean hasMasteryRowChoice(String rowKey) { return !selectedMasteryOption(rowKey).isEmpty(); }
    /** Row keys have the form {@code masteryId#row}. */
    public boolean hasMasteryRowChoice(String masteryId, int row) { return hasMasteryRowChoice(masteryId + "#" + row); }
    /**
     * Scans rows 0 to 4 in order and returns the first row without a valid choice, or -1 once all
     * five have one. Gaps are not skipped: with rows 0 and 2 chosen, the result is 1.
     */
    public int nextSelectableMasteryRow(String masteryId) {
        for (int row = 0; row < 5; row++) {
            if (!hasMasteryRowChoice(masteryId, row)) return row;
        }
        return -1;
    }
    /**
     * True only when each of rows 0 to 4 holds a valid choice for this mastery.
     */
    public boolean allMasteryRowsChosen(String masteryId) { return nextSelectableMasteryRow(masteryId) < 0; }
    /**
     * Counts every stored key that starts with masteryId plus "#" and whose choice validates,
     * without limiting the row to 0 to 4. A key such as "x#7" is counted here but never examined
     * by nextSelectableMasteryRow. The "#" in the prefix keeps mastery "a" from matching keys of
     * mastery "ab".
     */
    public int countMasteryRowChoices(String masteryId) {
        if (masteryId == null || masteryId.isEmpty()) return 0;
        String prefix = masteryId + "#";
        int count = 0;
        for (Map.Entry<String, String> entry : masteryRowChoices.entrySet()) {
            if (entry.getKey().startsWith(prefix)
                    && PassiveCatalog.isValidRowChoice(entry.getKey(), entry.getValue())) {
                count++;
            }
        }
        return count;
    }
    /**
     * Unknown passive ids return false, and passives that are not choices always return true. A
     * choice passive returns true only when its own id equals the validated selection for its row
     * key.
     */
    public boolean isMasteryOptionSelected(String passiveId) {
        PassiveDefinition definition = PassiveCatalog.byId(passiveId);
        if (definition == null) return false;
        if (!definition.isChoice()) return true;
        return definition.getId().equals(selectedMasteryOption(definition.rowKey()));
    }
    public List<PassiveView> getPassives() { return passives; }
    /**
     * A missing id reads as level 0.
     */
    public int getAptitudePassiveLevel(String id) {
        Integer value = aptitudePassiveLevels.get(id);
        return value == null ? 0 : value;
    }
    /**
     * Like isMasteryPassiveEnabled, an absent entry means enabled and only an explicit false
     * disables.
     */
    public boolean isAptitudePassiveEnabled(String id) {
        Boolean value = aptitudePassiveEnabled.get(id);
        return value == null || value;
    }
    public List<RecentGain> getRecentPlayerGains() { return recentPlayerGains; }
    public BuildStats getBuildStats() { return buildStats; }
    public String getHeldItemId() { return heldItemId; }
    public String getHeldClassification() { return heldClassification; }
    public long getRespecCooldownRemainingSeconds() { return respecCooldownRemainingSeconds; }
    public boolean isPassivesEnabled() { return passivesEnabled; }
    /**
     * Recomputed from the stored deadline on every call, so the value shrinks over time. Partial
     * seconds round up: 1 ms left reports 1, 1001 ms reports 2, and the result is 0 once the
     * deadline has passed.
     */
    public long getLastReservesCooldownRemainingSeconds() {
        long remaining = lastReservesReadyAtEpochMillis - System.currentTimeMillis();
        return remaining <= 0L ? 0L : Math.max(1L, (remaining + 999L) / 1000L);
    }
    /**
     * Not recomputed against the deadline, so this flag and the countdown above can disagree as
     * time passes.
     */
    public boolean isLastReservesArmed() { return lastReservesArmed; }
    /**
     * A null id or an id without a deadline gives 0. Otherwise it returns the milliseconds until
     * the stored deadline, floored at 0 once the deadline has passed.
     */
    public long getPassiveCooldownRemainingMillis(String passiveId) {
        if (passiveId == null) return 0L;
        Long ready = passiveReadyAtEpochMillis.get(passiveId);
        return ready == null ? 0L : Math.max(0L, ready - System.currentTimeMillis());
    }

    /**
     * Sum of the positive allocations, saturating at {@link Integer#MAX_VALUE}.
     */
    public int getAllocatedTotal() {
        int total = 0;
        for (Integer value : allocations.values()) {
            if (value == null || value <= 0) continue;
            // The sum is taken in long so the comparison sees values past the int range. For
            // example, 2,000,000,000 plus 500,000,000 yields Integer.MAX_VALUE instead of wrapping
            // negative.
            long next = (long) total + value;
            total = next > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) next;
        }
        return total;
    }

    /**
     * Keeps source order, skips null keys or values, and clamps negatives to 0. For example,
     * {a:-3, b:null, c:2} becomes {a:0, c:2}.
     */
    private static Map<String, Integer> immutableIntMap(Map<String, Integer> source) {
        Map<String, Integer> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            copy.put(entry.getKey(), Math.max(0, entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Lets the getters return an empty string instead of null for every text field that passes
     * through here.
     */
    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Mutable collector for one snapshot. Scalar setters overwrite, and the map and list setters
     * clear before copying, so a second call replaces rather than merges. allocation and mastery
     * add one entry at a time, so a later allocations call discards entries added earlier by
     * allocation. build may be called more than once, and each call copies the current state and
     * stamps its own time.
     */
    public static final class Builder {
        /**
         * These defaults match the values EMPTY is built with, so an unset field reads the same as
         * in empty().
         */
        private UUID playerId = new UUID(0L, 0L);
        private String playerName = "";
        private String title = "";
        private boolean readOnly;
        private long revision;
        private int playerLevel = 1;
        private int playerLevelCap = 50;
        private long playerExp;
        private long expIntoLevel;
        private long expRequired = 75L;
        private long survivalSeconds;
        private boolean survivalActive;
        private String survivalPauseReason = "";
        private int earnedAptitudePoints;
        private int availableAptitudePoints;
        private int aptitudeCategoryCap = 50;
        private final Map<String, Integer> allocations = new LinkedHashMap<>();
        private final Map<String, Integer> allocationCaps = new LinkedHashMap<>();
        private final Map<String, MasteryView> masteries = new LinkedHashMap<>();
        private final Map<String, Boolean> masteryPassiveEnabled = new LinkedHashMap<>();
        private final Map<String, String> masteryRowChoices = new LinkedHashMap<>();
        private final Map<String, Integer> aptitudePassiveLevels = new LinkedHashMap<>();
        private final Map<String, Boolean> aptitudePassiveEnabled = new LinkedHashMap<>();
        private final List<PassiveView> passives = new ArrayList<>();
        private final List<RecentGain> recentPlayerGains = new ArrayList<>();
        private BuildStats buildStats = BuildStats.EMPTY;
        private String heldItemId = "";
        private String heldClassification = "";
        private long respecCooldownRemainingSeconds;
        private boolean passivesEnabled = true;
        private long lastReservesCooldownRemainingSeconds;
        private boolean lastReservesArmed = true;
        private final Map<String, Long> passiveCooldownRemainingMillis = new LinkedHashMap<>();

        /**
         * A null id is replaced right away. The name and title are stored raw, and the constructor
         * turns a null into an empty string.
         */
        public Builder player(UUID id, String name, String equippedTitle) {
            playerId = id == null ? new UUID(0L, 0L) : id;
            playerName = name;
            title = equippedTitle;
            return this;
        }
        public Builder readOnly(boolean value) { readOnly = value; return this; }
        public Builder revision(long value) { revision = value; return this; }
        /**
         * Also sets expRequired, as expProgress does, so whichever of the two is called last
         * decides the required amount.
         */
        public Builder level(int level, int cap, long totalExp, long required) {
            playerLevel = level; playerLevelCap = cap; playerExp = totalExp; expRequired = required;
            return this;
        }
        public Builder expProgress(long intoLevel, long required) {
            expIntoLevel = intoLevel; expRequired = required;
            return this;
        }
        public Builder survival(long seconds, boolean active, String reason) {
            survivalSeconds = seconds; survivalActive = active; survivalPauseReason = reason;
            return this;
        }
        public Builder points(int earned, int available) {
            earnedAptitudePoints = earned; availableAptitudePoints = available;
            return this;
        }
        public Builder aptitudeCap(int value) { aptitudeCategoryCap = value; return this; }
        /**
         * Writes the value and its cap together. Repeating an id overwrites both.
         */
        public Builder allocation(String id, int value, int cap) {
            allocations.put(id, value); allocationCaps.put(id, cap);
            return this;
        }
        public Builder allocations(Map<String, Integer> values, Map<String, Integer> caps) {
            allocations.clear();
            if (values != null) allocations.putAll(values);
            allocationCaps.clear();
            if (caps != null) allocationCaps.putAll(caps);
            return this;
        }
        /**
         * Keyed by the view's id, so a second view with the same id replaces the first. A null
         * argument is ignored.
         */
        public Builder mastery(MasteryView value) {
            if (value != null) masteries.put(value.getId(), value);
            return this;
        }
        public Builder masteryPassiveToggles(Map<String, Boolean> values) {
            masteryPassiveEnabled.clear();
            if (values != null) masteryPassiveEnabled.putAll(values);
            return this;
        }
        public Builder masteryRowChoices(Map<String, String> values) {
            masteryRowChoices.clear();
            if (values != null) masteryRowChoices.putAll(values);
            return this;
        }
        /**
         * Clears both maps even when only one argument is non-null, so passing null for either
         * leaves that map empty.
         */
        public Builder aptitudePassives(Map<String, Integer> values, Map<String, Boolean> enabled) {
            aptitudePassiveLevels.clear();
            aptitudePassiveEnabled.clear();
            if (values != null) aptitudePassiveLevels.putAll(values);
            if (enabled != null) aptitudePassiveEnabled.putAll(enabled);
            return this;
        }
        public Builder passives(List<PassiveView> values) {
            passives.clear();
            if (values != null) passives.addAll(values);
            return this;
        }
        public Builder recentPlayerGains(List<RecentGain> values) {
            recentPlayerGains.clear();
            if (values != null) recentPlayerGains.addAll(values);
            return this;
        }
        public Builder buildStats(BuildStats value) { buildStats = value; return this; }
        public Builder heldItem(String itemId, String classification) {
            heldItemId = itemId; heldClassification = classification;
            return this;
        }
        public Builder respecCooldown(long remainingSeconds) {
            respecCooldownRemainingSeconds = remainingSeconds;
            return this;
        }
        public Builder passivesEnabled(boolean value) { passivesEnabled = value; return this; }
        /**
         * Negative input is floored at 0, so the constructor's seconds-to-milliseconds conversion
         * only sees non-negative values.
         */
        public Builder lastReservesStatus(long cooldownRemainingSeconds, boolean armed) {
            lastReservesCooldownRemainingSeconds = Math.max(0L, cooldownRemainingSeconds);
            lastReservesArmed = armed;
            return this;
        }
        /**
         * Keeps only entries with a non-null key and a positive remaining time, and copies them in
         * source order.
         */
        public Builder passiveCooldowns(Map<String, Long> remainingMillis) {
            passiveCooldownRemainingMillis.clear();
            if (remainingMillis != null) {
                for (Map.Entry<String, Long> entry : remainingMillis.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null && entry.getValue() > 0L) {
                        passiveCooldownRemainingMillis.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return this;
        }
        /**
         * Each call reads System.currentTimeMillis, so two snapshots built from the same builder
         * at different times get different deadlines.
         */
        public ClientProgressSnapshot build() { return new ClientProgressSnapshot(this); }
    }

    /**
     * Ten build figures plus their leveling-only counterparts. The constructor replaces any NaN or
     * infinite argument with 0, so every getter returns a finite number. EMPTY has health 20 and
     * every other figure 0.
     */
    public static final class BuildStats {
        public static final BuildStats EMPTY = new BuildStats(
                20.0D, 0.0D, 0.0D, 0.0D, 0.0D,
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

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

        public BuildStats(double health, double armor, double toughness, double movementPercent,
                double scholarExperiencePercent, double levelingHealth, double levelingArmor,
                double levelingToughness, double levelingMovementPercent,
                double levelingScholarExperiencePercent) {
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
        }

        /**
         * Both NaN and positive or negative infinity map to 0; every finite value, including
         * negatives, passes unchanged.
         */
        private static double finite(double value) {
            return Double.isNaN(value) || Double.isInfinite(value) ? 0.0D : value;
        }

        public double getHealth() { return health; }
        public double getArmor() { return armor; }
        public double getToughness() { return toughness; }
        public double getMovementPercent() { return movementPercent; }
        public double getScholarExperiencePercent() { return scholarExperiencePercent; }
        public double getLevelingHealth() { return levelingHealth; }
        public double getLevelingArmor() { return levelingArmor; }
        public double getLevelingToughness() { return levelingToughness; }
        public double getLevelingMovementPercent() { return levelingMovementPercent; }
        public double getLevelingScholarExperiencePercent() { return levelingScholarExperiencePercent; }
    }

    /** A recent player gain; {@code amountTenths} is in tenths. */
    public static final class RecentGain {
        private final String source;
        private final long amountTenths;
        private final long ageSeconds;

        /**
         * The source is made non-null and the age is floored at 0. amountTenths is kept exactly as
         * given, with no clamping, so it can be negative or zero.
         */
        public RecentGain(String source, long amountTenths, long ageSeconds) {
            this.source = safe(source);
            this.amountTenths = amountTenths;
            this.ageSeconds = Math.max(0L, ageSeconds);
        }

        public String getSource() { return source; }
        public long getAmountTenths() { return amountTenths; }
        public long getAgeSeconds() { return ageSeconds; }
    }

    public static final class MasteryView {
        private final String id;
        private final int level;
        private final int cap;
        private final long expTenths;
        private final long requiredTenths;
        private final String currentBonus;
        private final String earningRule;
        private final RecentGain latestGain;
        private final String nextPassive;
        private final List<String> futureMilestones;

        /**
         * Level is clamped first and then used as the floor for cap, as in the outer constructor.
         * requiredTenths is at least 1. latestGain may stay null. The milestone list is copied,
         * and a null list becomes empty.
         */
        public MasteryView(String id, int level, int cap, long expTenths, long requiredTenths,
                String currentBonus, String earningRule, RecentGain latestGain,
                String nextPassive, List<String> futureMilestones) {
            this.id = safe(id);
            this.level = Math.max(1, level);
            this.cap = Math.max(this.level, cap);
            this.expTenths = Math.max(0L, expTenths);
            this.requiredTenths = Math.max(1L, requiredTenths);
            this.currentBonus = safe(currentBonus);
            this.earningRule = safe(earningRule);
            this.latestGain = latestGain;
            this.nextPassive = safe(nextPassive);
            this.futureMilestones = Collections.unmodifiableList(
                    futureMilestones == null ? new ArrayList<>() : new ArrayList<>(futureMilestones));
        }

        /**
         * Default view for a mastery with no data: level 1 of cap 30, no experience, 1000 tenths
         * required, no latest gain and no milestones.
         */
        public static MasteryView empty(String id) {
            return new MasteryView(id, 1, 30, 0L, 1000L, "", "", null, "",
                    java.util.Collections.emptyList());
        }

        public String getId() { return id; }
        public int getLevel() { return level; }
        public int getCap() { return cap; }
        public long getExpTenths() { return expTenths; }
        public long getRequiredTenths() { return requiredTenths; }
        public String getCurrentBonus() { return currentBonus; }
        public String getEarningRule() { return earningRule; }
        public RecentGain getLatestGain() { return latestGain; }
        public String getNextPassive() { return nextPassive; }
        public List<String> getFutureMilestones() { return futureMilestones; }
    }

    /**
     * Text fields are made non-null and requiredLevel is floored at 1. The unlocked, enabled and
     * active flags are stored as given, with no relation enforced between them.
     */
    public static final class PassiveView {
        private final String id;
        private final String masteryId;
        private final String name;
        private final int requiredLevel;
        private final String effect;
        private final boolean unlocked;
        private final boolean enabled;
        private final boolean active;

        public PassiveView(String id, String masteryId, String name, int requiredLevel,
                String effect, boolean unlocked, boolean enabled, boolean active) {
            this.id = safe(id);
            this.masteryId = safe(masteryId);
            this.name = safe(name);
            this.requiredLevel = Math.max(1, requiredLevel);
            this.effect = safe(effect);
            this.unlocked = unlocked;
            this.enabled = enabled;
            this.active = active;
        }

        public String getId() { return id; }
        public String getMasteryId() { return masteryId; }
        public String getName() { return name; }
        public int getRequiredLevel() { return requiredLevel; }
        public String getEffect() { return effect; }
        public boolean isUnlocked() { return unlocked; }
        public boolean isEnabled() { return enabled; }
        public boolean isActive() { return active; }
    }
}
