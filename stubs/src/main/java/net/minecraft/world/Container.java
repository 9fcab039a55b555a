// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Something holding items by slot index (a player's inventory, a chest). */
public interface Container {
    ItemStack getItem(int slot);
}
