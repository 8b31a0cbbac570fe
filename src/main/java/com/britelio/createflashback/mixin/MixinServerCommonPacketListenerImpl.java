package com.britelio.createflashback.mixin;

import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;

import javax.annotation.Nullable;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Watches outgoing packets for {@link AdvancedAddEntityPayload}s whose custom spawn data
 * contains a contraption, and captures the {@code (entityId, byte[])} pair into
 * {@link ContraptionSpawnDataFixer} so it can be resent later.
 */
@Pseudo
@Mixin(targets = "net.minecraft.server.network.ServerCommonPacketListenerImpl", remap = false)
public class MixinServerCommonPacketListenerImpl {

    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
            at = @At("HEAD"),
            remap = true,
            require = 0,
            cancellable = true)
    private void createFlashback$captureContraptionSpawn(
            Packet<?> packet, @Nullable PacketSendListener listener, CallbackInfo ci
    ) {
        // Every outgoing packet passes through here, so non-matching packets must return at once
        // without touching the payload.
        if (!(packet instanceof ClientboundCustomPayloadPacket customPacket)) return;
        CustomPacketPayload payload = customPacket.payload();
        if (!(payload instanceof AdvancedAddEntityPayload addEntity)) return;

        // Runs at HEAD and never cancels, so the packet is still sent normally; this only records
        // a copy keyed by entity id. The capture keeps only spawn data holding a contraption.
        ContraptionSpawnDataFixer.captureServerSpawnPayload(addEntity.entityId(), addEntity.customPayload());
    }
}
