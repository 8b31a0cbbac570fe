/*
 * Gives writeAdditional a non-null controllerPos by using the entity's block position only during
 * the write, then puts back the null afterwards.
 */
package com.britelio.createflashback.mixin;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ControlledContraptionEntity.class, remap = false)
public abstract class MixinControlledContraptionEntity {

    @Shadow
    protected BlockPos controllerPos;

    /**
     * True only between the HEAD and RETURN injections of a write that substituted the position.
     */
    private boolean createFlashback$substitutedControllerPos;

    @Inject(method = "writeAdditional", at = @At("HEAD"), require = 0)
    private void createFlashback$guardNullControllerPos(
            CompoundTag nbt,
            HolderLookup.Provider registries,
            boolean spawnMessage,
            CallbackInfo ci
    ) {
        if (this.controllerPos != null) {
            return;
        }
        // The entity's current block position is written as the controller position.
        this.controllerPos = ((Entity) (Object) this).blockPosition();
        this.createFlashback$substitutedControllerPos = true;
    }

    /**
     * RETURN fires at every return of the method, so each normal exit restores the field.
     */
    @Inject(method = "writeAdditional", at = @At("RETURN"), require = 0)
    private void createFlashback$restoreNullControllerPos(
            CompoundTag nbt,
            HolderLookup.Provider registries,
            boolean spawnMessage,
            CallbackInfo ci
    ) {
        if (!this.createFlashback$substitutedControllerPos) {
            return;
        }
        // Only a position substituted here is cleared; a real controller position is never reset.
        this.controllerPos = null;
        this.createFlashback$substitutedControllerPos = false;
    }
}
