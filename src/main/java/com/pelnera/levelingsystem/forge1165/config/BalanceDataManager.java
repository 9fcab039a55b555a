/*
 * Loads the progression, aptitude and passive JSON files on each resource reload and validates
 * every value, converting older aptitude schemas (1 and 2) to the current key set. Only after
 * everything passes does it build a BalanceParameters snapshot and this class's own Snapshot. It
 * then captures each online player's previous leveling snapshot, installs both new snapshots, and
 * queues per-player reconciliation and network syncs on the server thread. Any exception up to
 * that point is caught and logged, and the previously installed values stay in effect. Readers use
 * getActive, which returns the volatile active field.
 */
package com.pelnera.levelingsystem.forge1165.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the balance data JSON files. Every reload builds a separate snapshot and
 * installs it only after all three files pass validation; otherwise the previously
 * active snapshot remains in force.
 */
public final class BalanceDataManager implements IResourceManagerReloadListener {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final BalanceDataManager INSTANCE = new BalanceDataManager();
    private static final Logger LOGGER = LogManager.getLogger(
            "SolsLevelingSystem/Balance");
    /**
     * All three resources must exist and parse on every reload; one missing file rejects the whole
     * reload.
     */
    private static final ResourceLocation PROGRESSION = new ResourceLocation(
            "solslevelingsystem", "leveling/progression.json");
    private static final ResourceLocation APTITUDES = new ResourceLocation(
            "solslevelingsystem", "leveling/aptitudes.json");
    private static final ResourceLocation PASSIVES = new ResourceLocation(
            "solslevelingsystem", "leveling/passives.json");

    /**
     * Starts as the built-in defaults, so getActive never returns null before the first reload;
     * volatile so other threads see the replacement at once.
     */
    private volatile Snapshot active = Snapshot.defaults();

    private BalanceDataManager() {}

    public Snapshot getActive() { return active; }

