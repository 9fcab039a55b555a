// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

/**
 * The client's player joining (LoggingIn), leaving (LoggingOut) or being replaced after respawn
 * (Clone). The connection is the object the host's payload contexts give as theirs.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;
    private final Object connection;

    protected ClientPlayerNetworkEvent(LocalPlayer player, Object connection) {
        this.player = player;
        this.connection = connection;
    }

    public Object getConnection() {
        return connection;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player, Object connection) {
            super(player, connection);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player, Object connection) {
            super(player, connection);
        }
    }

    public static class Clone extends ClientPlayerNetworkEvent {
        private final LocalPlayer oldPlayer;

        public Clone(LocalPlayer oldPlayer, LocalPlayer newPlayer, Object connection) {
            super(newPlayer, connection);
            this.oldPlayer = oldPlayer;
        }
    }
}
