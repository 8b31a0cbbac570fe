// Stand-in for Create's KineticBlockEntity: a block turning at a speed its kinetic network gives it.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public class KineticBlockEntity extends BlockEntity {
    public float speed;
    public boolean overStressed;
    /** Set while the block waits for its network to hand it a speed. */
    public boolean updateSpeed;

    /**
     * Unlike Create, no block entity type or block state is passed.
     */
    public KineticBlockEntity(BlockPos pos) {
        super(pos);
    }

    public float getTheoreticalSpeed() { return speed; }

    public float getSpeed() {
        return overStressed ? 0 : getTheoreticalSpeed();
    }

    protected void attachKinetics() {
        updateSpeed = true;
    }

    public void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        speed = compound.getFloat("Speed");
        overStressed = compound.getBoolean("Overstressed");
    }

    /** Speed propagation is the kinetic network's work, which the stand-in does not do. */
    public void tick() {
    }
}
