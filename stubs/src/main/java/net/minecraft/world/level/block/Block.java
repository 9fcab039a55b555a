// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block, with its hardness (destroy time; negative for unbreakable) and its one state. */
public class Block {
    private final float destroyTime;
    private final BlockState defaultState;

    public Block(float destroyTime) {
        this.destroyTime = destroyTime;
        this.defaultState = new BlockState(this);
    }

    public float defaultDestroyTime() {
        return destroyTime;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
