// Stand-in for Create's TrackGraphSyncPacket: changes to a track graph, or the whole graph after a wipe.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class TrackGraphSyncPacket implements CustomPacketPayload {
    public static final Type<TrackGraphSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create", "sync_rail_graph"));

    public final UUID graphId;
    /** The client drops its copy of the graph before applying this packet. */
    public boolean fullWipe;
    public final Map<Integer, Vec3> addedNodes = new LinkedHashMap<>();
    public final List<TrackEdge> addedEdges = new ArrayList<>();

    public TrackGraphSyncPacket(UUID graphId) {
        this.graphId = graphId;
    }

    @Override
    public Type<TrackGraphSyncPacket> type() { return TYPE; }
}
