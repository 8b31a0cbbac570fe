// Stand-in for Create's ContraptionHandlerClient.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ContraptionHandlerClient {
    /** A hit on the contraption block at the end of the local ray, or null. */
    public static BlockHitResult rayTraceContraption(Vec3 localFrom, Vec3 localTo, AbstractContraptionEntity contraptionEntity) {
        Contraption contraption = contraptionEntity.getContraption();
        BlockPos pos = BlockPos.containing(localTo.x, localTo.y, localTo.z);
        return contraption.getBlocks().containsKey(pos) ? new BlockHitResult(localTo, Direction.UP, pos, false) : null;
    }
}
