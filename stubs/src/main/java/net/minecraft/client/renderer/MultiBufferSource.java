// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out the vertex consumer for each render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
