// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** A FriendlyByteBuf that play-phase payload codecs work on. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
