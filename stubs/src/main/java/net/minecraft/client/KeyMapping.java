// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * A named key binding: counts presses (consumed one at a time by consumeClick) and tracks whether
 * its key is held. The host presses keys through click and set.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final KeyConflictContext conflictContext;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = conflictContext;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** Counts one press for every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : all()) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }

    private static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Whether a key event (GLFW key code and scan code) is this mapping's key. */
    public boolean matches(int keysym, int scancode) {
        return key.getType() == InputConstants.Type.SCANCODE ? key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    /** True once for each counted press. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }
}
