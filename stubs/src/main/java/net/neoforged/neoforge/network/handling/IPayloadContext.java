// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about its receipt; the host implements it for each side. */
public interface IPayloadContext {
    /** The sending player on the server side, the local player on the client side. */
    Player player();

    /** The connection the payload came through (compared by identity). */
    Object connection();

    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
