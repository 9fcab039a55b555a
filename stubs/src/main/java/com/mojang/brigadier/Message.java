// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.brigadier;

/** Text of a command error or tooltip. */
public interface Message {
    String getString();
}
