/*
 * During replay, overrides the animation speed Create computes for a contraption actor when its
 * recorded motion is near zero. The getAnimationSpeed hook first checks the replay flag, the
 * disabled state and the motion length. It then asks estimateMotionLength for movement measured
 * from the contraption entity's position and angle changes since the previous tick. If that is too
 * small, it falls back to a fixed minimum for blocks whose description id names a saw, drill,
 * harvester, roller or plough. Only when neither applies does the original method run.
 */
package com.britelio.createflashback.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.britelio.createflashback.FlashbackAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * During replay, supplies an estimated animation speed for contraption actors whose recorded
 * motion is effectively zero.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.contraptions.behaviour.MovementContext", remap = false)
public abstract class MixinMovementContext {
    /**
     * Shadowed context fields are read directly; motion is the recorded movement that decides
     * whether the override applies at all.
     */
    @Shadow(remap = false)
    public Vec3 motion;
    @Shadow(remap = false)
    public BlockState state;
    @Shadow(remap = false)
    public BlockPos localPos;
    @Shadow(remap = false)
    public boolean disabled;
    @Shadow(remap = false)
    public Contraption contraption;

    /**
     * Multiplier applied to the estimated motion length in the speed formula.
     */
    @Unique
    private static final int CREATE_SPEED_MODIFIER = 1000;
    /**
     * Speed returned for matching actor blocks when no usable motion can be estimated.
     */
    @Unique
    private static final float CREATE_FLASHBACK_MIN_SPEED = -100f;

    /**
     * When the context's motion is below 1/512, estimates the motion from the contraption entity
     * (linear delta, or angle delta times the local radius for controlled contraptions) and converts it
     * with {@code speed = (int) (length * 1000 + 100 * signum(length)) / 100 * 100}. Saws, drills,
     * harvesters, rollers and ploughs without estimated motion get a minimum speed.
     */
    @Inject(
            method = "getAnimationSpeed",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void createFlashback$animateWhileReplaying(CallbackInfoReturnable<Float> cir) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }

        // Disabled actors keep Create's own result.
        if (disabled) {
            return;
        }

        // Recorded motion of at least 1/512 (about 0.00195) means Create already has real
        // movement, so the original computation is used.
        if (motion != null && motion.length() >= (1.0 / 512)) {
            return;
        }

        // The estimate is never positive, because estimateMotionLength negates it.
        double estimatedMotionLength = createFlashback$estimateMotionLength();
        float speed;
        if (Math.abs(estimatedMotionLength) >= 1.0 / 512) {
            // Worked example: an estimate of -0.25 gives (int)(-250 - 100) = -350. Integer
            // division gives -350 / 100 = -3, so the speed is -300. The result is always a whole
            // multiple of 100.
            speed = (int) (estimatedMotionLength * CREATE_SPEED_MODIFIER + 100 * Math.signum(estimatedMotionLength)) / 100 * 100;
        } else if (createFlashback$isActiveKineticActor()) {
            // Minimum non-zero animation speed for active actors
            speed = CREATE_FLASHBACK_MIN_SPEED;
        } else {
            // No motion and not a recognised actor block, so the hook does not cancel and Create's
            // method decides.
            return;
        }

        // Setting the return value cancels getAnimationSpeed, so Create's own calculation is
        // skipped.
        cir.setReturnValue(speed);
    }

    @Unique
    private double createFlashback$estimateMotionLength() {
        // With no contraption or no entity there is nothing to measure, and 0 falls below the
        // 1/512 threshold.
        if (contraption == null) {
            return 0;
        }

        AbstractContraptionEntity entity = contraption.entity;
        if (entity == null) {
            return 0;
        }

        // Linear travel of the contraption entity
        double linear = new Vec3(
                entity.getX() - entity.xo,
                entity.getY() - entity.yo,
                entity.getZ() - entity.zo
        ).length();

        // Rotational travel of this actor around the contraption's axis
        double rotational = 0;
        // Only controlled contraptions that also implement the angle accessor contribute
        // rotational travel; other entities use linear travel alone.
        if (entity instanceof ControlledContraptionEntity controlled
                && entity instanceof ControlledContraptionEntityAccessor controlledAccess) {
            // The angle change is wrapped so a crossing such as 350 to 10 degrees counts as 20
            // degrees, not 340.
            float angleDelta = createFlashback$wrapDegrees(controlledAccess.createFlashback$getAngle() - controlledAccess.createFlashback$getPrevAngle());
            if (localPos != null && controlled.getRotationAxis() != null) {
                // The radius is the distance from the rotation axis within the plane perpendicular
                // to it. For a Y axis and localPos (3, 0, 4) it is 5.
                double radius = switch (controlled.getRotationAxis()) {
                    case X -> Math.sqrt((double) localPos.getY() * localPos.getY() + (double) localPos.getZ() * localPos.getZ());
                    case Y -> Math.sqrt((double) localPos.getX() * localPos.getX() + (double) localPos.getZ() * localPos.getZ());
                    case Z -> Math.sqrt((double) localPos.getX() * localPos.getX() + (double) localPos.getY() * localPos.getY());
                };
                // Arc length equals angle in radians times radius. For example, 9 degrees at
                // radius 5 gives about 0.785, which yields a speed of -800.
                rotational = Math.toRadians(Math.abs(angleDelta)) * radius;
            }
        }
        // The larger of the two travels wins, and the sign is flipped before returning.
        return -Math.max(linear, rotational);
    }

    @Unique
    private boolean createFlashback$isActiveKineticActor() {
        if (contraption == null || state == null) {
            return false;
        }

        // Matching is by substring, so any block whose description id contains one of these words
        // qualifies.
        String descriptionId = state.getBlock().getDescriptionId();
        return descriptionId.contains("saw")
                || descriptionId.contains("drill")
                || descriptionId.contains("harvester")
                || descriptionId.contains("roller")
                || descriptionId.contains("plough");
    }

    @Unique
    private static float createFlashback$wrapDegrees(float degrees) {
        // The remainder keeps the sign of the input, so it is folded into [-180, 180). For
        // example, 340 becomes -20, and -350 becomes 10.
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) {
            wrapped -= 360f;
        }
        if (wrapped < -180f) {
            wrapped += 360f;
        }
        return wrapped;
    }
}
