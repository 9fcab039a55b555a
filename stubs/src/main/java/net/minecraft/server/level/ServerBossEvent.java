// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.server.level;

/** A boss health bar shown to players; the mod only asks whether it is visible. */
public class ServerBossEvent {
    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }
}
