package com.britelio.createflashback.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;
import com.britelio.createflashback.compat.CreateRailwayCompat;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds Create railway and contraption data to the game packets written with each Flashback snapshot.
 */
@Pseudo
@Mixin(targets = "com.moulberry.flashback.record.Recorder", remap = false)
public class MixinRecorder {
    // Local variable slots in Recorder.writeSnapshot
    private static final int PACKET_LIST_SLOT = 12;

    /**
     * Slot indices must match the local variable layout of writeSnapshot or the wrong locals are
     * bound.
     */
    private static final int ENTITY_SLOT = 26;

    /**
     * Adds the railway snapshot packets to the game packet list before the entities are iterated.
     */
    @Inject(
            method = "writeSnapshot",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/multiplayer/ClientLevel;entitiesForRendering()Ljava/lang/Iterable;",
                     remap = true),
            require = 0
    )
    private void createFlashback$captureRailwayBeforeEntities(
            boolean asActualSnapshot, CallbackInfo ci,
            @Local(index = PACKET_LIST_SLOT) List<Packet<? super ClientGamePacketListener>> gamePackets
    ) {
        // Injected before entitiesForRendering, so railway packets precede the entity packets in
        // the list.
        if (gamePackets != null) {
            CreateRailwayCompat.captureRailwaySnapshot(gamePackets::add);
        }
    }

    /**
     * Appends the entity's extra spawn data right after its add-entity packet is created.
     */
    @Inject(
            method = "writeSnapshot",
            at = @At(value = "INVOKE",
                     target = "Lcom/moulberry/flashback/PacketHelper;createAddEntity(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/network/protocol/Packet;",
                     shift = At.Shift.AFTER),
            require = 0
    )
    private void createFlashback$captureComplexSpawnData(
            boolean asActualSnapshot, CallbackInfo ci,
            @Local(index = PACKET_LIST_SLOT) List<Packet<? super ClientGamePacketListener>> gamePackets,
            @Local(index = ENTITY_SLOT) Entity entity
    ) {
        // Shift AFTER places the spawn data right after the add-entity packet creation for this
        // entity.
        ContraptionSpawnDataFixer.appendSpawnData(entity, gamePackets);
    }

    /**
     * Adds the carriage data resend packets before the second game packet write of the snapshot.
     */
    @Inject(
            method = "writeSnapshot",
            at = @At(value = "INVOKE",
                     target = "Lcom/moulberry/flashback/io/AsyncReplaySaver;writeGamePackets(Lnet/minecraft/network/codec/StreamCodec;Ljava/util/List;)V",
                     ordinal = 1),
            require = 0
    )
    private void createFlashback$captureCarriageResend(
            boolean asActualSnapshot, CallbackInfo ci,
            @Local(index = PACKET_LIST_SLOT) List<Packet<? super ClientGamePacketListener>> gamePackets
    ) {
        // ordinal = 1 targets the second writeGamePackets call in writeSnapshot.
        if (gamePackets != null) {
            CreateRailwayCompat.captureCarriageDataResend(gamePackets::add);
        }
    }
}
