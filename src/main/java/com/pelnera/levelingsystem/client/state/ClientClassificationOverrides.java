/*
 * Holds the client's table from item id to weapon classification. The table is swapped whole by
 * replace or clear and read through a volatile reference, so get sees either the old map or the
 * new one, never a mix.
 */
package com.pelnera.levelingsystem.client.state;

import com.pelnera.levelingsystem.core.mastery.WeaponClassification;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Client-side item classification overrides, keyed by item id. */
public final class ClientClassificationOverrides {
    private static final int MAX_ENTRIES = 2048;
    private static volatile Map<ResourceLocation, WeaponClassification> values = Collections.emptyMap();

    public static WeaponClassification get(ResourceLocation itemId) {
        // A null id returns null, the same as an id with no override.
        return itemId == null ? null : values.get(itemId);
    }

    /**
     * Copies the entries in iteration order, dropping those with a null key or value. It stops
     * once 2048 entries are kept, and skipped entries don't count toward that cap.
     */
    public static void replace(Map<ResourceLocation, WeaponClassification> replacements) {
        Map<ResourceLocation, WeaponClassification> copy = new LinkedHashMap<>();
        if (replacements != null) {
            for (Map.Entry<ResourceLocation, WeaponClassification> entry : replacements.entrySet()) {
                if (copy.size() >= MAX_ENTRIES) {
                    break;
                }
                if (entry.getKey() != null && entry.getValue() != null) {
                    copy.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Wrapping the copy as unmodifiable means later changes to the caller's map can't reach
        // readers.
        values = Collections.unmodifiableMap(copy);
    }

    public static void clear() {
        values = Collections.emptyMap();
    }

    private ClientClassificationOverrides() {
    }
}
