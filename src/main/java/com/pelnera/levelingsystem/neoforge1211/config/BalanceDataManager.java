/*
 * Loads three balance JSON resources on each resource reload, validates and migrates them, and
 * replaces the live balance settings only when every check passes. Any exception while reading or
 * validating is logged, and the previous snapshot and the previously installed BalanceParameters
 * stay in place. On success the parameters are installed globally and the local Snapshot is
 * swapped in. Online players' leveling snapshots are captured before the install. Afterwards a
 * task on the server thread broadcasts the new rules, then reconciles, resyncs and rebroadcasts
 * each player against the captured state. Aptitude schemas 1 and 2 are converted to the current
 * effect key set during the load.
 */
package com.pelnera.levelingsystem.neoforge1211.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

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
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BalanceDataManager implements ResourceManagerReloadListener {
    public static final BalanceDataManager INSTANCE = new BalanceDataManager();
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/Balance");
    private static final ResourceLocation PROGRESSION = ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "leveling/progression.json");
    private static final ResourceLocation APTITUDES = ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "leveling/aptitudes.json");
    private static final ResourceLocation PASSIVES = ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "leveling/passives.json");
    /**
     * Volatile so that readers on other threads see the replaced snapshot; it starts from the
     * built-in defaults, so getActive never returns null.
     */
    private volatile Snapshot active = Snapshot.defaults();

    private BalanceDataManager() {}
    public Snapshot getActive() { return active; }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        try {
            JsonObject progression = read(manager, PROGRESSION);
            JsonObject aptitudes = read(manager, APTITUDES);
            JsonObject passives = read(manager, PASSIVES);
            // Aptitudes accept schema versions 1 to 3, while progression and passives accept only
            // version 1.
            requireSchema(progression, 1); requireSchema(aptitudes, 3); requireSchema(passives, 1);

            JsonObject player = progression.getAsJsonObject("player");
            JsonObject mastery = progression.getAsJsonObject("mastery");
            // Each range helper throws on a missing or out-of-range key, which aborts the whole
            // reload rather than loading part of the data.
            int playerCap = inRange(player, "maximum_level", 2, 1000);
            double playerCoefficient = positive(player, "coefficient");
            double playerExponent = range(player, "exponent", 0.1D, 10.0D);
            int playerRounding = inRange(player, "rounding", 1, 100000);
            // Long progression mode overrides the player curve only after the file values were
            // validated, so the file must still hold valid player values.
            boolean longProgressionMode = LevelingCommonConfig.LONG_PROGRESSION_MODE.get();
            if (longProgressionMode) {
                playerCoefficient = 70.0D;
                playerExponent = 1.08D;
                playerRounding = 10;
            }
            int masteryCap = inRange(mastery, "maximum_level", 6, 1000);
            double masteryCoefficient = positive(mastery, "coefficient");
            double masteryExponent = range(mastery, "exponent", 0.1D, 10.0D);
            int masteryRounding = inRange(mastery, "rounding", 1, 100000);
            int aptitudeCap = inRange(aptitudes, "category_cap", 1, 1000);
            int budget = inRange(aptitudes, "total_budget", 0, 100000);
            // Already bounded to 1..3 by requireSchema; it selects the migration path for both
            // branches and effects.
            int aptitudeSchema = aptitudes.get("schema_version").getAsInt();

            Map<String, Integer> branches = new LinkedHashMap<>();
            // Keys are parsed and normalized through toString, and each cap must lie within
            // 0..category_cap; a key that does not parse rejects the reload.
            for (Map.Entry<String, JsonElement> entry : aptitudes.getAsJsonObject("branches").entrySet()) {
                ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                int cap = entry.getValue().getAsInt();
                if (id == null || cap < 0 || cap > aptitudeCap) {
                    throw new IllegalArgumentException("invalid aptitude branch"); }
                branches.put(id.toString(), cap);
            }
            // Schema 1 branches are collapsed into the five current branches, so the empty check
            // below runs on the migrated map.
            if (aptitudeSchema == 1) branches = migrateLegacyBranches(branches, aptitudeCap);
            if (branches.isEmpty()) throw new IllegalArgumentException("no aptitude branches");

            // Schema 1 overlays legacy keys on built-in defaults, schema 2 reads every current key
            // except attack speed, and schema 3 must match the current key set exactly.
            Map<String, Double> aptitudeEffects = aptitudeSchema == 1
                    ? migrateLegacyEffects(aptitudes, branches, aptitudeCap)
                    : aptitudeSchema == 2
                    ? migrateSchema2Effects(aptitudes)
                    : readOrderedValues(aptitudes, "effects", BalanceParameters.APTITUDE_EFFECT_KEYS);
            boolean automatic = passives.get("automatic").getAsBoolean();
            boolean cumulative = passives.get("cumulative").getAsBoolean();
            JsonArray milestonesJson = passives.getAsJsonArray("canonical_milestones");
            List<Integer> milestones = new ArrayList<>();
            // Starting from 0 and requiring each value to exceed the previous one makes the list
            // strictly ascending within 1..30; for example 5,10,15,20,25,30 passes, while 5,5,10
            // fails at the second 5.
            int previous = 0;
            for (int i = 0; i < milestonesJson.size(); i++) {
                int value = milestonesJson.get(i).getAsInt();
                if (value <= previous || value > 30) {
                    throw new IllegalArgumentException("invalid passive milestone");
                }
                previous = value; milestones.add(value);
            }
            // Exactly six milestones are required, and both flags must be true.
            if (!automatic || !cumulative || milestones.size() != 6) {
                throw new IllegalArgumentException("passives must be automatic/cumulative");
            }
            Map<String, Double> passiveValues = readOrderedValues(passives, "values",
                    BalanceParameters.PASSIVE_VALUE_KEYS);

            // BalanceParameters.create can still throw here, and nothing has been installed yet,
            // so a failure keeps the old rules.
            BalanceParameters.Snapshot parameters = BalanceParameters.create(
                    playerCoefficient, playerExponent, playerRounding,
                    masteryCoefficient, masteryExponent, masteryRounding,
                    aptitudeCap, branches, milestones, aptitudeEffects, passiveValues,
                    longProgressionMode);
            // The local snapshot also keeps playerCap, masteryCap and the total budget, which are
            // not passed to BalanceParameters.
            Snapshot next = new Snapshot(playerCap, playerCoefficient, playerExponent, playerRounding,
                    masteryCap, masteryCoefficient, masteryExponent, masteryRounding,
                    aptitudeCap, budget, branches, milestones, aptitudeEffects, passiveValues);
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Capture each online player's state under the old rules before installing the new ones.
            Map<UUID, LevelingSnapshot> previousRules = new LinkedHashMap<>();
            // With no running server, such as during an early load, no players are captured and no
            // broadcast is scheduled.
            if (server != null) {
                server.getPlayerList().getPlayers().forEach(onlinePlayer ->
                        LevelingService.INSTANCE.getSnapshot(onlinePlayer.getUUID())
                                .ifPresent(snapshot -> previousRules.put(onlinePlayer.getUUID(), snapshot)));
            }

            // The global parameters are installed before the local snapshot is published, so a
            // reader of active never sees new values ahead of the installed rules.
            BalanceParameters.install(parameters);
            active = next;
            LOGGER.info("Activated Leveling balance datapack snapshot: {}", active.describe());
            if (server != null) {
                // Player updates are deferred to the server thread. Players who joined after the
                // capture, or had no snapshot, get null as their previous state.
                server.execute(() -> {
                    LevelingNetwork.broadcastServerRules(server);
                    server.getPlayerList().getPlayers().forEach(onlinePlayer -> {
                        LevelingService.INSTANCE.reconcileAfterRulesReload(
                                onlinePlayer, previousRules.get(onlinePlayer.getUUID()));
                        LevelingService.INSTANCE.forceSync(onlinePlayer);
                        LevelingNetwork.broadcastPublicLevel(onlinePlayer);
                    });
                });
            }
        } catch (Exception exception) {
            // Only the exception message is logged, and active keeps its earlier value.
            LOGGER.error("Rejected Leveling balance reload; retaining previous snapshot: {}", exception.getMessage());
        }
    }

    private static JsonObject read(ResourceManager manager, ResourceLocation id) throws Exception {
        // A missing resource throws, as does JSON whose top level is not an object.
        Resource resource = manager.getResource(id)
                .orElseThrow(() -> new IllegalArgumentException("Missing resource " + id));
        try (InputStreamReader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static void requireSchema(JsonObject object, int maximum) {
        // A missing or non-numeric schema_version is rejected as unsupported or by the exception
        // from getAsInt.
        if (!object.has("schema_version") || object.get("schema_version").getAsInt() < 1
                || object.get("schema_version").getAsInt() > maximum) {
            throw new IllegalArgumentException("unsupported schema");
        }
    }

    /**
     * HP and DEF keep their caps or default to the category cap; DEX sums three old sub-branches
     * and INT sums two, each clamped to the cap, and luck always gets the cap. Example with cap
     * 50: agility 20, acrobatics 20 and leaping 20 give dex min(50, 60) = 50. Old keys not named
     * here are dropped.
     */
    private static Map<String, Integer> migrateLegacyBranches(Map<String, Integer> legacy, int aptitudeCap) {
        Map<String, Integer> migrated = new LinkedHashMap<>();
        migrated.put("solslevelingsystem:hp", legacy.getOrDefault("solslevelingsystem:hp", aptitudeCap));
        migrated.put("solslevelingsystem:def", legacy.getOrDefault("solslevelingsystem:def", aptitudeCap));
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

    private static Map<String, Double> migrateLegacyEffects(JsonObject aptitudes,
                                                            Map<String, Integer> migratedBranches,
                                                            int aptitudeCap) {
        JsonObject legacy = aptitudes.getAsJsonObject("effects");
        // The base effect values come from a built-in parameter set, so legacy files only override
        // the keys copied below.
        BalanceParameters.Snapshot defaults = BalanceParameters.create(60.0D, 1.0D, 10,
                150.0D, 1.3D, 10, 50, defaultBranches(), Arrays.asList(5, 10, 15, 20, 25, 30));
        Map<String, Double> result = new LinkedHashMap<>(defaults.aptitudeEffects);
        copyLegacy(legacy, result, "hp_first_per_rank", "hp_first_per_rank");
        copyLegacy(legacy, result, "hp_middle_per_rank", "hp_middle_per_rank");
        copyLegacy(legacy, result, "hp_final_per_rank", "hp_final_per_rank");
        copyLegacy(legacy, result, "def_armor_per_rank", "def_armor_per_rank");
        copyLegacy(legacy, result, "def_toughness_per_rank", "def_toughness_per_rank");
        // Movement speed is rescaled so the maximum total bonus is kept. For example, 0.001 per
        // rank with an agility cap of 20 gives 0.02, and over a new dex cap of 50 that is 0.0004
        // per rank. A file that sets this effect without dex/agility has an agility cap of 0, as in
        // the branch migration.
        if (legacy != null && legacy.has("dex_movement_speed_per_rank")) {
            JsonElement oldAgility = aptitudes.getAsJsonObject("branches")
                    .get("solslevelingsystem:dex/agility");
            int oldAgilityCap = oldAgility == null ? 0 : oldAgility.getAsInt();
            double oldMaximum = legacy.get("dex_movement_speed_per_rank").getAsDouble()
                    * Math.max(0, oldAgilityCap);
            // Max with 1 avoids dividing by zero when the migrated dex cap is 0.
            int newCap = Math.max(1, migratedBranches.get("solslevelingsystem:dex"));
            result.put("dex_movement_speed_per_rank", oldMaximum / newCap);
        }
        return result;
    }

    private static Map<String, Double> migrateSchema2Effects(JsonObject aptitudes) {
        // Schema 2 files have no attack speed entry, so it is removed from the expected keys and
        // then filled with a fixed value.
        List<String> schema2Keys = new ArrayList<>(BalanceParameters.APTITUDE_EFFECT_KEYS);
        schema2Keys.remove("dex_attack_speed_per_rank");
        Map<String, Double> result = readOrderedValues(aptitudes, "effects", schema2Keys);
        result.put("dex_attack_speed_per_rank", 0.002D);
        return result;
    }

    /**
     * The same five branches at 50 that Snapshot.defaults builds.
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

    private static void copyLegacy(JsonObject legacy, Map<String, Double> target,
                                   String oldKey, String newKey) {
        if (legacy != null && legacy.has(oldKey)) target.put(newKey, legacy.get(oldKey).getAsDouble());
    }

    private static int inRange(JsonObject object, String key, int minimum, int maximum) {
        // Gson's get returns null for a missing key, so a missing value fails as an exception and
        // rejects the reload.
        int value = object.get(key).getAsInt();
        if (value < minimum || value > maximum) throw new IllegalArgumentException(key + " out of range");
        return value;
    }

    private static double positive(JsonObject object, String key) {
        // Bounds any coefficient to 0.000001..1,000,000, so zero and negative values are rejected.
        return range(object, key, 0.000001D, 1_000_000.0D);
    }

    private static double range(JsonObject object, String key, double minimum, double maximum) {
        double value = object.get(key).getAsDouble();
        // NaN and infinity fail the isFinite check, because comparisons alone would let NaN
        // through.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(key + " out of range");
        }
        return value;
    }

    /**
     * The size check together with the per-key presence check forbids extra or renamed keys. For
     * example, three expected keys against a file with three keys, one of them renamed, fails as a
     * missing key. The result keeps the order of expectedKeys, not the order in the file.
     */
    private static Map<String, Double> readOrderedValues(JsonObject parent, String objectKey,
                                                         List<String> expectedKeys) {
        if (!parent.has(objectKey) || !parent.get(objectKey).isJsonObject()) {
            throw new IllegalArgumentException("missing " + objectKey); }
        JsonObject object = parent.getAsJsonObject(objectKey);
        if (object.size() != expectedKeys.size()) {
            throw new IllegalArgumentException(objectKey + " must contain the schema v1 key set");
        }
        Map<String, Double> values = new LinkedHashMap<>();
        for (String key : expectedKeys) {
            // A value must be a JSON primitive, and a non-numeric string still fails inside
            // getAsDouble.
            if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
                throw new IllegalArgumentException("missing " + objectKey + "." + key); }
            double value = object.get(key).getAsDouble();
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException(objectKey + "." + key + " out of range"); }
            values.put(key, value);
        }
        return values;
    }

    /**
     * Immutable view of one accepted reload; its collections are copied and wrapped, so later
     * changes to the maps used to build it do not show through.
     */
    public static final class Snapshot {
        public final int playerCap; public final double playerCoefficient;
        public final double playerExponent; public final int playerRounding;
        public final int masteryCap; public final double masteryCoefficient;
        public final double masteryExponent; public final int masteryRounding;
        public final int aptitudeCap; public final int totalBudget;
        public final Map<String, Integer> branchCaps;
        public final List<Integer> canonicalMilestones;
        public final Map<String, Double> aptitudeEffects;
        public final Map<String, Double> passiveValues;

        Snapshot(int playerCap, double playerCoefficient, double playerExponent, int playerRounding,
                 int masteryCap, double masteryCoefficient, double masteryExponent, int masteryRounding,
                 int aptitudeCap, int totalBudget, Map<String, Integer> branchCaps,
                 List<Integer> canonicalMilestones, Map<String, Double> aptitudeEffects,
                 Map<String, Double> passiveValues) {
            this.playerCap = playerCap; this.playerCoefficient = playerCoefficient; this.playerExponent = playerExponent;
            this.playerRounding = playerRounding; this.masteryCap = masteryCap;
            this.masteryCoefficient = masteryCoefficient; this.masteryExponent = masteryExponent;
            this.masteryRounding = masteryRounding; this.aptitudeCap = aptitudeCap;
            this.totalBudget = totalBudget; this.branchCaps = Collections.unmodifiableMap(new LinkedHashMap<>(branchCaps));
            this.canonicalMilestones = Collections.unmodifiableList(new ArrayList<>(canonicalMilestones));
            this.aptitudeEffects = Collections.unmodifiableMap(new LinkedHashMap<>(aptitudeEffects));
            this.passiveValues = Collections.unmodifiableMap(new LinkedHashMap<>(passiveValues));
        }
        /**
         * Built-in fallback used until the first successful reload: player cap 50, mastery cap 30,
         * category cap 50, budget 150, with effect and passive values taken from
         * BalanceParameters' own defaults.
         */
        static Snapshot defaults() {
            Map<String, Integer> branches = new LinkedHashMap<>();
            branches.put("solslevelingsystem:hp", 50); branches.put("solslevelingsystem:def", 50);
            branches.put("solslevelingsystem:dex", 50); branches.put("solslevelingsystem:int/scholar", 50);
            branches.put("solslevelingsystem:luck", 50);
            BalanceParameters.Snapshot defaults = BalanceParameters.create(60.0D, 1.0D, 10, 150.0D,
                    1.3D, 10, 50, branches, Arrays.asList(5, 10, 15, 20, 25, 30));
            return new Snapshot(50, 60.0D, 1.0D, 10, 30, 150.0D, 1.3D, 10, 50, 150, branches,
                    Arrays.asList(5, 10, 15, 20, 25, 30), defaults.aptitudeEffects, defaults.passiveValues);
        }
        /**
         * Summary used in the activation log line; collections other than milestones are shown
         * only by their size.
         */
        public String describe() {
            return "playerCap=" + playerCap + ", playerCurve=" + playerCoefficient + "*L^" + playerExponent
                    + " round " + playerRounding + ", masteryCap=" + masteryCap + ", aptitudeCap=" + aptitudeCap
                    + ", budget=" + totalBudget + ", branches=" + branchCaps.size()
                    + ", milestones=" + canonicalMilestones + ", aptitudeEffects=" + aptitudeEffects.size()
                    + ", passiveValues=" + passiveValues.size();
        }
    }
}
