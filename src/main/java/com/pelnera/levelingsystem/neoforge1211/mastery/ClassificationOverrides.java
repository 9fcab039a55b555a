/*
 * Loads weapon classification overrides from every .json resource under
 * solslevelingsystem/classification whenever resources reload, mapping item ids to
 * WeaponClassification values. The whole reload is validated into a local map first, and only a
 * fully successful pass replaces the published map. Any error discards everything and keeps the
 * previous map. After a successful swap, and only when a server is running, a broadcast of the
 * overrides to clients is queued on the server thread. get and snapshot read the currently
 * published map and can run from any thread.
 */
package com.pelnera.levelingsystem.neoforge1211.mastery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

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
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** JSON classification overrides kept as an immutable per-reload snapshot. */
public final class ClassificationOverrides implements ResourceManagerReloadListener {

    public static final ClassificationOverrides INSTANCE = new ClassificationOverrides();
    private static final int MAX_OVERRIDES = 2048;
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/Classification");

    /**
     * The reference is replaced wholesale with an unmodifiable map, and the field is volatile, so
     * readers see either the old map or the new one, never a half-built map.
     */
    private volatile Map<ResourceLocation, WeaponClassification> values = Collections.emptyMap();

    private ClassificationOverrides() {}

    public WeaponClassification get(ResourceLocation itemId) {
        // A null id, or an id without an override, yields null, which callers treat as "no
        // explicit classification".
        return itemId == null ? null : values.get(itemId);
    }

    public Map<ResourceLocation, WeaponClassification> snapshot() {
        // Copies into a new ordered map, so the caller keeps a stable view even if a later reload
        // swaps values.
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        // Built locally and published only after every file has parsed, which makes the reload
        // all-or-nothing.
        Map<ResourceLocation, WeaponClassification> parsed = new LinkedHashMap<>();
        try {
            for (Map.Entry<ResourceLocation, Resource> entry : manager.listResources(
                    "solslevelingsystem/classification", id -> id.getPath().endsWith(".json")).entrySet()) {
                JsonObject root;
                try (InputStreamReader reader = new InputStreamReader(
                        entry.getValue().open(), StandardCharsets.UTF_8)) {
                    root = JsonParser.parseReader(reader).getAsJsonObject();
                }
                // A file must look like {"schema_version":1,"items":{"minecraft:stick":"melee"}}.
                // A missing field, another version, or a non-numeric version throws, and the catch
                // below then rejects the whole reload.
                if (!root.has("schema_version") || root.get("schema_version").getAsInt() != 1 || !root.has("items")) {
                    throw new IllegalArgumentException("Unsupported classification schema");
                }
                for (Map.Entry<String, JsonElement> item : root.getAsJsonObject("items").entrySet()) {
                    ResourceLocation itemId = ResourceLocation.tryParse(item.getKey());
                    // A non-string value makes getAsString throw, and an unknown name makes parse
                    // return null; both reject the reload.
                    WeaponClassification classification = parse(item.getValue().getAsString());
                    if (itemId == null || classification == null) {
                        throw new IllegalArgumentException("Invalid classification override");
                    }
                    // The cap counts distinct ids. Re-declaring an existing id overwrites it
                    // without growing the map, while a new id arriving when 2048 are already
                    // stored aborts the reload.
                    if (!parsed.containsKey(itemId) && parsed.size() >= MAX_OVERRIDES) {
                        throw new IllegalArgumentException("Too many classification overrides");
                    }
                    parsed.put(itemId, classification);
                }
            }
            values = Collections.unmodifiableMap(parsed);
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                // execute defers the broadcast to the server thread instead of sending from the
                // reload thread.
                server.execute(() -> LevelingNetwork.broadcastClassificationOverrides(server));
            }
            LOGGER.info("Activated {} weapon classification overrides", parsed.size());
        } catch (Exception exception) {
            // Because values was never reassigned on this path, the previous snapshot stays in
            // effect.
            LOGGER.error("Rejected classification reload; retaining previous snapshot: {}",
                    exception.getMessage());
        }
    }

    private static WeaponClassification parse(String value) {
        // Matching ignores case with the ROOT locale, so "melee" becomes MELEE; an unmatched name
        // returns null rather than throwing.
        try { return WeaponClassification.valueOf(value.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException invalid) { return null; }
    }
}
