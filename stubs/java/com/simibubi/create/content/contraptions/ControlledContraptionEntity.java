// Stand-in for Create's ControlledContraptionEntity: a contraption turned by a controller block.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    protected BlockPos controllerPos;
    protected Direction.Axis rotationAxis;
    protected float angle;
    protected float prevAngle;

    public ControlledContraptionEntity(Level level) {
        super(level);
    }

    public Direction.Axis getRotationAxis() { return rotationAxis; }

    @Override
    protected void writeAdditional(CompoundTag compound, HolderLookup.Provider registries, boolean spawnPacket) {
        super.writeAdditional(compound, registries, spawnPacket);
        CompoundTag controller = new CompoundTag();
        controller.putInt("X", controllerPos.getX());
        controller.putInt("Y", controllerPos.getY());
        controller.putInt("Z", controllerPos.getZ());
        compound.put("Controller", controller);
        compound.putFloat("Angle", angle);
    }
}
