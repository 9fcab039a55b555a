/*
 * Reads three JSON resources (progression, aptitudes, passives) on each resource reload, checks
 * every value, and only when all checks pass installs a new BalanceParameters snapshot and
 * replaces its own Snapshot. Aptitude files on schema 1 or 2 are converted in memory to the
 * current key set, while readOrderedValues enforces exact key sets for effects and passive values.
 * Any exception while reading or checking is logged, and the earlier snapshot and parameters stay
 * in force. After a successful install, a task queued on the server rebroadcasts the rules, then
 * reconciles and resyncs each online player against the rules that player had before.
 */
package com.pelnera.levelingsystem.forge1201.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Loads/validates the complete Leveling balance datapack transactionally. */
public final class BalanceDataManager implements ResourceManagerReloadListener {
    /**
     * Single shared instance; getActive() on it is how the rest of the mod reads the current
     * balance values.
     */
    public static final BalanceDataManager INSTANCE = new BalanceDataManager();
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/Balance");
    private static final ResourceLocation PROGRESSION =
            new ResourceLocation("solslevelingsystem", "leveling/progression.json");
    private static final ResourceLocation APTITUDES =
            new ResourceLocation("solslevelingsystem", "leveling/aptitudes.json");
    private static final ResourceLocation PASSIVES =
            new ResourceLocation("solslevelingsystem", "leveling/passives.json");

    /** Validated active snapshot; the reference is replaced after all files pass. */
    public static final class Snapshot {
        public final int playerCap;
        public final double playerCoefficient;
        public final double playerExponent;
        public final int playerRounding;
        public final int masteryCap;
        public final double masteryCoefficient;
        public final double masteryExponent;
        public final int masteryRounding;
        public final int aptitudeCap;
        public final int totalBudget;
        public final Map<String, Integer> branchCaps;
        public final List<Integer> canonicalMilestones;
        public final Map<String, Double> aptitudeEffects;
        public final Map<String, Double> passiveValues;

        Snapshot(int playerCap, double playerCoefficient, double playerExponent, int playerRounding,
                int masteryCap, double masteryCoefficient, double masteryExponent,
                int masteryRounding, int aptitudeCap, int totalBudget, Map<String, Integer> branchCaps,
                List<Integer> canonicalMilestones, Map<String, Double> aptitudeEffects,
                Map<String, Double> passiveValues) {
            this.playerCap = playerCap; this.playerCoefficient = playerCoefficient;
            this.playerExponent = playerExponent; this.playerRounding = playerRounding;
            this.masteryCap = masteryCap; this.masteryCoefficient = masteryCoefficient;
            this.masteryExponent = masteryExponent; this.masteryRounding = masteryRounding;
            this.aptitudeCap = aptitudeCap; this.totalBudget = totalBudget;
            // Each collection is copied and then wrapped as unmodifiable, so later changes to the
            // caller's maps or lists cannot alter a published snapshot.
            this.branchCaps = Collections.unmodifiableMap(new LinkedHashMap<>(branchCaps));
            this.canonicalMilestones = Collections.unmodifiableList(new ArrayList<>(canonicalMilestones));
            this.aptitudeEffects = Collections.unmodifiableMap(
                    new LinkedHashMap<String, Double>(aptitudeEffects));
            this.passiveValues = Collections.unmodifiableMap(
                    new LinkedHashMap<String, Double>(passiveValues));
        }

        /**
         * Built-in values that apply until the first successful reload. The five branches each cap
         * at 50, the mastery cap is 30 and the budget is 150. Aptitude effects and passive values
         * come from a BalanceParameters snapshot built with the same curve numbers.
         */
        static Snapshot defaults() {
            final Map<String, Integer> branches = new LinkedHashMap<>();
            branches.put("solslevelingsystem:hp", 50); branches.put("solslevelingsystem:def", 50);
            branches.put("solslevelingsystem:dex", 50);
            branches.put("solslevelingsystem:int/scholar", 50);
            branches.put("solslevelingsystem:luck", 50);
            final BalanceParameters.Snapshot defaults = BalanceParameters.create(60.0, 1.0, 10, 150.0, 1.3, 10, 50,
                    branches, Arrays.asList(5, 10, 15, 20, 25, 30));
            return new Snapshot(50, 60.0, 1.0, 10, 30, 150.0, 1.3, 10, 50, 150, branches,
                    Arrays.asList(5, 10, 15, 20, 25, 30), defaults.aptitudeEffects, defaults.passiveValues);
        }

