// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Reads tag files from the classpath once and caches the resolved member ids. */
public final class TagFiles {
    private static final Map<String, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();

    private TagFiles() {
    }

    public static Set<ResourceLocation> members(String folder, ResourceLocation tag) {
        String key = folder + "|" + tag;
        Set<ResourceLocation> cached = CACHE.get(key);
        if (cached == null) {
            cached = Collections.unmodifiableSet(resolve(folder, tag, new HashSet<>()));
            // Results stay cached for the life of the class. The game, by contrast, rebuilds tags
            // on each datapack reload.
            CACHE.put(key, cached);
        }
        return cached;
    }

    private static Set<ResourceLocation> resolve(String folder, ResourceLocation tag, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (!visiting.add(tag)) {
            return out;
        }
        String path = "data/" + tag.getNamespace() + "/tags/" + folder + "/" + tag.getPath() + ".json";
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = TagFiles.class.getClassLoader();
            }
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    if (root.has("replace") && root.get("replace").getAsBoolean()) {
                        out.clear();
                    }
                    if (root.has("values")) {
                        for (JsonElement value : root.getAsJsonArray("values")) {
                            // An object entry keeps only its id. The game also reads "required"
                            // there, and a missing required entry makes the whole tag fail,
                            // whereas this adds any id that parses, whether registered or not.
                            String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                            if (entry.startsWith("#")) {
                                ResourceLocation nested = ResourceLocation.tryParse(entry.substring(1));
                                if (nested != null) {
                                    out.addAll(resolve(folder, nested, visiting));
                                }
                            } else {
                                ResourceLocation id = ResourceLocation.tryParse(entry);
                                if (id != null) {
                                    out.add(id);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A missing or unreadable tag file leaves the tag with what was read so far.
        }
        visiting.remove(tag);
        return out;
    }
}
