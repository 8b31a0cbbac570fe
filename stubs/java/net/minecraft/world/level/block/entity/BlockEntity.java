// Stand-in for Minecraft's BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class BlockEntity {
    private Level level;
    private final BlockPos worldPosition;

    protected BlockEntity(BlockPos pos) {
        this.worldPosition = pos;
    }

    public BlockPos getBlockPos() { return worldPosition; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
}
