/*
 * Mixin accessor that reads the two float angle fields of a Create entity class. @Pseudo lets the
 * mixin load even if that class is absent, and remap=false keeps the field names as written.
 */
package com.britelio.createflashback.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the current and previous rotation angle of Create's ControlledContraptionEntity.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.ControlledContraptionEntity", remap = false)
public interface ControlledContraptionEntityAccessor {
    @Accessor("angle")
    float createFlashback$getAngle();

    @Accessor("prevAngle")
    float createFlashback$getPrevAngle();
}
