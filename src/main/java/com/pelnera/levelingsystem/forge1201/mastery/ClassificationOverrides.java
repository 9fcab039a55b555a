/*
 * Loads weapon classification overrides from JSON resources under
 * solslevelingsystem/classification on each resource reload and answers lookups by item id. Each
 * reload builds a fresh map and swaps it into a volatile field only after every file has parsed,
 * so readers see either the old set or the whole new one, never a partial mix. After a successful
 * swap, a broadcast of the overrides is queued on the server thread when a server is running.
 */
package com.pelnera.levelingsystem.forge1201.mastery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClassificationOverrides implements ResourceManagerReloadListener {
    public static final ClassificationOverrides INSTANCE = new ClassificationOverrides();
    /**
     * Caps the number of distinct item ids across all files; writing an id that is already present
     * again does not count toward it.
     */
    private static final int MAX_OVERRIDES = 2048;
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/Classification");
    /**
     * Replaced as a whole and never mutated in place; volatile so threads reading through get see
     * the newest map.
     */
    private volatile Map<ResourceLocation,WeaponClassification> values = Collections.emptyMap();

    private ClassificationOverrides() {}

    /**
     * Returns null both for a null id and for an item with no override.
     */
    public WeaponClassification get(ResourceLocation itemId) { return itemId == null ? null : values.get(itemId); }

    /** Immutable copy of the currently active overrides. */
    public Map<ResourceLocation,WeaponClassification> snapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Runs as this listener's reload callback, and any exception in any file rejects the whole
     * reload.
     */
    @Override public void m_6213_(ResourceManager manager) {
        Map<ResourceLocation,WeaponClassification> parsed = new LinkedHashMap<>();
        try {
            for (Map.Entry<ResourceLocation, Resource> entry : manager.m_214159_("solslevelingsystem/classification",
                    candidate -> candidate.m_135815_().endsWith(".json")).entrySet()) {
                ResourceLocation location = entry.getKey();
                JsonObject root;
                try (var reader = new InputStreamReader(entry.getValue().m_215507_(), StandardCharsets.UTF_8)) {
                    JsonElement element = new JsonParser().parse(reader);
                    root = element.getAsJsonObject();
                }
                // A file must carry schema_version exactly 1 and an items member; anything else
                // rejects every file, not just this one.
                boolean valid = root.has("schema_version") && root.get("schema_version").getAsInt() == 1
                    && root.has("items");
                if (!valid) {
                    throw new IllegalArgumentException("Unsupported classification schema");
                }
                for (var item : root.getAsJsonObject("items").entrySet()) {
                    ResourceLocation itemId = ResourceLocation.m_135820_(item.getKey());
                    WeaponClassification classification = parse(item.getValue().getAsString());
                    // A null id or a name that is not a WeaponClassification constant aborts the
                    // reload.
                    if (itemId == null || classification == null) {
                        throw new IllegalArgumentException("Invalid classification override");
                    }
                    // Later files override earlier ones for the same id. With 2048 ids already
                    // stored, re-putting one of them still succeeds, but a new 2049th id throws.
                    if (!parsed.containsKey(itemId) && parsed.size() >= MAX_OVERRIDES) {
                        throw new IllegalArgumentException("Too many classification overrides");
                    }
                    parsed.put(itemId, classification);
                }
            }
            // The swap happens only here, after all files have parsed, so a failure anywhere
            // leaves the previous map active.
            values = Collections.unmodifiableMap(parsed);
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // execute queues the broadcast onto the server thread; with no current server the
            // broadcast is skipped.
            if (server != null) server.execute(() -> LevelingNetwork.broadcastClassificationOverrides(server));
            LOGGER.info("Activated {} weapon classification overrides", parsed.size());
        } catch (Exception exception) {
            LOGGER.error("Rejected classification reload; retaining previous snapshot: {}", exception.getMessage());
        }
    }

    private static WeaponClassification parse(String value) {
        // Matching ignores case, so "melee" gives MELEE; an unknown name gives null instead of
        // throwing.
        try { return WeaponClassification.valueOf(value.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException exception) { return null; }
    }
}
