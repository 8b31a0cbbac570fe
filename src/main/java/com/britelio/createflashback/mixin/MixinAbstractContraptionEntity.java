/*
 * Keeps contraption entities readable on the client when their spawn data lacks a typed
 * contraption. On the server, setContraption serializes the entity's spawn data and stores the
 * bytes in ContraptionSpawnDataFixer under the entity id. On the client, both readSpawnData and
 * the head of readAdditional copy the captured Contraption compound into an untyped tag. Tags that
 * already carry a typed contraption are recorded with captureClientContraption. If the tag is
 * still untyped after that, readAdditional is skipped. After a read, and when a contraption is
 * replaced or the entity leaves the level, the client renderer is rebuilt or reset.
 */
package com.britelio.createflashback.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.britelio.createflashback.CreateFlashback;
import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;

import io.netty.buffer.Unpooled;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractContraptionEntity.class, priority = 1100, remap = false)
public abstract class MixinAbstractContraptionEntity {
    // NBT key holding the serialized contraption.
    private static final String CONTRAPTION_KEY = "Contraption";

    /**
     * May be null on a skipped read, so every injection here that touches it checks for null
     * first.
     */
    @Shadow
    protected Contraption contraption;

    /**
     * Set to true once onEntityCreated has run in the post-read rebuild.
     */
    @Shadow
    protected boolean initialized;

    /**
     * Restores the captured contraption into the spawn tag before readAdditional parses it.
     */
    @Inject(
            method = "readSpawnData",
            at = @At(value = "INVOKE", target = "readAdditional(Lnet/minecraft/nbt/CompoundTag;Z)V", shift = At.Shift.BEFORE),
            remap = false,
            require = 0
    )
    private void createFlashback$seedContraptionBeforeReadAdditional(
            RegistryFriendlyByteBuf buf,
            CallbackInfo ci,
            @Local(index = 2) CompoundTag tag
    ) {
        // Nothing to fill for a missing or empty tag.
        if (tag == null || tag.isEmpty()) {
            return;
        }

        // Runs before readAdditional, so a tag filled here is already typed when the HEAD
        // injection sees it, and it is then recorded as a client contraption instead of being
        // cancelled.
        createFlashback$injectCapturedContraption(tag);
    }

    /**
     * Rebuilds the client-side contraption renderer after the entity data has been read.
     */
    @Inject(method = "readAdditional", at = @At("RETURN"), require = 0)
    private void createFlashback$reinitializeRendering(
            CompoundTag tag,
            boolean spawnPacket,
            CallbackInfo ci
    ) {
        Entity self = (Entity) (Object) this;
        // Only the client has a renderer to rebuild.
        if (!self.level().isClientSide) return;

        if (contraption == null) {
            return;
        }

        // The entity is linked first, then the client contraption is reset, lazily created again,
        // and its structure and children are invalidated, so rendering follows the blocks just
        // read.
        try {
            contraption.onEntityCreated((AbstractContraptionEntity) (Object) this);
            initialized = true;
            contraption.resetClientContraption();
            contraption.getOrCreateClientContraptionLazy();
            contraption.invalidateClientContraptionStructure();
            contraption.invalidateClientContraptionChildren();
        } catch (Throwable t) {
            // A failure is only logged with the entity id and is not rethrown, so the read itself
            // still completes.
            CreateFlashback.LOGGER.warn("Could not reinitialize contraption renderer for entity {}",
                    self.getId(), t);
        }
    }

