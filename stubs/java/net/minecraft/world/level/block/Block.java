// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String descriptionId;
    private final BlockState defaultState = new BlockState(this);

    public Block(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() { return descriptionId; }
    public BlockState defaultBlockState() { return defaultState; }
}
