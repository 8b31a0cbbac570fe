// Stand-in for Create's ContraptionEntityRenderer.
package com.simibubi.create.content.contraptions.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.client.renderer.MultiBufferSource;

public class ContraptionEntityRenderer {
    /** Drawing is the renderer's work, which the stand-in does not do. */
    public void render(AbstractContraptionEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffers, int overlay) {
    }
}
