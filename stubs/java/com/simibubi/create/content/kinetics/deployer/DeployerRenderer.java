// Stand-in for Create's DeployerRenderer.
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import net.minecraft.client.renderer.MultiBufferSource;

public class DeployerRenderer {
    /** Drawing is the renderer's work, which the stand-in does not do. */
    public static void renderInContraption(MovementContext context, VirtualRenderWorld renderWorld,
                                           ContraptionMatrices matrices, MultiBufferSource buffer) {
    }
}
