// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.player.Player;

public abstract class PlayerTickEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    protected PlayerTickEvent(Player player) {
        super(player);
    }

    /** Before the player ticks. */
    public static class Pre extends PlayerTickEvent {
        public Pre(Player player) {
            super(player);
        }
    }

    /** After the player has ticked. */
    public static class Post extends PlayerTickEvent {
        public Post(Player player) {
            super(player);
        }
    }
}
