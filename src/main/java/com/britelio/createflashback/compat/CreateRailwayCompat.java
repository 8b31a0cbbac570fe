package com.britelio.createflashback.compat;

import com.britelio.createflashback.CreateFlashback;
import com.simibubi.create.CreateClient;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.AddTrainPacket;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphSyncPacket;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Puts Create's railway state into Flashback snapshots and replays. Trains and track graphs are not entities, so a
 * snapshot only holds them as the payloads Create sends a joining player; carriages find their place on the
 * track through their synced data.
 */
public final class CreateRailwayCompat {
    private CreateRailwayCompat() {
    }

    /**
     * Each client track graph as a full-wipe sync packet with all its nodes and edges, then one packet per train,
     * graphs first so the trains have track to stand on.
     */
    public static void captureRailwaySnapshot(Consumer<Packet<? super ClientGamePacketListener>> packets) {
        // Nothing from Create is read unless Create is loaded, so this is a no-op without it.
        if (!CreateFlashback.isCreateLoaded()) return;
        try {
            GlobalRailwayManager railways = CreateClient.RAILWAYS;
            for (TrackGraph graph : railways.trackNetworks.values()) {
                TrackGraphSyncPacket sync = new TrackGraphSyncPacket(graph.id);
                // Marked as a full wipe so the packet stands for the whole graph rather than a
                // change to it.
                sync.fullWipe = true;
                for (TrackNode node : graph.getNodes()) {
                    sync.addedNodes.put(node.getNetId(), node.getLocation());
                    // Edges are gathered per starting node, so every edge listed leaves a node
                    // already put in addedNodes.
                    sync.addedEdges.addAll(graph.getConnectionsFrom(node).values());
                }
                packets.accept(new ClientboundCustomPayloadPacket(sync));
            }
            // Trains go only after every graph has been sent, matching the order in the method
            // comment.
            for (Train train : railways.trains.values()) {
                packets.accept(new ClientboundCustomPayloadPacket(new AddTrainPacket(train)));
            }
        } catch (Throwable t) {
            CreateFlashback.LOGGER.warn("Could not add Create's railway state to the snapshot; trains may be missing after a rewind.", t);
        }
    }

    /** The carriage data packet of every carriage in the client's level. */
    public static void captureCarriageDataResend(Consumer<Packet<? super ClientGamePacketListener>> packets) {
        if (!CreateFlashback.isCreateLoaded()) return;
        try {
            ClientLevel level = Minecraft.getInstance().level;
            // No client level means there are no carriages to capture.
            if (level == null) return;
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof CarriageContraptionEntity carriage) packets.accept(carriageData(carriage));
            }
        } catch (Throwable t) {
            CreateFlashback.LOGGER.warn("Could not add carriage data to the snapshot; carriages may be misplaced after a rewind.", t);
        }
    }

    /** Sends the carriage data packet of every carriage in the replay's levels to each viewer. */
    public static void resendCarriageDataAfterSnapshot(Iterable<ServerLevel> levels, Collection<? extends ServerPlayer> viewers) {
        // With no viewers nothing is sent, and the walk over every entity in every level is
        // skipped.
        if (!CreateFlashback.isCreateLoaded() || viewers.isEmpty()) return;
        try {
            // Each packet is built once and the same instance goes to every viewer.
            List<ClientboundSetEntityDataPacket> packets = new ArrayList<>();
            for (ServerLevel level : levels) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof CarriageContraptionEntity carriage) packets.add(carriageData(carriage));
                }
            }
            for (ClientboundSetEntityDataPacket packet : packets) {
                for (ServerPlayer viewer : viewers) {
                    viewer.connection.send(packet);
                }
            }
        } catch (Throwable t) {
            CreateFlashback.LOGGER.warn("Could not resend carriage data to replay viewers", t);
        }
    }

    /**
     * Only TRACK_GRAPH and CARRIAGE_DATA are packed, in that order, with the values the entity
     * holds at call time.
     */
    private static ClientboundSetEntityDataPacket carriageData(CarriageContraptionEntity carriage) {
        SynchedEntityData data = carriage.getEntityData();
        return new ClientboundSetEntityDataPacket(carriage.getId(), List.of(
                SynchedEntityData.DataValue.create(CarriageContraptionEntity.TRACK_GRAPH, data.get(CarriageContraptionEntity.TRACK_GRAPH)),
                SynchedEntityData.DataValue.create(CarriageContraptionEntity.CARRIAGE_DATA, data.get(CarriageContraptionEntity.CARRIAGE_DATA))));
    }
}
