/*
 * Injects at the head of DeployerVisual.beginFrame with a handler whose body is empty, so each
 * frame proceeds exactly as Create's method runs it.
 */
package com.britelio.createflashback.mixin;

import com.simibubi.create.content.kinetics.deployer.DeployerVisual;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DeployerVisual.class, remap = false)
public abstract class MixinDeployerVisual {
    @Inject(method = "beginFrame", at = @At("HEAD"), remap = false)
    private void createFlashback$onBeginFrame(CallbackInfo ci) {
    }
}
