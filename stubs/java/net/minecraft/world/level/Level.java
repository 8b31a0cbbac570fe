// Stand-in for Minecraft's Level: holds entities, blocks, block entities and light.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor, BlockAndTintGetter {
    private static final int CLIP_STEPS = 256;

    public final boolean isClientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<LightLayer, Map<BlockPos, Integer>> light = new HashMap<>();
    private final TickRateManager tickRateManager = new TickRateManager();

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public MinecraftServer getServer() { return null; }
    public TickRateManager tickRateManager() { return tickRateManager; }

    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    /** The entities in this level, live: removing one takes it out of the level. */
    public List<Entity> entities() { return entities; }

    /**
     * An unset position gives null here, where Minecraft returns an air state.
     */
    public BlockState getBlockState(BlockPos pos) { return blocks.get(pos); }

    /**
     * Ignores flags and always returns true; Minecraft returns false when nothing changed and
     * updates neighbours.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        blockEntity.setLevel(this);
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return light.getOrDefault(layer, Map.of()).getOrDefault(pos, 0);
    }

    /** What the light engine settles on for a position. */
    public void setBrightness(LightLayer layer, BlockPos pos, int value) {
        light.computeIfAbsent(layer, l -> new HashMap<>()).put(pos, value);
    }

    /** The first point of the segment inside a block, or a miss at its end; every block is a full cube. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 step = context.getTo().subtract(from).scale(1.0 / CLIP_STEPS);
        for (int i = 0; i <= CLIP_STEPS; i++) {
            Vec3 point = from.add(step.scale(i));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            // Always reports UP, where Minecraft gives the face entered; the point may lie up to a
            // 256th of the segment past the surface.
            if (blocks.containsKey(pos)) return new BlockHitResult(point, Direction.UP, pos, i == 0);
        }
        Vec3 to = context.getTo();
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }
}