    /**
     * Records tags that carry a complete contraption. Otherwise fills in the captured server
     * contraption and skips reading entirely when none is available.
     */
    @Inject(method = "readAdditional", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFlashback$skipMissingContraption(
            CompoundTag tag,
            boolean spawnPacket,
            CallbackInfo ci
    ) {
        if (tag == null || tag.isEmpty()) {
            return;
        }
        // Typed means that Contraption is a compound whose "Type" string is non-empty. A missing
        // string key reads as "".
        if (tag.contains(CONTRAPTION_KEY, net.minecraft.nbt.Tag.TAG_COMPOUND)
                && !tag.getCompound(CONTRAPTION_KEY).getString("Type").isEmpty()) {
            // The tag already carries a full contraption, so it is recorded and the normal read
            // goes ahead.
            ContraptionSpawnDataFixer.captureClientContraption((Entity) (Object) this, tag);
            return;
        }
        createFlashback$injectCapturedContraption(tag);
        // Still no typed contraption after injection: skip the original read.
        if (tag.getCompound(CONTRAPTION_KEY).getString("Type").isEmpty()) {
            // For example, {Contraption:{}} with no captured payload still has an empty Type, so
            // the original read never runs.
            ci.cancel();
        }
    }

    /**
     * Stops passenger removal from accessing a missing contraption.
     */
    @Inject(method = "removePassenger",
            at = @At(value = "FIELD", target = "Lcom/simibubi/create/content/contraptions/AbstractContraptionEntity;contraption:Lcom/simibubi/create/content/contraptions/Contraption;",
                    opcode = Opcodes.GETFIELD, ordinal = 0),
            cancellable = true, require = 0)
    private void createFlashback$safeRemovePassenger(Entity passenger, CallbackInfo ci) {
        // Injected before the first read of the contraption field, so a null contraption ends
        // removePassenger there.
        if (contraption == null) {
            ci.cancel();
        }
    }

    /**
     * Drops the client contraption renderer when the entity leaves the level.
     */
    @Inject(method = "onRemovedFromLevel", at = @At("TAIL"), remap = false, require = 0)
    private void createFlashback$clearClientContraptionOnRemove(CallbackInfo ci) {
        // The renderer exists only on the client.
        if (!((Entity) (Object) this).level().isClientSide()) {
            return;
        }
        if (contraption != null) {
            contraption.resetClientContraption();
        }
    }

    /**
     * Drops the renderer of the previous contraption before a new one is set.
     */
    @Inject(method = "setContraption", at = @At("HEAD"), remap = false, require = 0)
    private void createFlashback$clearOldClientContraption(Contraption contraption, CallbackInfo ci) {
        if (!((Entity) (Object) this).level().isClientSide()) {
            return;
        }
        // this.contraption is still the old value here, because the parameter is the incoming
        // contraption.
        if (this.contraption != null) {
            this.contraption.resetClientContraption();
        }
    }

    /**
     * On the server, stores the entity's spawn payload in {@link ContraptionSpawnDataFixer}
     * whenever a contraption is set.
     */
    @Inject(method = "setContraption", at = @At("TAIL"), remap = false, require = 0)
    private void createFlashback$captureOnSetContraption(Contraption contraption, CallbackInfo ci) {
        // A null contraption produces no payload worth storing.
        if (contraption == null) return;
        Entity self = (Entity) (Object) this;
        if (self.level() == null || self.level().isClientSide()) return;

        if (self instanceof IEntityWithComplexSpawn complexSpawn) {
            // The buffer carries registry access for registry-bound spawn data. It is always
            // released in finally, whether or not writing fails.
            var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), self.level().registryAccess());
            try {
                complexSpawn.writeSpawnData(buf);
                int size = buf.readableBytes();
                // An empty write stores nothing, so no earlier capture is replaced by an empty
                // payload.
                if (size > 0) {
                    byte[] payload = new byte[size];
                    buf.readBytes(payload);
                    // The bytes are keyed by entity id, which injectCapturedContraption later uses
                    // for the lookup.
                    ContraptionSpawnDataFixer.captureServerSpawnPayload(self.getId(), payload);
                }
            } catch (Throwable t) {
                // Kept at debug level, because a failed capture only means there is nothing to
                // restore later.
                CreateFlashback.LOGGER.debug("Could not capture on setContraption for {} id={}",
                        self.getClass().getName(), self.getId(), t);
            } finally {
                buf.release();
            }
        }
    }

    /**
     * Copies the captured server contraption into the tag when its Contraption key is
     * missing or has an empty "Type".
     */
    private void createFlashback$injectCapturedContraption(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return;
        // Tags that already carry a typed contraption are left untouched.
        if (tag.contains(CONTRAPTION_KEY, net.minecraft.nbt.Tag.TAG_COMPOUND)
                && !tag.getCompound(CONTRAPTION_KEY).getString("Type").isEmpty()) {
            return;
        }
        Entity self = (Entity) (Object) this;
        int entityId = self.getId();
        byte[] bytes = ContraptionSpawnDataFixer.getCapturedSpawn(entityId);
        // The result is null-checked below, so a missing capture leaves the tag as it was.
        CompoundTag capturedTag = ContraptionSpawnDataFixer.bytesToTag(bytes);
        if (capturedTag != null && capturedTag.contains(CONTRAPTION_KEY, net.minecraft.nbt.Tag.TAG_COMPOUND)
                && !capturedTag.getCompound(CONTRAPTION_KEY).getString("Type").isEmpty()) {
            // Only the Contraption compound is copied. All other keys of the tag stay as they were
            // read.
            tag.put(CONTRAPTION_KEY, capturedTag.getCompound(CONTRAPTION_KEY));
        }
    }
}
