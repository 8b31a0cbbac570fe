/*
 * Hooks ReplayServer.handleGamePacket and reads two of its locals by slot: the custom payload
 * packet at slot 5 and the viewer at slot 11. Just before each ServerPlayNetworking.send call,
 * payloads that CreateFlashback.isModdedPayload accepts are sent wrapped in a new
 * ClientboundCustomPayloadPacket over the viewer's connection. After each
 * FlashbackRawCustomPayload is constructed, the slot-5 packet's payload is inspected. Both paths
 * end in createFlashback$captureRawCustomPayload, which hands spawn bytes to
 * ContraptionSpawnDataFixer.
 */
package com.britelio.createflashback.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.britelio.createflashback.CreateFlashback;
import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;

import java.lang.reflect.Field;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.moulberry.flashback.playback.ReplayServer", remap = false)
public abstract class MixinReplayServerCustomPayload {
    // Local variable slots in ReplayServer.handleGamePacket
    private static final int CUSTOM_PACKET_SLOT = 5;
    private static final int VIEWER_SLOT = 11;

    /**
     * Sends modded custom payloads straight through the viewer's connection and captures any
     * contraption spawn data they carry.
     */
    @Inject(method = "handleGamePacket", at = @At(value = "INVOKE", target = "Lnet/fabricmc/fabric/api/networking/v1/ServerPlayNetworking;send(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V", remap = false), require = 0)
    private void createFlashback$sendModdedPayload(
            RegistryFriendlyByteBuf buf,
            CallbackInfo ci,
            @Local(index = VIEWER_SLOT)ServerPlayer viewer,
            @Local(index = CUSTOM_PACKET_SLOT) ClientboundCustomPayloadPacket original
    ) {
        // Without a viewer or packet there is nothing to send or capture.
        if (viewer == null || original == null) {
            return;
        }
        // Payloads that isModdedPayload rejects are left alone.
        if (!CreateFlashback.isModdedPayload(original.payload())) {
            return;
        }
        // Failures are logged with the payload's type id and not rethrown, so handleGamePacket
        // continues.
        try {
            Packet<?> packet = new ClientboundCustomPayloadPacket(original.payload());
            viewer.connection.send(packet);

            // Capture runs only after a successful send; if the send throws, this line is skipped.
            createFlashback$captureRawCustomPayload(original.payload());
        } catch (Throwable t) {
            CreateFlashback.LOGGER.warn(
                    "Could not deliver replayed payload {}",
                    original.payload().type().id(), t
            );
        }
    }

    /**
     * shift AFTER runs the hook once the raw payload constructor has returned.
     */
    @Inject(method = "handleGamePacket", at = @At(value = "INVOKE", target = "Lcom/moulberry/flashback/packet/FlashbackRawCustomPayload;<init>([BZ)V", shift = At.Shift.AFTER), remap = false, require = 0)
    private void createFlashback$captureSnapshotPayload(
            RegistryFriendlyByteBuf buf,
            CallbackInfo ci,
            @Local(index = CUSTOM_PACKET_SLOT) ClientboundCustomPayloadPacket original
    ) {
        // The payload is taken from the slot-5 packet, not from the newly constructed object.
        createFlashback$captureRawCustomPayload(original.payload());
    }

    // Captures spawn data from advanced add-entity payloads and Flashback raw custom payloads only
    private static void createFlashback$captureRawCustomPayload(final CustomPacketPayload payload) {
        if (payload == null) {
            return;
        }
        try {
            // Add-entity payloads carry the entity id with its custom bytes; null or empty arrays
            // are not captured, and no further checks run.
            if (payload instanceof AdvancedAddEntityPayload addEntity) {
                byte[] data = addEntity.customPayload();
                if (data != null && data.length > 0) {
                    ContraptionSpawnDataFixer.captureServerSpawnPayload(addEntity.entityId(), data);
                }
                return;
            }
            // Any other payload type is ignored unless its id string equals
            // flashback:raw_custom_payload.
            if (!"flashback:raw_custom_payload".equals(payload.type().id().toString())) {
                return;
            }
            // The bytes are read by reflection from the packetBytes field, the same field read in
            // MixinReplayServer.
            Field f = payload.getClass().getDeclaredField("packetBytes");
            f.setAccessible(true);
            byte[] payloadBytes = (byte[]) f.get(payload);
            ContraptionSpawnDataFixer.captureServerSpawnPayloadFromRawBytes(payloadBytes);
        } catch (Throwable t) {
            // Any failure is logged under the replay-payload tag instead of propagating.
            CreateFlashback.LOGGER.warn("[replay-payload] could not unwrap contraption payload", t);
        }
    }
}
