// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's messages go: a player's chat, the server console, or nowhere. */
public interface CommandSource {
    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();
}
