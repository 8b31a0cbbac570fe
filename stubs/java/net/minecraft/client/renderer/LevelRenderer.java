// Stand-in for Minecraft's LevelRenderer.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    /** Sky light in bits 20-23, block light in bits 4-7, the packing the renderer uses. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // Unlike Minecraft, the block's own light emission is not counted.
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }
}
