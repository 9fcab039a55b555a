// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;

/** A boss health bar shown to players; the mod only asks whether it is visible. */
public class ServerBossEvent {
    private final Component name;
    private boolean visible = true;

    public ServerBossEvent(Component name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
