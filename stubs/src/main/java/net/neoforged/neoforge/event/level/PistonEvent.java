// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

/** A piston at pos facing direction moves; the structure helper resolves the blocks it moves, or is null. */
public abstract class PistonEvent extends net.neoforged.neoforge.event.level.BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;
    private final PistonStructureResolver structureHelper;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType,
            PistonStructureResolver structureHelper) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.moveType = moveType;
        this.structureHelper = structureHelper;
    }

    public Direction getDirection() {
        return direction;
    }

    public PistonMoveType getPistonMoveType() {
        return moveType;
    }

    public PistonStructureResolver getStructureHelper() {
        return structureHelper;
    }

    public enum PistonMoveType {
        EXTEND(true),
        RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }

    /** Before the piston moves; cancelling stops it. */
    public static class Pre extends PistonEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType,
                PistonStructureResolver structureHelper) {
            super(level, pos, direction, moveType, structureHelper);
        }
    }

    /** After the piston has moved. */
    public static class Post extends PistonEvent {
        public Post(Level level, BlockPos pos, Direction direction, PistonMoveType moveType,
                PistonStructureResolver structureHelper) {
            super(level, pos, direction, moveType, structureHelper);
        }
    }
}
