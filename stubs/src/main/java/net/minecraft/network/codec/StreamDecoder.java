// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
