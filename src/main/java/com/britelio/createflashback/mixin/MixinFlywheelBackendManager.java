/*
 * Cancels BackendManager.isBackendOn at its head with false whenever FlashbackAccess reports a
 * replay. Outside a replay the original method runs and its own answer is returned.
 */
package com.britelio.createflashback.mixin;

import com.britelio.createflashback.FlashbackAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports the Flywheel backend as off while a replay is running.
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.api.backend.BackendManager", remap = false)
public abstract class MixinFlywheelBackendManager {
    /**
     * cancellable = true is what lets setReturnValue skip the original body. require = 0 keeps
     * loading going if the method is absent.
     */
    @Inject(method = "isBackendOn", at = @At("HEAD"), require = 0, cancellable = true)
    private static void createFlashback$disableBackend(CallbackInfoReturnable<Boolean> cir) {
        if (FlashbackAccess.isInReplay()) {
            cir.setReturnValue(false);
        }
    }
}
