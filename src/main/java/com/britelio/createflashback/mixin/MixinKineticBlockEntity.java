package com.britelio.createflashback.mixin;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.britelio.createflashback.FlashbackAccess;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps kinetic block entities turning during replay: the speed is read from the matching block entity
 * on the replay server, the saved speed is restored when reading NBT, and server-side block entities
 * with zero speed re-attach their kinetics every tick.
 */
@Mixin(value = KineticBlockEntity.class, remap = false)
public abstract class MixinKineticBlockEntity {

    @Shadow
    public abstract float getTheoreticalSpeed();

    @Shadow
    protected abstract void attachKinetics();

    @Shadow
    public boolean updateSpeed;

    @Shadow
    public float speed;

    @Shadow
    public boolean overStressed;

    /**
     * Reads the level by reflection; returns null if the field cannot be read.
     */
    private Level createFlashback$level() {
        try {
            Field field = BlockEntity.class.getDeclaredField("level");
            field.setAccessible(true);
            return (Level) field.get(this);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * In replay, returns the raw speed of the block entity at the same position on the replay server,
     * or this block entity's own speed if there is none. Otherwise returns the theoretical speed unless
     * overstressed or the tick rate is frozen.
     *
     * @reason replay : read the live replay BE's speed
     */
    @Overwrite(remap = false)
    public float getSpeed() {
        // In replay the server block entity is the source of truth, and overstress and frozen tick
        // rate are ignored.
        if (FlashbackAccess.isInReplay()) {
            ServerLevel replayLevel = FlashbackAccess.getReplayLevel();
            if (replayLevel != null) {
                BlockEntity serverBe = replayLevel.getBlockEntity(this.createFlashback$pos());
                if (serverBe instanceof KineticBlockEntity serverKbe) {
                    return createFlashback$rawSpeed(serverKbe);
                }
            }
            // Falls back to the field restored from NBT by createFlashback$restoreSpeed.
            return this.speed;
        }
        Level lvl = this.createFlashback$level();
        // A null level skips the frozen check, so only overstress can zero the speed.
        if (this.overStressed || (lvl != null && lvl.tickRateManager().isFrozen())) {
            return 0;
        }
        return this.getTheoreticalSpeed();
    }

    /**
     * Reads the other entity's field directly, so getSpeed is not re-entered on it; 0 if
     * reflection fails.
     */
    private static float createFlashback$rawSpeed(KineticBlockEntity kbe) {
        try {
            Field f = KineticBlockEntity.class.getDeclaredField("speed");
            f.setAccessible(true);
            return (float) f.get(kbe);
        } catch (Throwable ignored) {
            return 0F;
        }
    }

    /**
     * Restores the saved speed from the tag while replaying.
     */
    @Inject(
            method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("RETURN"),
            remap = false
    )
    private void createFlashback$restoreSpeed(CompoundTag tag, HolderLookup.Provider registries,
                                              boolean clientPacket, CallbackInfo ci) {
        // Only runs when the tag has a Speed entry; otherwise the speed read by Create is kept.
        if (FlashbackAccess.isInReplay() && tag.contains("Speed")) {
            this.speed = tag.getFloat("Speed");
        }
    }

    /**
     * Falls back to BlockPos.ZERO when the field cannot be read, which points the server lookup at
     * the origin.
     */
    private BlockPos createFlashback$pos() {
        try {
            Field f = BlockEntity.class.getDeclaredField("worldPosition");
            f.setAccessible(true);
            return (BlockPos) f.get(this);
        } catch (Throwable ignored) {
            return BlockPos.ZERO;
        }
    }

    /**
     * While replaying, re-attaches kinetics on the server side whenever the speed is still zero.
     */
    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void createFlashback$repropagate(CallbackInfo ci) {
        if (!FlashbackAccess.isInReplay()) {
            return; // not in replay, skip
        }
        Level lvl = this.createFlashback$level();
        // Only server-side block entities re-attach, so client entities are left alone.
        if (lvl == null || lvl.isClientSide) {
            return;
        }
        // Runs every tick while speed stays zero, so attachKinetics is retried until a speed
        // arrives.
        if (this.speed == 0) {
            this.attachKinetics();
        }
    }
}
