// Stand-in for Create's MovementContext: one actor block of a moving contraption.
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;

public class MovementContext {
    public Level world;
    public Vec3 motion = Vec3.ZERO;
    public BlockState state;
    public BlockPos localPos;
    public boolean disabled;
    public Contraption contraption;
    public Object temporaryData;
    public CompoundTag blockEntityData;
    public CompoundTag data = new CompoundTag();

    public MovementContext(Level world, StructureBlockInfo info, Contraption contraption) {
        this.world = world;
        this.state = info.state();
        this.localPos = info.pos();
        this.blockEntityData = info.nbt();
        this.contraption = contraption;
    }

    /** Motion length to animation speed: {@code (int) (length * 1000 + 100 * signum(length)) / 100 * 100}, negated. */
    public float getAnimationSpeed() {
        if (disabled) return 0;
        double length = -motion.length();
        // Unlike Create, which returns a fixed 700 on the client while the contraption is stalled,
        // this stub has no stall case.
        if (Math.abs(length) < 1 / 512f) return 0;
        return (int) (length * 1000 + 100 * Math.signum(length)) / 100 * 100;
    }
}