        /**
         * Reports only the sizes of the branch, effect and passive maps, not their contents, which
         * keeps the activation log line short.
         */
        public String describe() {
            return "playerCap=" + playerCap + ", playerCurve=" + playerCoefficient + "*L^" + playerExponent
                    + " round " + playerRounding + ", masteryCap=" + masteryCap
                    + ", aptitudeCap=" + aptitudeCap + ", budget=" + totalBudget
                    + ", branches=" + branchCaps.size() + ", milestones=" + canonicalMilestones
                    + ", aptitudeEffects=" + aptitudeEffects.size()
                    + ", passiveValues=" + passiveValues.size();
        }
    }

    /**
     * Volatile, so readers on other threads see the replacement as soon as the reload assigns it.
     * It starts at defaults and is only ever assigned a newly built Snapshot, so getActive() never
     * returns null.
     */
    private volatile Snapshot active = Snapshot.defaults();

    private BalanceDataManager() {}
    public Snapshot getActive() { return active; }

    /**
     * Reload entry point, run as a single transaction. A missing key makes Gson return null, and
     * that, a wrong JSON type or a failed range check all throw into the catch. Because
     * BalanceParameters.install and the assignment to active come only after every check, such a
     * failure leaves both untouched.
     */
    @Override public void m_6213_(ResourceManager manager) {
        try {
            final JsonObject progression = read(manager, PROGRESSION);
            final JsonObject aptitudes = read(manager, APTITUDES);
            final JsonObject passives = read(manager, PASSIVES);
            // Each file must declare a schema_version from 1 up to the given maximum: aptitudes
            // accept 1 to 3, progression and passives only 1.
            requireSchema(progression, 1); requireSchema(aptitudes, 3); requireSchema(passives, 1);
            final JsonObject player = progression.getAsJsonObject("player");
            final JsonObject mastery = progression.getAsJsonObject("mastery");
            // The player cap must be at least 2 and the mastery cap at least 6; both may be at
            // most 1000.
            final int playerCap = inRange(player, "maximum_level", 2, 1000);
            final double playerCoeff = positive(player, "coefficient");
            final double playerExp = range(player, "exponent", 0.1, 10.0);
            final int playerRounding = inRange(player, "rounding", 1, 100000);
            // Long progression mode replaces the player curve with 70 * L^1.08 rounded to 10. The
            // file's own player values are still checked first, and playerCap still comes from the
            // file, so a bad progression file rejects the reload even in long mode.
            final boolean longMode = LevelingCommonConfig.LONG_PROGRESSION_MODE.get();
            final double activePlayerCoeff = longMode ? 70.0 : playerCoeff;
            final double activePlayerExp = longMode ? 1.08 : playerExp;
            final int activePlayerRounding = longMode ? 10 : playerRounding;
            final int masteryCap = inRange(mastery, "maximum_level", 6, 1000);
            final double masteryCoeff = positive(mastery, "coefficient");
            final double masteryExp = range(mastery, "exponent", 0.1, 10.0);
            final int masteryRounding = inRange(mastery, "rounding", 1, 100000);
            final int aptitudeCap = inRange(aptitudes, "category_cap", 1, 1000);
            final int totalBudget = inRange(aptitudes, "total_budget", 0, 100000);
            // requireSchema has already limited this to 1, 2 or 3, and the value picks the
            // migration path below.
            final int aptitudeSchema = aptitudes.get("schema_version").getAsInt();
            Map<String, Integer> branches = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : aptitudes.getAsJsonObject("branches").entrySet()) {
                // A key that does not parse gives null and fails the reload. Entries are stored as
                // id.toString(), so a key written without a namespace, such as hp, is stored under
                // the default namespace and will not match the solslevelingsystem keys the legacy
                // migration looks up.
                ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
                int cap = entry.getValue().getAsInt();
                if (id == null || cap < 0 || cap > aptitudeCap) {
                    throw new IllegalArgumentException("invalid aptitude branch");
                }
                branches.put(id.toString(), cap);
            }
            // Schema 1 files split dex and int into several branches. They are merged before the
            // empty check, so a schema 1 file always ends up with exactly five branches.
            if (aptitudeSchema == 1) branches = migrateLegacyBranches(branches, aptitudeCap);
            if (branches.isEmpty()) throw new IllegalArgumentException("no aptitude branches");
            // Schema 1 keeps defaults for any keys it lacks; schema 2 is read strictly without the
            // attack-speed key; schema 3 must list exactly APTITUDE_EFFECT_KEYS.
            final Map<String, Double> aptitudeEffects = aptitudeSchema == 1
                    ? migrateLegacyEffects(aptitudes, branches, aptitudeCap)
                    : aptitudeSchema == 2 ? migrateSchema2Effects(aptitudes)
                    : readOrderedValues(aptitudes, "effects", BalanceParameters.APTITUDE_EFFECT_KEYS);
            boolean automatic = passives.get("automatic").getAsBoolean();
            boolean cumulative = passives.get("cumulative").getAsBoolean();
            JsonArray milestonesJson = passives.getAsJsonArray("canonical_milestones");
            List<Integer> milestones = new ArrayList<>();
            // Because previous starts at 0, values must rise strictly and lie within 1..30. For
            // example, [5, 10, 15, 20, 25, 30] passes, while [0, ...] or [5, 5, ...] fails.
            int previous = 0;
            for (int i = 0; i < milestonesJson.size(); i++) {
                int value = milestonesJson.get(i).getAsInt();
                if (value <= previous || value > 30) throw new IllegalArgumentException("invalid passive milestone");
                previous = value; milestones.add(value);
            }
            // Both flags must be true and exactly six milestones must be given. The flags are only
            // checked and never stored.
            if (!automatic || !cumulative || milestones.size() != 6) {
                throw new IllegalArgumentException("passives must be automatic/cumulative");
            }
            final Map<String, Double> passiveValues = readOrderedValues(passives, "values",
                    BalanceParameters.PASSIVE_VALUE_KEYS);
            // Build both snapshots before installing anything, so a failure here
            // leaves the previous snapshot active.
            final BalanceParameters.Snapshot parameters = BalanceParameters.create(activePlayerCoeff,
                    activePlayerExp, activePlayerRounding, masteryCoeff, masteryExp,
                    masteryRounding, aptitudeCap, branches, milestones, aptitudeEffects, passiveValues, longMode);
            // Records the effective player curve, so describe() and getActive() report the
            // long-mode values whenever that mode is on.
            final Snapshot next = new Snapshot(playerCap, activePlayerCoeff, activePlayerExp,
                    activePlayerRounding, masteryCap, masteryCoeff, masteryExp, masteryRounding, aptitudeCap,
                    totalBudget, branches, milestones, aptitudeEffects, passiveValues);
            // With no current server, the new rules are installed without any broadcast or player
            // reconciliation.
            final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Captured before install, so reconcileAfterRulesReload receives each player's
            // snapshot from the old rules. A player with no snapshot gets null.
            final Map<UUID, LevelingSnapshot> previousRules = new LinkedHashMap<>();
            if (server != null) server.m_6846_().m_11314_().forEach(onlinePlayer ->
                    LevelingService.INSTANCE.getSnapshot(onlinePlayer.m_20148_())
                            .ifPresent(snapshot -> previousRules.put(onlinePlayer.m_20148_(), snapshot)));
            // Parameters are installed before active is swapped; nothing in between can throw, so
            // the two stay matched.
            BalanceParameters.install(parameters);
            this.active = next;
            LOGGER.info("Activated Leveling balance datapack snapshot: {}", active.describe());
            if (server != null) {
                // Queued with execute rather than run inline. The loop reads the player list when
                // the task runs, so a player who joined after the capture gets null as the
                // previous snapshot.
                server.execute(() -> {
                    LevelingNetwork.broadcastServerRules(server);
                    server.m_6846_().m_11314_().forEach(onlinePlayer -> {
                        LevelingService.INSTANCE.reconcileAfterRulesReload(onlinePlayer,
                                previousRules.get(onlinePlayer.m_20148_()));
                        LevelingService.INSTANCE.forceSync(onlinePlayer);
                        LevelingNetwork.broadcastPublicLevel(onlinePlayer);
                    });
                });
            }
        } catch (Exception exception) {
            // Logs only the exception message, with no stack trace, and does not rethrow, so the
            // resource reload itself carries on.
            LOGGER.error("Rejected Leveling balance reload; retaining previous snapshot: {}",
                    exception.getMessage());
        }
    }

    /**
     * A missing file throws and rejects the whole reload, and so does a top-level value that is
     * not an object, through getAsJsonObject. Try-with-resources closes the reader on both paths.
     */
    private static JsonObject read(ResourceManager manager, ResourceLocation id) throws Exception {
        Resource resource = manager.m_213713_(id).orElseThrow(
                () -> new IllegalArgumentException("Missing resource " + id));
        try (InputStreamReader reader = new InputStreamReader(resource.m_215507_(),
                StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /**
     * Rejects an absent schema_version or one outside 1..supported; for example, schema_version 4
     * in the aptitudes file fails against its maximum of 3.
     */
    private static void requireSchema(JsonObject object, int supported) {
        if (!object.has("schema_version") || object.get("schema_version").getAsInt() < 1
                || object.get("schema_version").getAsInt() > supported) {
            throw new IllegalArgumentException("unsupported schema");
        }
    }

    /**
     * hp and def keep their legacy caps, or aptitudeCap when absent. dex sums agility, acrobatics
     * and leaping, and int/scholar sums potion_mastery and resolve, each clamped to aptitudeCap;
     * luck always gets aptitudeCap. With a cap of 50 and dex parts of 20, 20 and 20, dex becomes
     * min(50, 60) = 50. Any other legacy keys are dropped.
     */
    private static Map<String, Integer> migrateLegacyBranches(Map<String, Integer> legacy,
            int aptitudeCap) {
        Map<String, Integer> migrated = new LinkedHashMap<>();
        migrated.put("solslevelingsystem:hp", legacy.getOrDefault("solslevelingsystem:hp",
                aptitudeCap));
        migrated.put("solslevelingsystem:def", legacy.getOrDefault("solslevelingsystem:def",
                aptitudeCap));
        int dex = legacy.getOrDefault("solslevelingsystem:dex/agility", 0)
                + legacy.getOrDefault("solslevelingsystem:dex/acrobatics", 0)
                + legacy.getOrDefault("solslevelingsystem:dex/leaping", 0);
        int intelligence = legacy.getOrDefault("solslevelingsystem:int/potion_mastery", 0)
                + legacy.getOrDefault("solslevelingsystem:int/resolve", 0);
        migrated.put("solslevelingsystem:dex", Math.min(aptitudeCap, dex));
        migrated.put("solslevelingsystem:int/scholar", Math.min(aptitudeCap, intelligence));
        migrated.put("solslevelingsystem:luck", aptitudeCap);
        return migrated;
    }

    /**
     * Starts from the default effect values and overwrites only the hp and def keys the file
     * supplies, so missing legacy effect keys fall back to defaults instead of failing the reload.
     */
    private static Map<String, Double> migrateLegacyEffects(JsonObject aptitudes,
            Map<String, Integer> migratedBranches, int aptitudeCap) {
        JsonObject legacy = aptitudes.getAsJsonObject("effects");
        final BalanceParameters.Snapshot defaults = BalanceParameters.create(60.0, 1.0, 10, 150.0, 1.3, 10, 50,
                defaultBranches(), Arrays.asList(5, 10, 15, 20, 25, 30));
        Map<String, Double> result = new LinkedHashMap<>(defaults.aptitudeEffects);
        copyLegacy(legacy, result, "hp_first_per_rank", "hp_first_per_rank");
        copyLegacy(legacy, result, "hp_middle_per_rank", "hp_middle_per_rank");
        copyLegacy(legacy, result, "hp_final_per_rank", "hp_final_per_rank");
        copyLegacy(legacy, result, "def_armor_per_rank", "def_armor_per_rank");
        copyLegacy(legacy, result, "def_toughness_per_rank", "def_toughness_per_rank");
        if (legacy.has("dex_movement_speed_per_rank")) {
            // Keep the old maximum movement-speed bonus, spread over the merged dex branch's cap.
            JsonElement oldAgility = aptitudes.getAsJsonObject("branches")
                    .get("solslevelingsystem:dex/agility");
            int oldAgilityCap = oldAgility == null ? 0 : oldAgility.getAsInt();
            double oldMaximum = legacy.get("dex_movement_speed_per_rank").getAsDouble()
                    * Math.max(0, oldAgilityCap);
            // For example, 0.004 per rank with an old agility cap of 25 gives a maximum of 0.1,
            // and a merged dex cap of 40 then yields 0.1 / 40 = 0.0025 per rank. Math.max(1, ...)
            // prevents division by zero when the merged cap is 0.
            int newCap = Math.max(1, migratedBranches.get("solslevelingsystem:dex"));
            result.put("dex_movement_speed_per_rank", oldMaximum / newCap);
        }
        return result;
    }

    /**
     * Schema 2 files have every current effect key except dex_attack_speed_per_rank. They are read
     * with the same exact-key rules, and that key is then set to a fixed 0.002.
     */
    private static Map<String, Double> migrateSchema2Effects(JsonObject aptitudes) {
        List<String> schema2Keys = new ArrayList<>(BalanceParameters.APTITUDE_EFFECT_KEYS);
        schema2Keys.remove("dex_attack_speed_per_rank");
        Map<String, Double> result = readOrderedValues(aptitudes, "effects", schema2Keys);
        result.put("dex_attack_speed_per_rank", 0.002D);
        return result;
    }

    /**
     * Same five branches at 50 as Snapshot.defaults(); used only to build the default effect
     * values that the legacy migration starts from.
     */
    private static Map<String, Integer> defaultBranches() {
        Map<String, Integer> branches = new LinkedHashMap<>();
        branches.put("solslevelingsystem:hp", 50); branches.put("solslevelingsystem:def", 50);
        branches.put("solslevelingsystem:dex", 50);
        branches.put("solslevelingsystem:int/scholar", 50);
        branches.put("solslevelingsystem:luck", 50);
        return branches;
    }

    private static void copyLegacy(JsonObject legacy, Map<String, Double> target,
            String oldKey, String newKey) {
        // Keys are copied as given, and a non-numeric value throws from getAsDouble, which rejects
        // the reload.
        if (legacy != null && legacy.has(oldKey)) target.put(newKey, legacy.get(oldKey).getAsDouble());
    }

    /**
     * A missing key makes object.get return null, and the resulting exception is rejected by the
     * reload's catch just like a range failure.
     */
    private static int inRange(JsonObject object, String key, int minimum, int maximum) {
        int value = object.get(key).getAsInt();
        if (value < minimum || value > maximum) throw new IllegalArgumentException(key + " out of range");
        return value;
    }

    private static double positive(JsonObject object, String key) {
        // The lower bound sits just above zero, so 0 and negative coefficients fail; the upper
        // bound is one million.
        return range(object, key, 0.000001D, 1000000.0D);
    }

    private static double range(JsonObject object, String key, double minimum, double maximum) {
        double value = object.get(key).getAsDouble();
        // The isFinite check catches NaN and infinities, which range comparisons alone would not
        // reliably reject.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(key + " out of range");
        }
        return value;
    }

    /**
     * Requires an object with exactly as many entries as expected keys, and each expected key
     * present as a primitive; together these rule out extra keys. The result follows the order of
     * expectedKeys, not the file's order, so a file listing keys in reverse still yields the
     * canonical order.
     */
    private static Map<String, Double> readOrderedValues(JsonObject parent, String objectKey,
            List<String> expectedKeys) {
        if (!parent.has(objectKey) || !parent.get(objectKey).isJsonObject()) {
            throw new IllegalArgumentException("missing " + objectKey);
        }
        JsonObject object = parent.getAsJsonObject(objectKey);
        if (object.size() != expectedKeys.size()) {
            throw new IllegalArgumentException(objectKey + " must contain the schema v1 key set");
        }
        Map<String, Double> values = new LinkedHashMap<>();
        for (String key : expectedKeys) {
            if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
                throw new IllegalArgumentException("missing " + objectKey + "." + key);
            }
            double value = object.get(key).getAsDouble();
            // Each value only has to be finite; negative values pass here, and any further limits
            // are left to BalanceParameters.
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException(objectKey + "." + key + " out of range");
            }
            values.put(key, value);
        }
        return values;
    }
}