    @Override
    public void func_195410_a(IResourceManager manager) {
        try {
            JsonObject progression = read(manager, PROGRESSION);
            JsonObject aptitudes = read(manager, APTITUDES);
            JsonObject passives = read(manager, PASSIVES);
            // Accepted versions are 1 for progression and passives and 1 to 3 for aptitudes; a
            // missing or non-numeric version also rejects the reload.
            requireSchema(progression, 1); requireSchema(aptitudes, 3); requireSchema(passives, 1);

            JsonObject player = progression.getAsJsonObject("player");
            JsonObject mastery = progression.getAsJsonObject("mastery");
            // Each check throws with the key name; a missing key makes get return null, and the
            // resulting NullPointerException also lands in the catch below.
            int playerCap = inRange(player, "maximum_level", 2, 1000);
            double pc = positive(player, "coefficient");
            double pe = range(player, "exponent", 0.1D, 10D);
            int pr = inRange(player, "rounding", 1, 100_000);
            // Long progression mode replaces the datapack's player curve parameters.
            boolean longMode = LevelingCommonConfig.LONG_PROGRESSION_MODE.get();
            // The datapack values were already validated above, so an out-of-range file is still
            // rejected in long mode; the overrides then flow into both BalanceParameters and the
            // Snapshot, so describe logs the values actually in effect.
            if (longMode) {
                pc = 70.0D;
                pe = 1.08D;
                pr = 10;
            }

            // Mastery needs a maximum of at least 6.
            int masteryCap = inRange(mastery, "maximum_level", 6, 1_000);
            double mc = positive(mastery, "coefficient");
            double me = range(mastery, "exponent", 0.1D, 10D);
            int mr = inRange(mastery, "rounding", 1, 100_000);

            int aptitudeCap = inRange(aptitudes, "category_cap", 1, 1_000);
            int budget = inRange(aptitudes, "total_budget", 0, 100_000);
            // Already limited to 1 through 3 by requireSchema, so the three branches below cover
            // every accepted value.
            int schema = aptitudes.get("schema_version").getAsInt();
            Map<String, Integer> branches = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : aptitudes.getAsJsonObject(
                    "branches").entrySet()) {
                // A null parse result marks an invalid id; the key is stored in its normalized
                // toString form, so two spellings that normalize to the same id keep only the
                // later cap.
                ResourceLocation id = ResourceLocation.func_208304_a(entry.getKey());
                int cap = entry.getValue().getAsInt();
                // Each cap must lie in 0..aptitudeCap; for schema 1 this checks the legacy
                // sub-branch keys before they are merged.
                if (id == null || cap < 0 || cap > aptitudeCap) {
                    throw new IllegalArgumentException("invalid aptitude branch");
                }
                branches.put(id.toString(), cap);
            }
            if (schema == 1) branches = migrateLegacyBranches(branches, aptitudeCap);
            // Schema 1 migration always yields five branches, so this rejects only an empty
            // branches object under schema 2 or 3.
            if (branches.isEmpty()) throw new IllegalArgumentException("no aptitude branches");

            // Schema 1 reads legacy effect keys over defaults, schema 2 lacks one current key, and
            // schema 3 must match APTITUDE_EFFECT_KEYS exactly.
            Map<String, Double> aptitudeEffects = schema == 1
                ? migrateLegacyEffects(aptitudes, branches, aptitudeCap)
                : schema == 2 ? migrateSchema2Effects(aptitudes)
                : readOrderedValues(aptitudes, "effects", BalanceParameters.APTITUDE_EFFECT_KEYS);
            boolean automatic = passives.get("automatic").getAsBoolean();
            boolean cumulative = passives.get("cumulative").getAsBoolean();
            JsonArray milestoneArray = passives.getAsJsonArray("canonical_milestones");
            List<Integer> milestones = new ArrayList<>();
            // last starts at 0, so each milestone must be at least 1, strictly greater than the
            // one before, and at most 30; [5,10,15,20,25,30] passes, while [5,5,…] fails on the
            // second entry.
            int last = 0;
            for (int i = 0; i < milestoneArray.size(); i++) {
                int value = milestoneArray.get(i).getAsInt();
                if (value <= last || value > 30) {
                    throw new IllegalArgumentException("invalid passive milestone");
                }
                last = value;
                milestones.add(value);
            }
            // Exactly six milestones are required, and both flags must be true.
            if (!automatic || !cumulative || milestones.size() != 6) {
                throw new IllegalArgumentException("passives must be automatic/cumulative");
            }

            Map<String, Double> passiveValues = readOrderedValues(passives, "values",
                    BalanceParameters.PASSIVE_VALUE_KEYS);
            // Built before anything is installed, so a validation error inside create still keeps
            // the old state.
            BalanceParameters.Snapshot parameters = BalanceParameters.create(pc, pe, pr,
                    mc, me, mr, aptitudeCap, branches, milestones, aptitudeEffects,
                    passiveValues, longMode);
            Snapshot next = new Snapshot(playerCap, pc, pe, pr, masteryCap, mc, me, mr,
                    aptitudeCap, budget, branches, milestones, aptitudeEffects,
                    passiveValues);

            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Captured before install so reconciliation can compare each player's old state with
            // the new rules; players without a snapshot get no entry and later receive null.
            Map<UUID, LevelingSnapshot> previousRules = new LinkedHashMap<>();
            if (server != null) server.func_184103_al().func_181057_v().forEach(candidate ->
                LevelingService.INSTANCE.getSnapshot(candidate.func_110124_au())
                    .ifPresent(snapshot -> previousRules.put(
                        candidate.func_110124_au(), snapshot)));
            // Installs the parameters first, then publishes the Snapshot that getActive returns.
            BalanceParameters.install(parameters);
            active = next;
            LOGGER.info("Activated Leveling balance datapack snapshot: {}", active.describe());
            // With no running server, only the install happens and no players are touched.
            if (server != null) {
                // Player updates run on the server thread.
                server.execute(() -> {
                    // Broadcast the new rules before reconciling and syncing each player.
                    LevelingNetwork.broadcastServerRules(server);
                    server.func_184103_al().func_181057_v().forEach(candidate -> {
                        // Each player is reconciled against its captured snapshot, then fully
                        // synced, and then its public level is broadcast.
                        LevelingService.INSTANCE.reconcileAfterRulesReload(
                            candidate, previousRules.get(candidate.func_110124_au()));
                        LevelingService.INSTANCE.forceSync(candidate);
                        LevelingNetwork.broadcastPublicLevel(candidate);
                    });
                });
            }
        } catch (Exception exception) {
            // Logs only the message; missing files, malformed JSON, wrong types and out-of-range
            // values all end here.
            LOGGER.error("Rejected Leveling balance reload; retaining previous snapshot: {}",
                    exception.getMessage());
        }
    }

    /**
     * try-with-resources closes both the reader and the resource, even when parsing fails.
     */
    private static JsonObject read(IResourceManager manager, ResourceLocation id)
            throws Exception {
        try (IResource resource = manager.func_199002_a(id);
             InputStreamReader reader = new InputStreamReader(resource.func_199027_b(),
                 StandardCharsets.UTF_8)) {
            // A top-level value that is not an object throws, which rejects the reload.
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /**
     * Reads schema_version only after has() confirms it, so a missing version gives a clear
     * rejection rather than a null dereference.
     */
    private static void requireSchema(JsonObject object, int maxVersion) {
        if (!object.has("schema_version") || object.get("schema_version").getAsInt() < 1
                || object.get("schema_version").getAsInt() > maxVersion) {
            throw new IllegalArgumentException("unsupported schema");
        }
    }

    /**
     * Collapses legacy sub-branches: dex/agility 20 + dex/acrobatics 20 + dex/leaping 20 = 60 is
     * clamped to 50 when aptitudeCap is 50; absent hp or def default to the cap.
     */
    private static Map<String, Integer> migrateLegacyBranches(Map<String, Integer> legacy,
                                                              int aptitudeCap) {
        Map<String, Integer> migrated = new LinkedHashMap<>();
        migrated.put("solslevelingsystem:hp", legacy.getOrDefault(
            "solslevelingsystem:hp", aptitudeCap));
        migrated.put("solslevelingsystem:def", legacy.getOrDefault(
            "solslevelingsystem:def", aptitudeCap));
        int dex = legacy.getOrDefault("solslevelingsystem:dex/agility", 0)
            + legacy.getOrDefault("solslevelingsystem:dex/acrobatics", 0)
            + legacy.getOrDefault("solslevelingsystem:dex/leaping", 0);
        int intelligence = legacy.getOrDefault(
            "solslevelingsystem:int/potion_mastery", 0)
            + legacy.getOrDefault("solslevelingsystem:int/resolve", 0);
        migrated.put("solslevelingsystem:dex", Math.min(aptitudeCap, dex));
        migrated.put("solslevelingsystem:int/scholar", Math.min(aptitudeCap, intelligence));
        // Luck always receives the full cap, whatever the legacy file held.
        migrated.put("solslevelingsystem:luck", aptitudeCap);
        return migrated;
    }

    /**
     * Starts from the default effect values and overwrites only the legacy keys that are present;
     * a missing effects object leaves every default.
     */
    private static Map<String, Double> migrateLegacyEffects(JsonObject aptitudes,
                                                            Map<String, Integer> migratedBranches,
                                                            int aptitudeCap) {
        JsonObject legacy = aptitudes.getAsJsonObject("effects");
        // This shorter create call is used only to obtain the default aptitude effect map.
        BalanceParameters.Snapshot defaults = BalanceParameters.create(60D, 1D, 10,
            150D, 1.3D, 10, 50, defaultBranches(), java.util.Arrays.asList(
                5, 10, 15, 20, 25, 30));
        Map<String, Double> result = new LinkedHashMap<>(defaults.aptitudeEffects);
        copyLegacy(legacy, result, "hp_first_per_rank", "hp_first_per_rank");
        copyLegacy(legacy, result, "hp_middle_per_rank", "hp_middle_per_rank");
        copyLegacy(legacy, result, "hp_final_per_rank", "hp_final_per_rank");
        copyLegacy(legacy, result, "def_armor_per_rank", "def_armor_per_rank");
        copyLegacy(legacy, result, "def_toughness_per_rank", "def_toughness_per_rank");
        // Example: an old per-rank value of 0.002 with an old agility cap of 20 gives a maximum of
        // 0.04, which over a new DEX cap of 50 becomes 0.0008 per rank.
        if (legacy != null && legacy.has("dex_movement_speed_per_rank")) {
            // Keep the old maximum movement bonus, spread over the new DEX cap.
            JsonElement oldAgility = aptitudes.getAsJsonObject("branches").get(
                "solslevelingsystem:dex/agility");
            // Read from the raw legacy branches JSON, because the migrated map no longer has the
            // agility key; when it is absent the per-rank value becomes 0.
            int oldAgilityCap = oldAgility == null ? 0 : oldAgility.getAsInt();
            double oldMaximum = legacy.get("dex_movement_speed_per_rank").getAsDouble()
                * Math.max(0, oldAgilityCap);
            // Math.max(1, …) prevents division by zero when the migrated DEX cap is 0.
            int newCap = Math.max(1,
                migratedBranches.get("solslevelingsystem:dex").intValue());
            result.put("dex_movement_speed_per_rank", oldMaximum / newCap);
        }
        return result;
    }

    /**
     * Requires exactly the current key set minus dex_attack_speed_per_rank, then adds that key
     * with a fixed value.
     */
    private static Map<String, Double> migrateSchema2Effects(JsonObject aptitudes) {
        List<String> schema2Keys = new ArrayList<>(
            BalanceParameters.APTITUDE_EFFECT_KEYS);
        schema2Keys.remove("dex_attack_speed_per_rank");
        Map<String, Double> result = readOrderedValues(aptitudes, "effects", schema2Keys);
        result.put("dex_attack_speed_per_rank", 0.0020D);
        return result;
    }

    /**
     * Same five branches and caps as Snapshot.defaults.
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
        // Copies only keys that are present; a non-numeric value throws and rejects the reload.
        if (legacy != null && legacy.has(oldKey)) {
            target.put(newKey, legacy.get(oldKey).getAsDouble());
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private static int inRange(JsonObject object, String key, int min, int max) {
        int value = object.get(key).getAsInt();
        if (value < min || value > max) throw new IllegalArgumentException(key + " out of range");
        return value;
    }

    private static double positive(JsonObject object, String key) {
        // Bounds are 1e-6 through 1e6, so zero and negative values are rejected.
        return range(object, key, 1.0E-6D, 1_000_000D);
    }

    private static double range(JsonObject object, String key, double min, double max) {
        double value = object.get(key).getAsDouble();
        // NaN fails isFinite before the comparisons, which would otherwise both be false and let
        // it through.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(key + " out of range");
        }
        return value;
    }

    /**
     * Returns values in expectedKeys order rather than file order.
     */
    private static Map<String, Double> readOrderedValues(JsonObject parent, String objectKey,
                                                         List<String> expectedKeys) {
        if (!parent.has(objectKey) || !parent.get(objectKey).isJsonObject()) {
            throw new IllegalArgumentException("missing " + objectKey);
        }
        JsonObject object = parent.getAsJsonObject(objectKey);
        // Equal size plus every expected key present means the object has no extra keys.
        if (object.size() != expectedKeys.size()) {
            throw new IllegalArgumentException(objectKey
                + " must contain the schema v1 key set");
        }
        Map<String, Double> values = new LinkedHashMap<>();
        for (String key : expectedKeys) {
            // Each value must be a JSON primitive that converts to a finite double; a non-numeric
            // string throws from getAsDouble.
            if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
                throw new IllegalArgumentException("missing " + objectKey + "." + key);
            }
            double value = object.get(key).getAsDouble();
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException(objectKey + "." + key
                    + " out of range");
            }
            values.put(key, value);
        }
        return values;
    }

    /** Immutable snapshot of the active balance data. */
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

        Snapshot(int playerCap, double playerCoefficient, double playerExponent,
                 int playerRounding, int masteryCap, double masteryCoefficient,
                 double masteryExponent, int masteryRounding, int aptitudeCap,
                 int totalBudget, Map<String, Integer> branchCaps,
                 List<Integer> canonicalMilestones,
                 Map<String, Double> aptitudeEffects,
                 Map<String, Double> passiveValues) {
            this.playerCap = playerCap; this.playerCoefficient = playerCoefficient;
            this.playerExponent = playerExponent; this.playerRounding = playerRounding; this.masteryCap = masteryCap;
            this.masteryCoefficient = masteryCoefficient; this.masteryExponent = masteryExponent;
            this.masteryRounding = masteryRounding; this.aptitudeCap = aptitudeCap;
            this.totalBudget = totalBudget;
            // Copies into unmodifiable collections, so later changes to the builder maps cannot
            // alter an installed snapshot.
            this.branchCaps = Collections.unmodifiableMap(new LinkedHashMap<>(branchCaps));
            this.canonicalMilestones = Collections.unmodifiableList(new ArrayList<>(canonicalMilestones));
            this.aptitudeEffects = Collections.unmodifiableMap(new LinkedHashMap<>(aptitudeEffects));
            this.passiveValues = Collections.unmodifiableMap(new LinkedHashMap<>(passiveValues));
        }

        /**
         * Built-in fallback used before any reload succeeds: player cap 50, mastery cap 30,
         * aptitude cap 50, budget 150, five branches capped at 50.
         */
        static Snapshot defaults() {
            Map<String, Integer> branches = new LinkedHashMap<>();
            branches.put("solslevelingsystem:hp", 50);
            branches.put("solslevelingsystem:def", 50);
            branches.put("solslevelingsystem:dex", 50);
            branches.put("solslevelingsystem:int/scholar", 50);
            branches.put("solslevelingsystem:luck", 50);
            // The BalanceParameters snapshot here only supplies the default effect and passive
            // values; it is not installed.
            BalanceParameters.Snapshot defaults = BalanceParameters.create(60D, 1D,
                10, 150D, 1.3D, 10, 50, branches, java.util.Arrays.asList(
                    5, 10, 15, 20, 25, 30));
            return new Snapshot(50, 60D, 1D, 10, 30, 150D, 1.3D, 10, 50, 150,
                branches, java.util.Arrays.asList(5, 10, 15, 20, 25, 30),
                defaults.aptitudeEffects, defaults.passiveValues);
        }

        /**
         * One-line summary for the reload log; maps are reported by size rather than by content.
         */
        public String describe() {
            return "playerCap=" + playerCap + ", playerCurve=" + playerCoefficient
                + "*L^" + playerExponent + " round " + playerRounding
                + ", masteryCap=" + masteryCap + ", aptitudeCap=" + aptitudeCap
                + ", budget=" + totalBudget + ", branches=" + branchCaps.size()
                + ", milestones=" + canonicalMilestones
                + ", aptitudeEffects=" + aptitudeEffects.size()
                + ", passiveValues=" + passiveValues.size();
        }
    }
}
