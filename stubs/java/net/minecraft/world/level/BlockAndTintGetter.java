// Stand-in for Minecraft's BlockAndTintGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter {
    int getBrightness(LightLayer layer, BlockPos pos);
}
