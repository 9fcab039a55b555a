// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.level.dimension;

/** What a dimension is like: whether it has a sky that lights it. */
public record DimensionType(boolean hasSkyLight) {
}
