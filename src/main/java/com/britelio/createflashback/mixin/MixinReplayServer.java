/*
 * Hooks ReplayServer.runUpdates at two points to push contraption and carriage data to replay
 * viewers. The tail hook counts ticks that have viewers. For the first 20 of those ticks it
 * captures spawn data from the snapshot's custom payloads and from live entities, then resends; a
 * false-to-true change of FlashbackAccess.isExporting resets the count. The second hook resends
 * after the second ServerChunkCache.move call, with no counter.
 */
package com.britelio.createflashback.mixin;

import com.britelio.createflashback.FlashbackAccess;
import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;
import com.britelio.createflashback.compat.CreateRailwayCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-sends captured contraption spawn data and carriage data to replay viewers: during the first
 * ticks with viewers (restarted when an export begins) and after the viewers' chunk tracking moves.
 */
@Pseudo
@Mixin(targets = "com.moulberry.flashback.playback.ReplayServer", remap = false)
public abstract class MixinReplayServer {
    /**
     * Incremented only on ticks with at least one ServerPlayer viewer and capped at
     * INITIAL_RESEND_WINDOW.
     */
    private int createFlashback$initialResendTicks = 0;
    /**
     * Holds the previous tick's export flag, so only the start of an export resets the window.
     */
    private boolean createFlashback$wasExporting = false;
    private static final int INITIAL_RESEND_WINDOW = 20;

    /**
     * Shadowed members bind to ReplayServer's own; the List.of() body only satisfies the compiler
     * and is replaced by the target method.
     */
    @Shadow(remap = false) private List<?> customPacketsInSnapshot;

    @Shadow(remap = false) private Collection<?> getReplayViewers() {
        return List.of();
    }

    @Inject(method = "runUpdates", at = @At("TAIL"), require = 0)
    private void createFlashback$initialResend(CallbackInfo ci) {
        // Restart the resend window when an export begins
        boolean exporting = FlashbackAccess.isExporting();
        // A reset sets the counter to zero even after the window is used up, giving another 20
        // ticks of resends. This check runs before any early return, so the edge is seen on every
        // tick.
        if (exporting && !createFlashback$wasExporting) {
            createFlashback$initialResendTicks = 0;
        }
        createFlashback$wasExporting = exporting;

        // The cast through Object is needed because the mixin class is not a MinecraftServer
        // subtype; the real check happens at runtime on ReplayServer.
        if (!((Object) this instanceof MinecraftServer server)) {
            return;
        }
        List<ServerPlayer> viewers = new ArrayList<>();
        // Viewers that are not ServerPlayer instances are skipped.
        for (Object viewer : getReplayViewers()) {
            if (viewer instanceof ServerPlayer player) {
                viewers.add(player);
            }
        }
        if (viewers.isEmpty()) {
            return;
        }
        // Once 20 ticks have passed, the tail hook does nothing until an export restarts the
        // window.
        if (createFlashback$initialResendTicks >= INITIAL_RESEND_WINDOW) {
            return;
        }
        createFlashback$initialResendTicks++;

        // Capture spawn data from the snapshot's raw custom payloads
        if (customPacketsInSnapshot != null) {
            // Each payload's packetBytes field is read by reflection; a payload that fails is
            // skipped without stopping the loop.
            for (Object payload : customPacketsInSnapshot) {
                if (payload == null) {
                    continue;
                }
                try {
                    Field f = payload.getClass().getDeclaredField("packetBytes");
                    f.setAccessible(true);
                    byte[] payloadBytes = (byte[]) f.get(payload);
                    ContraptionSpawnDataFixer.captureServerSpawnPayloadFromRawBytes(payloadBytes);
                } catch (Throwable ignored) {
                }
            }
        }
        // Also capture from the live entities so the resend below has data
        ContraptionSpawnDataFixer.ensureCapturedFromLiveEntities(server.getAllLevels());

        // Capturing happens first in this hook so the resend has data to send.
        ContraptionSpawnDataFixer.resendCapturedContraptionData(server.getAllLevels(), viewers, false);
        CreateRailwayCompat.resendCarriageDataAfterSnapshot(server.getAllLevels(), viewers);
    }

    /**
     * ordinal = 1 selects the second move call in runUpdates, and shift AFTER runs the hook once
     * that viewer's chunk tracking has moved.
     */
    @Inject(method = "runUpdates", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerChunkCache;move(Lnet/minecraft/server/level/ServerPlayer;)V",
            ordinal = 1,
            shift = At.Shift.AFTER,
            remap = true), require = 0)
    private void createFlashback$resendCarriageData(CallbackInfo ci) {
        if ((Object) this instanceof MinecraftServer server) {
            List<ServerPlayer> viewers = new ArrayList<>();
            for (Object viewer : this.getReplayViewers()) {
                if (viewer instanceof ServerPlayer player) {
                    viewers.add(player);
                }
            }
            // With no ServerPlayer viewers there is no one to resend to.
            if (viewers.isEmpty()) {
                return;
            }
            ContraptionSpawnDataFixer.resendCapturedContraptionData(server.getAllLevels(), viewers);
            CreateRailwayCompat.resendCarriageDataAfterSnapshot(server.getAllLevels(), viewers);
        }
    }
}
