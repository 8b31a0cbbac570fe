// Stand-in for Create's DeployerBlockEntity.
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class DeployerBlockEntity extends KineticBlockEntity {
    private final Direction facing;
    protected ItemStack heldItem = ItemStack.EMPTY;
    private ListTag deferredInventoryList;
    protected float reach;
    /** Counts down server-side towards the next deploy. */
    protected int timer = 1000;

    public DeployerBlockEntity(BlockPos pos, Direction facing) {
        super(pos);
        this.facing = facing;
    }

    protected Vec3 getMovementVector() {
        return new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
    }

    @Override
    public void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(compound, registries, clientPacket);
        deferredInventoryList = compound.getList("Inventory", Tag.TAG_COMPOUND);
    }

    @Override
    public void tick() {
        super.tick();
        if (getLevel().isClientSide()) return;
        // Create's deployer lowers the timer by a speed-based step and deploys at zero; here it
        // only drops by one.
        timer--;
    }
}
