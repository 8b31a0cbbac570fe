/*
 * Tests that the railway snapshot turns the client's track graphs and trains into custom-payload
 * packets, graphs before trains. It also tests that carriage data packets carry each carriage's
 * synced track graph id and carriage data, both for snapshots of the client level and for resends
 * to the players on a replay server. HostTest clears the client's railway maps and level before
 * each test, so the counts asserted here see only what each test adds.
 */
package com.britelio.createflashback;

import com.britelio.createflashback.compat.CreateRailwayCompat;
import com.moulberry.flashback.playback.ReplayServer;
import com.simibubi.create.CreateClient;
import com.simibubi.create.content.trains.entity.AddTrainPacket;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphSyncPacket;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreateRailwayCompatTest extends HostTest {
    @Test
    void railwaySnapshotSendsEachGraphWholeThenTheTrains() {
        // One graph with two nodes joined by one edge, plus two trains, so the snapshot should
        // hold one sync packet and two train packets: 1 + 2 = 3 packets.
        TrackGraph graph = new TrackGraph();
        TrackNode a = new TrackNode(1, new Vec3(0, 64, 0)), b = new TrackNode(2, new Vec3(8, 64, 0));
        TrackEdge edge = new TrackEdge(a, b);
        graph.connectNodes(a, b, edge);
        CreateClient.RAILWAYS.trackNetworks.put(graph.id, graph);
        Train first = new Train(UUID.randomUUID()), second = new Train(UUID.randomUUID());
        CreateClient.RAILWAYS.trains.put(first.id, first);
        CreateClient.RAILWAYS.trains.put(second.id, second);

        List<Packet<?>> packets = new ArrayList<>();
        CreateRailwayCompat.captureRailwaySnapshot(packets::add);

        // Graph packets are emitted before any train packet, so index 0 is the sync packet and
        // indices 1 and 2 are the trains, in the order the test expects from the map.
        assertEquals(3, packets.size());
        TrackGraphSyncPacket sync = (TrackGraphSyncPacket) ((ClientboundCustomPayloadPacket) packets.get(0)).payload();
        assertTrue(sync.fullWipe);
        assertEquals(graph.id, sync.graphId);
        // Nodes are keyed by their net ids, so ids 1 and 2 map to the locations of a and b, and
        // exactly one edge is expected in the added edges.
        assertEquals(Map.of(1, a.getLocation(), 2, b.getLocation()), sync.addedNodes);
        assertEquals(List.of(edge), sync.addedEdges);
        assertSame(first, ((AddTrainPacket) ((ClientboundCustomPayloadPacket) packets.get(1)).payload()).train());
        assertSame(second, ((AddTrainPacket) ((ClientboundCustomPayloadPacket) packets.get(2)).payload()).train());
    }

    @Test
    void carriageDataGoesIntoSnapshotsAndToEachReplayViewer() {
        // The track graph id is set before the carriage joins the level, so the captured packet
        // must carry that id and not an empty value.
        CarriageContraptionEntity carriage = new CarriageContraptionEntity(minecraft.level);
        UUID graphId = UUID.randomUUID();
        carriage.getEntityData().set(CarriageContraptionEntity.TRACK_GRAPH, Optional.of(graphId));
        minecraft.level.addFreshEntity(carriage);

        List<Packet<?>> packets = new ArrayList<>();
        CreateRailwayCompat.captureCarriageDataResend(packets::add);

        // One carriage in the client level gives exactly one entity data packet, addressed to that
        // carriage's entity id.
        assertEquals(1, packets.size());
        ClientboundSetEntityDataPacket data = (ClientboundSetEntityDataPacket) packets.get(0);
        assertEquals(carriage.getId(), data.id());
        // The packet holds two values in a fixed order: the track graph id first, then the
        // carriage data.
        assertEquals(List.of(Optional.of(graphId), carriage.getEntityData().get(CarriageContraptionEntity.CARRIAGE_DATA)),
                data.packedItems().stream().map(DataValue::value).toList());

        ReplayServer server = new ReplayServer();
        CarriageContraptionEntity replayed = new CarriageContraptionEntity(server.overworld());
        server.overworld().addFreshEntity(replayed);
        // With an empty viewer collection the resend returns before scanning any level; this call
        // must simply not fail.
        CreateRailwayCompat.resendCarriageDataAfterSnapshot(server.getAllLevels(), List.of());
        Connection first = join(server), second = join(server);
        CreateRailwayCompat.resendCarriageDataAfterSnapshot(server.getAllLevels(),
                server.getPlayerList().getPlayers());

        for (Connection connection : List.of(first, second)) {
            // Each of the two viewers gets exactly one packet, the data of the single carriage in
            // the replay server's overworld.
            assertEquals(1, connection.sent.size());
            assertEquals(replayed.getId(), ((ClientboundSetEntityDataPacket) connection.sent.get(0)).id());
        }
    }
}
