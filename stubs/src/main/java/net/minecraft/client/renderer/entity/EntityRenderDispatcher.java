// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

/** Holds the camera's orientation, which billboards (nametags) turn to face. */
public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    /** The live orientation; the host may set it. */
    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
