// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.item;

/** A tool or weapon of some material tier. */
public class TieredItem extends Item {
    public TieredItem(Properties properties) {
        super(properties);
    }
}
