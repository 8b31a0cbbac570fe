// Stand-in for Catnip's AnimationTickHolder: Create's animation clock, counting game ticks.
package net.createmod.catnip.animation;

import net.minecraft.world.level.LevelAccessor;

public class AnimationTickHolder {
    private static int ticks;

    public static void tick() {
        ticks++;
    }

    public static int getTicks() { return getTicks(false); }
    public static int getTicks(boolean includePaused) { return ticks; }
    public static int getTicks(LevelAccessor level) { return getTicks(); }
    /**
     * Whole ticks only; Catnip adds the frame's partial tick.
     */
    public static float getRenderTime() { return getTicks(); }
    public static float getRenderTime(LevelAccessor level) { return getRenderTime(); }
}
