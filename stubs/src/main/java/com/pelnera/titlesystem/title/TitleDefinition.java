// Stand-in for the title mod's class of this name (solstitlesystem), for the leveling mod's reflection; not the real one.
package com.pelnera.titlesystem.title;

/** One title: its numeric id and the name shown. */
public final class TitleDefinition {
    private final int id;
    private final String name;

    public TitleDefinition(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
