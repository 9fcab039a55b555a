// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** The player this client controls: its movement input and the messages shown to it. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    private final List<Component> clientMessages = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }

    /** Shows a message in chat, or above the hotbar when overlay is true; recorded for the host to print. */
    public void displayClientMessage(Component message, boolean overlay) {
        clientMessages.add(message);
    }
}
