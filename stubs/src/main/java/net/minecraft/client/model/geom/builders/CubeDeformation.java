// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.model.geom.builders;

/** How far a cube is grown on every side. */
public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}
