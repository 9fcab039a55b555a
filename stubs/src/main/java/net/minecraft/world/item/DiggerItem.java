// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.item;

/** A mining tool (pickaxe, shovel, hoe, axe). */
public class DiggerItem extends TieredItem {
    public DiggerItem(Properties properties) {
        super(properties);
    }
}
