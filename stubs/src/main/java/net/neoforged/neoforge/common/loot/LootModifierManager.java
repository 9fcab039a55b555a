// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Reads data/neoforge/loot_modifiers/global_loot_modifiers.json on each datapack reload and decodes
 * every listed modifier with the codec registered for its "type".
 */
public class LootModifierManager {
    private static final ResourceLocation LIST = ResourceLocation.fromNamespaceAndPath("neoforge",
            "loot_modifiers/global_loot_modifiers.json");
    private static List<IGlobalLootModifier> modifiers = List.of();

    public static void reload(ResourceManager resources) {
        List<IGlobalLootModifier> loaded = new ArrayList<>();
        // Only the one list resource that getResource returns is read, and any "replace" flag is
        // ignored. NeoForge merges the lists of all packs and logs and skips entries that fail to
        // decode, where this throws.
        for (JsonElement entry : read(resources, LIST).getAsJsonArray("entries")) {
            ResourceLocation id = ResourceLocation.parse(entry.getAsString());
            JsonObject json = read(resources, ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    "loot_modifiers/" + id.getPath() + ".json"));
            MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS
                    .get(ResourceLocation.parse(json.get("type").getAsString()));
            loaded.add(codec.decode(json));
        }
        modifiers = List.copyOf(loaded);
    }

    public static List<IGlobalLootModifier> getAllLootMods() {
        return modifiers;
    }

    private static JsonObject read(ResourceManager resources, ResourceLocation id) {
        Resource resource = resources.getResource(id).orElseThrow(() -> new IllegalStateException("Missing " + id));
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException exception) {
            throw new IllegalStateException("Cannot read " + id, exception);
        }
    }
}
