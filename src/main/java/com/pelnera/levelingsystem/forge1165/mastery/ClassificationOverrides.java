/*
 * Collects item-to-classification overrides from JSON resources on each reload and validates the
 * whole set before using any of it. A valid set is swapped in at once as one unmodifiable map in a
 * volatile field, so get and snapshot see either the old set or the new one, never a mix. Any
 * failure in any file or entry abandons the reload and leaves the previous map in place. After a
 * successful swap, a broadcast of the overrides is handed to the running server, if there is one.
 */
package com.pelnera.levelingsystem.forge1165.mastery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads schema-1 weapon classification overrides from all resource packs under
 * {@code data/<namespace>/solslevelingsystem/classification/}.
 */
public final class ClassificationOverrides implements IResourceManagerReloadListener {
    public static final ClassificationOverrides INSTANCE = new ClassificationOverrides();
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/Classification");
    /**
     * Counts distinct item ids across all files. Repeating an id already loaded does not count, so
     * 2,048 distinct ids are accepted and the 2,049th new id rejects the whole reload.
     */
    private static final int MAX_OVERRIDES = 2_048;

    /**
     * Replaced as a whole and never changed in place, so readers need no lock.
     */
    private volatile Map<ResourceLocation, WeaponClassification> values = Collections.emptyMap();

    private ClassificationOverrides() {
    }

    public WeaponClassification get(ResourceLocation itemId) {
        // A null id returns null without touching the map; null means the item has no override.
        return itemId == null ? null : values.get(itemId);
    }

    public Map<ResourceLocation, WeaponClassification> snapshot() {
        // The copy keeps the load order of the entries.
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @Override
    public void func_195410_a(IResourceManager manager) {
        // Built separately so that a failure partway through cannot leak into the live map. A
        // later entry for the same id overwrites the earlier value but keeps its first position.
        LinkedHashMap<ResourceLocation, WeaponClassification> loaded = new LinkedHashMap<>();
        try {
            for (ResourceLocation file : manager.func_199003_a(
                    "solslevelingsystem/classification",
                    path -> path.endsWith(".json"))) {
                try (IResource resource = manager.func_199002_a(file);
                     InputStreamReader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
                    JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
                    // The version must be exactly 1 and an items object must be present. A version
                    // that is not numeric makes getAsInt throw, which the outer catch also
                    // handles.
                    if (!root.has("schema_version") || root.get("schema_version").getAsInt() != 1 || !root.has("items")) {
                        throw new IllegalArgumentException("Unsupported classification schema");
                    }
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("items").entrySet()) {
                        ResourceLocation itemId = ResourceLocation.func_208304_a(entry.getKey());
                        // A value that is not a JSON string throws here. An unknown name comes
                        // back as null and is rejected just below.
                        WeaponClassification classification = parse(entry.getValue().getAsString());
                        if (itemId == null || classification == null) {
                            throw new IllegalArgumentException("Invalid classification override");
                        }
                        if (!loaded.containsKey(itemId) && loaded.size() >= MAX_OVERRIDES) {
                            throw new IllegalArgumentException("Too many classification overrides");
                        }
                        loaded.put(itemId, classification);
                    }
                }
            }
            // Reached only after every file and entry has parsed.
            values = Collections.unmodifiableMap(loaded);
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                // server.execute queues the broadcast on the server's own executor instead of
                // running it on the reload thread.
                server.execute(() -> LevelingNetwork.broadcastClassificationOverrides(server));
            }
            LOGGER.info("Activated {} weapon classification overrides", loaded.size());
        } catch (Exception exception) {
            // Preserve the previous complete snapshot on malformed provider data.
            LOGGER.error("Rejected classification reload; retaining previous snapshot: {}", exception.getMessage());
        }
    }

    private static WeaponClassification parse(String raw) {
        try {
            // Matching ignores case, so "melee" maps to MELEE. Locale.ROOT keeps upper-casing
            // independent of the system locale.
            return WeaponClassification.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
