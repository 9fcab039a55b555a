// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** A text that would replace the given range of the input. */
public record Suggestion(StringRange range, String text) {
}
