// Stand-in for the title mod's class of this name (solstitlesystem), for the leveling mod's reflection; not the real one.
package com.pelnera.titlesystem.title;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The known titles by id. The title mod fills it from its own data; here a test calls register. */
public final class TitleRegistry {
    private static final TitleRegistry INSTANCE = new TitleRegistry();
    private final Map<Integer, TitleDefinition> titles = new ConcurrentHashMap<>();

    public static TitleRegistry getInstance() {
        return INSTANCE;
    }

    public void register(TitleDefinition title) {
        titles.put(title.getId(), title);
    }

    /** The title with this id, or null if none is registered. */
    public TitleDefinition getTitle(int id) {
        return titles.get(id);
    }
}
