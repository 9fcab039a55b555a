// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** Collects a part's boxes with their texture offset and mirror flag. */
public class CubeListBuilder {
    private final List<Cube> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int xTexOffs, int yTexOffs) {
        this.xTexOffs = xTexOffs;
        this.yTexOffs = yTexOffs;
        return this;
    }

    public CubeListBuilder mirror() {
        this.mirror = true;
        return this;
    }

    public CubeListBuilder addBox(float originX, float originY, float originZ, float width, float height,
            float depth, CubeDeformation deformation) {
        cubes.add(new Cube(originX, originY, originZ, width, height, depth, deformation.grow, xTexOffs, yTexOffs,
                mirror));
        return this;
    }

    record Cube(float originX, float originY, float originZ, float width, float height, float depth, float grow,
            int xTexOffs, int yTexOffs, boolean mirror) {
    }
}
