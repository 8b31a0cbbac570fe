// Stand-in for Minecraft's BlockRenderDispatcher.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** The baked model of each block state. */
    public final Map<BlockState, BakedModel> models = new HashMap<>();

    /**
     * Unknown states give null here, unlike Minecraft, which gives the missing model.
     */
    public BakedModel getBlockModel(BlockState state) { return models.get(state); }
}
