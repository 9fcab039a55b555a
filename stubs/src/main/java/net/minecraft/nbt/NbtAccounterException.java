// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
