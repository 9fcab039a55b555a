// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Textures by location, created on first request. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, SimpleTexture::new);
    }
}
