/*
 * On a replay server, a carriage entity with a null trainId gets a fixed placeholder UUID only for
 * the length of writeAdditional. The per-instance flag pairs the HEAD and TAIL injections, so only
 * a value set here is cleared again.
 */
package com.britelio.createflashback.mixin;

import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.britelio.createflashback.CreateFlashback;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CarriageContraptionEntity.class)
public abstract class MixinCarriageContraptionEntity {

    @Unique
    private static final UUID CREATE_FLASHBACK$PLACEHOLDER_TRAIN_ID = new UUID(219809966040506L, 50401L);

    @Unique
    private boolean createFlashback$substitutedTrainId;

    @Inject(method = "writeAdditional", at = @At("HEAD"), require = 0)
    private void createFlashback$fillTrainId(
            CompoundTag nbt,
            HolderLookup.Provider registries,
            boolean spawnMessage,
            CallbackInfo ci
    ) {
        CarriageContraptionEntity self = (CarriageContraptionEntity) (Object) this;
        // An existing trainId is never touched, and nothing happens outside a replay server.
        if (self.trainId != null || !CreateFlashback.isReplayServer(self.level().getServer())) {
            return;
        }
        self.trainId = CREATE_FLASHBACK$PLACEHOLDER_TRAIN_ID;
        this.createFlashback$substitutedTrainId = true;
    }

    @Inject(method = "writeAdditional", at = @At("TAIL"), require = 0)
    private void createFlashback$restoreTrainId(
            CompoundTag nbt,
            HolderLookup.Provider registries,
            boolean spawnMessage,
            CallbackInfo ci
    ) {
        if (!this.createFlashback$substitutedTrainId) {
            return;
        }
        // The flag is cleared before the field, so the next write starts from a clean state.
        this.createFlashback$substitutedTrainId = false;
        ((CarriageContraptionEntity) (Object) this).trainId = null;
    }
}
