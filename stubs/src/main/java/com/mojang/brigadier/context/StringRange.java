// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.brigadier.context;

/** Start (inclusive) and end (exclusive) of a part of the input. */
public record StringRange(int start, int end) {
    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isEmpty() {
        return start == end;
    }
}
