// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public abstract class PlayerXpEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    protected PlayerXpEvent(Player player) {
        super(player);
    }

    /** The player's vanilla experience is about to change by amount; cancelling stops it. */
    public static class XpChange extends PlayerXpEvent implements net.neoforged.bus.api.ICancellableEvent {
        private int amount;

        public XpChange(Player player, int amount) {
            super(player);
            this.amount = amount;
        }

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }
    }
}
