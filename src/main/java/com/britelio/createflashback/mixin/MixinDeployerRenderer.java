/*
 * During replay, fills in a contraption deployer's missing held item just before Create renders
 * it. The hook runs at the head of renderInContraption and copies the HeldItem tag from the block
 * entity data into the movement context data.
 */
package com.britelio.createflashback.mixin;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;
import com.britelio.createflashback.FlashbackAccess;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.content.kinetics.deployer.DeployerRenderer", remap = false)
public abstract class MixinDeployerRenderer {
    /**
     * While replaying, copies the held item from the block entity data into the movement context data
     * when the context has none, so contraption deployers render their item.
     */
    @Inject(
            method = "renderInContraption",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private static void createFlashback$restoreContraptionDeployer(
            MovementContext context,
            VirtualRenderWorld renderWorld,
            ContraptionMatrices matrices,
            MultiBufferSource bufferSource,
            CallbackInfo ci
    ) {
        // Outside a replay the context is left untouched, and the original render runs as before.
        if (context == null || !FlashbackAccess.isInReplay()) {
            return;
        }

        CompoundTag data = context.data;
        CompoundTag blockEntityData = context.blockEntityData;
        // Both tags must be present: the source of the item and the tag it is written into.
        if (data == null || blockEntityData == null) {
            return;
        }

        // An existing HeldItem in the context data is never replaced. The copy only fills a gap,
        // so a context that already carries an item keeps it.
        if (!data.contains("HeldItem") && blockEntityData.contains("HeldItem")) {
            data.put("HeldItem", blockEntityData.get("HeldItem"));
        }
    }
}
