// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;

/** The English language table: every assets/<namespace>/lang/en_us.json on the classpath, merged. */
public class Language {
    private static volatile Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
                language = instance;
            }
        }
        return language;
    }

    private static Language load() {
        Map<String, String> table = new HashMap<>();
        Map<ResourceLocation, Resource> files = new ClasspathResourceManager("assets")
                .listResources("lang", id -> id.getPath().equals("lang/en_us.json"));
        for (Resource file : files.values()) {
            try (Reader reader = new InputStreamReader(file.open(), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    // Each value is stored as written; the game's loader also rewrites number
                    // formats such as %d into %s, so those stay raw here.
                    table.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable file adds nothing.
            }
        }
        return new Language(table);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }
}
