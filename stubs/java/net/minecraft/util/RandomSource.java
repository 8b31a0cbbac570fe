// Stand-in for Minecraft's RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    void setSeed(long seed);

    static RandomSource create() {
        Random random = new Random();
        return random::setSeed;
    }
}
