/*
 * Two parts run only during a replay. At the head of tick, a moving deployer without one gets a
 * DeployerFakePlayer in the replay level. After tryGrabbingItem and tryDisposeOfExcess, that
 * player's main-hand item is copied into the context's data tag as HeldItem, or the key is removed
 * when the hand is empty. The fake player lives in context.temporaryData, so it is shared by both
 * parts and kept across ticks.
 */
package com.britelio.createflashback.mixin;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer;
import com.simibubi.create.content.kinetics.deployer.DeployerMovementBehaviour;
import com.britelio.createflashback.FlashbackAccess;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In replay, gives moving deployers a {@link DeployerFakePlayer} in the replay level and
 * mirrors its main-hand item into the movement context's {@code HeldItem} tag.
 */
@Mixin(value = DeployerMovementBehaviour.class, remap = false)
public abstract class MixinDeployerMovementBehaviour {
    /**
     * Installs a fake player owned by the deployer's owner (or the fallback id) when none is present.
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0, remap = false)
    private void createFlashback$installFakePlayer(MovementContext context, CallbackInfo ci) {
        if (context == null) return;
        if (!FlashbackAccess.isInReplay()) return;
        // An existing fake player is reused, so it and its inventory survive from one tick to the
        // next.
        if (context.temporaryData instanceof DeployerFakePlayer) return;

        ServerLevel level = FlashbackAccess.getReplayLevel();
        // Without a replay level, no player is created, and the refresh step below then returns
        // early.
        if (level == null) return;
        UUID owner = DeployerFakePlayer.fallbackID;
        CompoundTag tag = context.blockEntityData;
        // The Owner UUID from the block entity data replaces the fallback id only when present.
        if (tag != null && tag.contains("Owner")) owner = tag.getUUID("Owner");
        context.temporaryData = new DeployerFakePlayer(level, owner);
    }

    /**
     * Both item-changing methods end with the same refresh, so the tag follows the hand after
     * either one.
     */
    @Inject(method = "tryGrabbingItem", at = @At("RETURN"), require = 0, remap = false)
    private void createFlashback$afterTryGrabbingItem(MovementContext context, CallbackInfo ci) {
        createFlashback$refreshDeployerState(context);
    }
    @Inject(method = "tryDisposeOfExcess", at = @At("RETURN"), require = 0, remap = false)
    private void createFlashback$afterTryDisposeOfExcess(MovementContext context, CallbackInfo ci) {
        createFlashback$refreshDeployerState(context);
    }

    private void createFlashback$refreshDeployerState(MovementContext context) {
        if (context == null) return;
        if (!FlashbackAccess.isInReplay()) return;
        CompoundTag tag = context.data;
        if (tag == null) return;
        // Does nothing unless the head-of-tick injection has installed a fake player.
        if (!(context.temporaryData instanceof DeployerFakePlayer player)) return;

        ItemStack mainHand = player.getMainHandItem();
        // Removing the key keeps a stale item out of the tag after the hand empties.
        if (mainHand.isEmpty()) tag.remove("HeldItem");
        else tag.put("HeldItem", mainHand.saveOptional(player.registryAccess()));
    }
}
