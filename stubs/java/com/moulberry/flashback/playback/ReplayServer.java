// Stand-in for Flashback's ReplayServer: the integrated server that plays a replay back to its viewers.
package com.moulberry.flashback.playback;

import com.moulberry.flashback.packet.FlashbackRawCustomPayload;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

public class ReplayServer extends IntegratedServer {
    public boolean replayPaused;
    /** How far the client's frame is into the current tick. */
    public float partialTick;
    private final ReplayGamePacketHandler gamePacketHandler = new ReplayGamePacketHandler(overworld());
    private final List<FlashbackRawCustomPayload> customPacketsInSnapshot = new ArrayList<>();
    private int replayTick;
    private int jumpTarget = -1;

    public double getPartialReplayTick() { return replayTick + partialTick; }

    /** Asks the next tick to jump the replay to {@code tick}. */
    public void goToReplayTick(int tick) {
        jumpTarget = tick;
    }

    private Collection<ServerPlayer> getReplayViewers() { return getPlayerList().getPlayers(); }

    /** One replay tick: advance unless paused, then apply a pending jump, moving the viewers' chunk tracking after each. */
    public void runUpdates() {
        if (!replayPaused) replayTick++;
        for (ServerPlayer viewer : getReplayViewers()) viewer.serverLevel().getChunkSource().move(viewer);
        if (jumpTarget >= 0) {
            replayTick = jumpTarget;
            jumpTarget = -1;
            customPacketsInSnapshot.clear();
            for (ServerPlayer viewer : getReplayViewers()) viewer.serverLevel().getChunkSource().move(viewer);
        }
    }

    /**
     * A recorded custom payload packet (its id, then its body) goes to every viewer in raw form. The locals' slots
     * (packet 5, viewer 11) are the ones MixinReplayServerCustomPayload binds.
     */
    public void handleGamePacket(RegistryFriendlyByteBuf buf) {
        byte[] packetBytes = new byte[buf.readableBytes()];
        buf.readBytes(packetBytes);
        RegistryFriendlyByteBuf reader = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(packetBytes), buf.registryAccess());
        ResourceLocation id = reader.readResourceLocation();
        ClientboundCustomPayloadPacket customPacket = new ClientboundCustomPayloadPacket(decodePayload(id, reader));
        reader.release();
        FlashbackRawCustomPayload rawPayload = new FlashbackRawCustomPayload(packetBytes, false);
        customPacketsInSnapshot.add(rawPayload);
        List<ServerPlayer> viewers = List.copyOf(getReplayViewers());
        int delivered = 0;
        int viewerCount = viewers.size();
        for (ServerPlayer viewer : viewers) {
            ServerPlayNetworking.send(viewer, rawPayload);
            delivered++;
        }
    }

    private static CustomPacketPayload decodePayload(ResourceLocation id, RegistryFriendlyByteBuf reader) {
        if (id.equals(AdvancedAddEntityPayload.TYPE.id())) return AdvancedAddEntityPayload.STREAM_CODEC.decode(reader);
        if (id.equals(FlashbackRawCustomPayload.TYPE.id())) return FlashbackRawCustomPayload.STREAM_CODEC.decode(reader);
        return new DiscardedPayload(id);
    }
}
