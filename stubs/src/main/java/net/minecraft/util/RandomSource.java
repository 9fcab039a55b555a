// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    static RandomSource create() {
        return new JavaRandom(new Random());
    }

    double nextDouble();

    /** The plain implementation, on java.util.Random. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) {
            this.random = random;
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }
    }
}
