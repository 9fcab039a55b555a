/*
 * Checks that SaturatingMath.add and multiply return the exact result in range and clamp to
 * Long.MAX_VALUE or Long.MIN_VALUE on overflow.
 */
package com.pelnera.levelingsystem.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SaturatingMathTest {

    @Test
    void addAndMultiplyStopAtTheLongBoundsInBothDirections() {
        assertEquals(Long.MAX_VALUE - 1, SaturatingMath.add(Long.MAX_VALUE, -1L));
        assertEquals(Long.MAX_VALUE, SaturatingMath.add(Long.MAX_VALUE - 1, 2L));
        assertEquals(Long.MIN_VALUE, SaturatingMath.add(Long.MIN_VALUE, -1L));
        assertEquals(-12L, SaturatingMath.multiply(-3L, 4L));
        assertEquals(Long.MIN_VALUE, SaturatingMath.multiply(Long.MIN_VALUE, 1L));
        // The true product is below the minimum, so it clamps to the lower bound; the sign of the
        // true result picks the bound.
        assertEquals(Long.MIN_VALUE, SaturatingMath.multiply(Long.MAX_VALUE, -2L));
        // -2^63 * -1 = 2^63 is one past the maximum.
        assertEquals(Long.MAX_VALUE, SaturatingMath.multiply(Long.MIN_VALUE, -1L));
    }
}
