package com.pelnera.levelingsystem.core;

/** Bounded arithmetic: clamps, and long sums and products that saturate instead of wrapping. */
public final class SaturatingMath {

    private SaturatingMath() {}

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Sum that stops at Long.MAX_VALUE or Long.MIN_VALUE. */
    public static long add(long a, long b) {
        long sum = a + b;
        // Overflow only happens when both operands share a sign that the result lacks.
        if (((a ^ sum) & (b ^ sum)) < 0) {
            return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        return sum;
    }

    /** Product that stops at Long.MAX_VALUE or Long.MIN_VALUE. */
    public static long multiply(long a, long b) {
        long high = Math.multiplyHigh(a, b);
        long low = a * b;
        if ((high == 0 && low >= 0) || (high == -1 && low < 0)) {
            return low;
        }
        return (a < 0) == (b < 0) ? Long.MAX_VALUE : Long.MIN_VALUE;
    }
}
