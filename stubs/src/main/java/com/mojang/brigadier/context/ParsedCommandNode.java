// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node met while parsing, with the part of the input it read. */
public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
}
