// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player releases a drawn bow; cancelling fires no arrow. */
public class ArrowLooseEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final ItemStack bow;

    public ArrowLooseEvent(Player player, ItemStack bow) {
        super(player);
        this.bow = bow;
    }

    public ItemStack getBow() {
        return bow;
    }
}
