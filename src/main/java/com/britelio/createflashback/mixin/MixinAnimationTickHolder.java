/*
 * Replaces every tick and render-time query of Create's animation clock while a replay is active.
 * All five injections return the same value from createFlashback$replayTicks; the integer variants
 * truncate it. Outside a replay, the original methods run unchanged.
 */
package com.britelio.createflashback.mixin;

import com.britelio.createflashback.FlashbackAccess;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drives Create's animation tick clock from the replay time while a replay is active.
 */
@Pseudo
@Mixin(targets = "net.createmod.catnip.animation.AnimationTickHolder", remap = false)
public class MixinAnimationTickHolder {

    /**
     * Uses the replay time when one is available. Otherwise it uses the stored fallback while
     * paused, or fresh wall-clock ticks. For example, nanoTime 3,000,000,000 gives 3 seconds × 20
     * = 60 ticks.
     */
    @Unique
    private static float createFlashback$replayTicks() {
        double t = FlashbackAccess.getReplayTime();
        if (!Double.isNaN(t)) {
            return (float) t;
        }
        // While paused, keep returning the last fallback value so animations stay frozen.
        if (FlashbackAccess.isReplayPaused() && !Float.isNaN(createFlashback$pausedFallbackTicks)) {
            return createFlashback$pausedFallbackTicks;
        }
        // No replay time available: derive ticks from the wall clock at 20 ticks per second.
        createFlashback$pausedFallbackTicks = (float) (System.nanoTime() / 1_000_000_000d * 20d);
        return createFlashback$pausedFallbackTicks;
    }
    /**
     * NaN means no fallback has been computed yet, so a pause before any fallback still reads the
     * wall clock once. The value is refreshed on every unpaused fallback call.
     */
    @Unique
    private static float createFlashback$pausedFallbackTicks = Float.NaN;

    /**
     * Float render-time query, with the same replay override as the level-specific overload below.
     */
    @Inject(method = "getRenderTime()F", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void createFlashback$useReplayClock(CallbackInfoReturnable<Float> cir) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }
        cir.setReturnValue(createFlashback$replayTicks());
    }

    @Inject(method = "getRenderTime(Lnet/minecraft/world/level/LevelAccessor;)F", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void createFlashback$useReplayClockForLevel(
            LevelAccessor level, CallbackInfoReturnable<Float> cir) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }
        cir.setReturnValue(createFlashback$replayTicks());
    }

    /**
     * The cast truncates, so 123.9 replay ticks become 123.
     */
    @Inject(method = "getTicks()I", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void createFlashback$replayTicksInt(CallbackInfoReturnable<Integer> cir) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }
        cir.setReturnValue((int) createFlashback$replayTicks());
    }

    /**
     * The includePaused flag is not consulted; the same replay clock is returned either way.
     */
    @Inject(method = "getTicks(Z)I", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void createFlashback$replayTicksIntPaused(boolean includePaused, CallbackInfoReturnable<Integer> cir) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }
        cir.setReturnValue((int) createFlashback$replayTicks());
    }

    @Inject(method = "getTicks(Lnet/minecraft/world/level/LevelAccessor;)I", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void createFlashback$replayTicksIntForLevel(
            LevelAccessor level, CallbackInfoReturnable<Integer> cir) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }
        cir.setReturnValue((int) createFlashback$replayTicks());
    }
}
