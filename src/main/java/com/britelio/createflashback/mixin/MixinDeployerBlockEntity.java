/*
 * During a replay, after a deployer block entity reads its tag, recomputes its reach with a ray
 * trace and sets its held item. The held item comes from HeldItem, or from the deferred inventory
 * list when that entry is missing. Every Level.isClientSide check inside tick is redirected to
 * false during a replay, so tick takes its server branch. The position and level come from
 * BlockEntity fields read by reflection.
 */
package com.britelio.createflashback.mixin;

import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.britelio.createflashback.FlashbackAccess;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DeployerBlockEntity.class)
public abstract class MixinDeployerBlockEntity {

    @Shadow
    protected ItemStack heldItem;

    @Shadow
    private ListTag deferredInventoryList;

    /**
     * Used as the cap on the traced distance and as the whole reach when tracing fails.
     */
    private static final float DEFAULT_REACH = 0.75f;

    @Shadow
    protected float reach;

    @Shadow
    protected abstract Vec3 getMovementVector();

    /**
     * In replay, recomputes the deployer reach from a ray trace in front of it and restores
     * the held item from the read tag.
     */
    @Inject(
            method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("RETURN")
    )
    private void createFlashback$syncHeldItem(
            CompoundTag tag,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci
    ) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }
        // Reach is 0.5 plus the distance to the first block hit, capped at DEFAULT_REACH.
        try {
            Vec3 mv = getMovementVector();
            // Traces from 1.5 to 2.5 blocks ahead of the block centre along the movement vector.
            Vec3 start = Vec3.atCenterOf(createFlashback$pos()).add(mv.scale(1.5f));
            Vec3 end = Vec3.atCenterOf(createFlashback$pos()).add(mv.scale(2.5f));
            ClipContext ctx = new ClipContext(start, end,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE, (Entity) null);
            BlockHitResult hit = createFlashback$level().clip(ctx);
            // The distance, not the reach, is capped. A hit 0.3 past start gives 0.8, and a miss
            // returns the end point 1.0 away, giving 0.5 + 0.75 = 1.25.
            this.reach = (float) (0.5f + Math.min(hit.getLocation().subtract(start).length(), DEFAULT_REACH));
        } catch (Throwable t) {
            // Any failure falls back to the default, including a null level, which makes clip
            // throw.
            this.reach = DEFAULT_REACH;
        }

        if (tag.contains("HeldItem")) {
            // An explicit HeldItem entry takes precedence over the deferred inventory.
            this.heldItem = ItemStack.parseOptional(registries, tag.getCompound("HeldItem"));
            return;
        }
        // Without a HeldItem entry, derive the held item from the deferred inventory.
        this.heldItem = createFlashback$readMainHand(registries);
    }

    /**
     * Makes tick() take its server-side branch while a replay is active.
     */
    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;isClientSide()Z")
    )
    private boolean createFlashback$isClientSideRedirect(Level level) {
        // Applies to every isClientSide call inside tick, not only the first one.
        if (FlashbackAccess.isInReplay()) {
            return false;
        }
        return level.isClientSide();
    }

    /**
     * Returns EMPTY when the list is null, empty or holds only empty stacks.
     */
    private ItemStack createFlashback$readMainHand(HolderLookup.Provider provider) {
        if (deferredInventoryList == null || deferredInventoryList.isEmpty()) return ItemStack.EMPTY;
        // Prefer the stack in slot 0, otherwise the first non-empty stack.
        ItemStack fallback = ItemStack.EMPTY;
        for (int i = 0; i < deferredInventoryList.size(); i++) {
            CompoundTag s = deferredInventoryList.getCompound(i);
            if (s.isEmpty()) continue;
            ItemStack stack = ItemStack.parseOptional(provider, s);
            if (stack.isEmpty()) continue;
            // For example, if slots 2 and 0 are both filled, slot 2 becomes the fallback but slot
            // 0 is returned as soon as it is reached.
            if (s.contains("Slot") && s.getByte("Slot") == 0)
                return stack;
            if (fallback.isEmpty()) fallback = stack;
        }
        return fallback;
    }

    private BlockPos createFlashback$pos() {
        try {
            // Reads the field by its name through reflection. If the lookup fails, BlockPos.ZERO
            // is used, and the trace then runs from the world origin.
            Field f = BlockEntity.class.getDeclaredField("worldPosition");
            f.setAccessible(true);
            return (BlockPos) f.get(this);
        } catch (Throwable t) {
            return BlockPos.ZERO;
        }
    }

    private Level createFlashback$level() {
        try {
            // Null on failure, which reaches clip in the caller and is caught there.
            Field f = BlockEntity.class.getDeclaredField("level");
            f.setAccessible(true);
            return (Level) f.get(this);
        } catch (Throwable t) {
            return null;
        }
    }
}
