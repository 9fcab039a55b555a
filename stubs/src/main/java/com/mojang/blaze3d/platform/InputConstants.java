// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Input kinds and keys: a key is its type plus a GLFW code. */
public class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            synchronized (keys) {
                return keys.computeIfAbsent(value, code -> new Key(this, code));
            }
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
