// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis giving quaternions for an angle. */
@FunctionalInterface
public interface Axis {
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
