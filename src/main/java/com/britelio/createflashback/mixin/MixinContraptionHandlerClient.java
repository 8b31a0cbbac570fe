/*
 * Makes ray tracing against a null entity, or an entity without a contraption, return null, which
 * callers receive as no hit.
 */
package com.britelio.createflashback.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ContraptionHandlerClient;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns no hit when ray tracing against an entity that is missing or has no contraption.
 */
@Mixin(ContraptionHandlerClient.class)
public abstract class MixinContraptionHandlerClient {
    @Inject(method = "rayTraceContraption",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void createFlashback$guardNullContraption(
            Vec3 localFrom, Vec3 localTo, AbstractContraptionEntity contraption,
            CallbackInfoReturnable<BlockHitResult> cir) {
        if (contraption == null || contraption.getContraption() == null) {
            cir.setReturnValue(null);
            cir.cancel();
        }
    }
}
