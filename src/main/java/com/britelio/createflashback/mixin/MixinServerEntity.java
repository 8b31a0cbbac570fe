package com.britelio.createflashback.mixin;

import com.britelio.createflashback.CreateFlashback;
import com.britelio.createflashback.compat.ContraptionSpawnDataFixer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.bundle.PacketAndPayloadAcceptor;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link ServerEntity#sendPairingData} on replay servers only.
 *
 * <ol>
 *   <li>If the entity's {@code writeSpawnData} throws, the pairing is cancelled and the
 *       entity will not be visible in the replay.</li>
 *   <li>For any {@code IEntityWithComplexSpawn}, the spawn data captured in
 *       {@link ContraptionSpawnDataFixer} is sent as an extra
 *       {@link AdvancedAddEntityPayload}; without a capture, a warning is logged.</li>
 * </ol>
 */
@Mixin(ServerEntity.class)
public abstract class MixinServerEntity {

    /**
     * The entity this ServerEntity tracks; its id is the key shared with the captured spawn data.
     */
    @Shadow @Final private Entity entity;

    @Inject(method = "sendPairingData", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFlashback$guardSpawnDataFailure(
            ServerPlayer player,
            PacketAndPayloadAcceptor<ClientGamePacketListener> consumer,
            CallbackInfo ci
    ) {
        // Outside replay servers the pairing is left entirely alone.
        if (!CreateFlashback.isReplayServer(player.getServer())) return;
        // Checked before any packets go out, so an entity whose spawn data cannot be written sends
        // nothing at all to this player.
        if (CreateFlashback.throwsOnSpawnDataWrite(entity)) {
            CreateFlashback.LOGGER.warn(
                    "Skipping pairing for {} (id {}) - writeSpawnData threw. It will not be visible in this replay.",
                    entity.getClass().getName(), entity.getId());
            // Cancelling at HEAD skips the whole vanilla pairing, not just the spawn data.
            ci.cancel();
            return;
        }
        // Send the captured spawn data ahead of the normal pairing packets.
        if (entity instanceof IEntityWithComplexSpawn) {
            // Uses whatever the packet listener captured for this id; an empty array counts the
            // same as no capture.
            byte[] captured = ContraptionSpawnDataFixer.getCapturedSpawn(entity.getId());
            if (captured != null && captured.length > 0) {
                // Sent through the same consumer as the regular pairing, so it is delivered before
                // the packets added later by the original method.
                consumer.accept(new ClientboundCustomPayloadPacket(
                        new AdvancedAddEntityPayload(entity.getId(), captured)));
                // No cancel: the regular pairing still runs afterwards.
            } else {
                // The entity still pairs normally; only the contraption structure is missing, and
                // the capture summary helps show which ids were recorded.
                CreateFlashback.LOGGER.warn(
                        "[sendPairingData] NO captured structure for {} id={} (this contraption will not render until a rewind). captures={}",
                        entity.getClass().getSimpleName(), entity.getId(),
                        ContraptionSpawnDataFixer.captureSummary());
            }
        }
    }
}
