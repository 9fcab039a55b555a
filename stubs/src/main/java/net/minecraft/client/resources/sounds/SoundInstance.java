// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound to play: which one, how loud and at what pitch. */
public interface SoundInstance {
    ResourceLocation getLocation();
}
