/*
 * During a replay, marks every block of a contraption as visible for texture animation before it
 * renders. It then sets the contraption's virtual render world to the packed light of the entity's
 * block position in the real level. Each missing step, whether contraption, client contraption or
 * render world, ends the method early, and the original render always runs.
 */
package com.britelio.createflashback.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.render.ClientContraption;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;
import com.britelio.createflashback.FlashbackAccess;
import com.britelio.createflashback.client.ReplayTextureAnimator;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * During replay, lights the contraption's virtual render world with the light level at the
 * entity's position before it is rendered.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer", remap = false)
public abstract class MixinContraptionEntityRenderer {

    @Inject(method = "render", at = @At("HEAD"), remap = false, require = 0)
    private void createFlashback$applyExternalLight(
            AbstractContraptionEntity entity, float yaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        if (!FlashbackAccess.isInReplay()) return;

        Contraption contraption = entity.getContraption();
        if (contraption == null) return;
        // Keeps the animated textures of the contraption's blocks ticking while the replay renders it.
        for (StructureTemplate.StructureBlockInfo info : contraption.getBlocks().values()) {
            ReplayTextureAnimator.markBlockVisible(info.state());
        }
        // Creates the client contraption lazily if needed; the result is still null-checked.
        ClientContraption client = contraption.getOrCreateClientContraptionLazy();
        if (client == null) return;
        VirtualRenderWorld renderLevel = client.getRenderLevel();
        if (renderLevel == null) return;

        BlockPos pos = entity.blockPosition();
        // The packed block and sky light at the entity's current block position. The render world
        // is lit with it rather than with its own light.
        int light = LevelRenderer.getLightColor(entity.level(), pos);
        renderLevel.setExternalLight(light);
    }
}
