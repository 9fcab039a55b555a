// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input screen, opened with its starting text. */
public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
