/*
 * After each Flashback raw custom payload is constructed, passes its packet bytes to
 * ContraptionSpawnDataFixer so any contraption spawn data inside them is captured. @Pseudo and
 * require = 0 let loading continue when the target class or constructor is absent.
 */
package com.britelio.createflashback.mixin;

import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.moulberry.flashback.packet.FlashbackRawCustomPayload", remap = false)
public abstract class MixinFlashbackRawCustomPayload {
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void createFlashback$captureFromRawCustomPayload(byte[] packetBytes, boolean saveToDisk, CallbackInfo ci) {
        // Any Throwable from the capture is swallowed, so construction of the payload object
        // always completes.
        try {
            if (packetBytes == null) {
                return;
            }
            ContraptionSpawnDataFixer.captureServerSpawnPayloadFromRawBytes(packetBytes);
        } catch (Throwable ignored) {
        }
    }
}
