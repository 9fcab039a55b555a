// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Raw input events. */
public abstract class InputEvent extends Event {
    /** A keyboard key was pressed (action 1), released (0) or repeated (2); codes are GLFW's. */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }
    }
}
