// Stand-in for Minecraft's BlockHitResult.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    /**
     * Drops the inside flag, unlike Minecraft's BlockHitResult, which keeps it for isInside().
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(location, direction, blockPos, inside, false);
    }

    private BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside, boolean miss) {
        this.location = location;
        this.direction = direction;
        this.blockPos = blockPos;
        this.miss = miss;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(location, direction, pos, false, true);
    }

    public Vec3 getLocation() { return location; }
    public BlockPos getBlockPos() { return blockPos; }
}
