// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Works out which blocks a piston moves: extending, the line of blocks in front of it (at most 12,
 * stopped by obsidian or unbreakable blocks); retracting, the one block a sticky piston pulls back.
 */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pistonDirection;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.pistonDirection = pistonDirection;
        this.extending = extending;
    }

    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        if (!extending) {
            BlockPos pulled = pistonPos.relative(pistonDirection, 2);
            BlockState state = level.getBlockState(pulled);
            if (!state.isAir() && movable(state)) {
                toPush.add(pulled);
            }
            return true;
        }
        BlockPos pos = pistonPos.relative(pistonDirection);
        for (BlockState state = level.getBlockState(pos); !state.isAir(); state = level.getBlockState(pos)) {
            if (!movable(state) || toPush.size() >= MAX_PUSH_DEPTH) {
                toPush.clear();
                return false;
            }
            toPush.add(pos);
            pos = pos.relative(pistonDirection);
        }
        return true;
    }

    private static boolean movable(BlockState state) {
        return !state.is(Blocks.OBSIDIAN) && state.getBlock().defaultDestroyTime() >= 0.0F;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }

}
