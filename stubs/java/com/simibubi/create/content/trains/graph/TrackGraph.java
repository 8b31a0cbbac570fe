// Stand-in for Create's TrackGraph: nodes and the edges between them.
package com.simibubi.create.content.trains.graph;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class TrackGraph {
    public UUID id = UUID.randomUUID();
    private final Map<TrackNode, Map<TrackNode, TrackEdge>> connectionsByNode = new LinkedHashMap<>();

    public void addNode(TrackNode node) {
        connectionsByNode.putIfAbsent(node, new LinkedHashMap<>());
    }

    public void connectNodes(TrackNode from, TrackNode to, TrackEdge edge) {
        addNode(from);
        addNode(to);
        // Stores only the from-to edge; Create's connectNodes adds an edge each way.
        connectionsByNode.get(from).put(to, edge);
    }

    public Collection<TrackNode> getNodes() { return connectionsByNode.keySet(); }

    public Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) {
        return connectionsByNode.getOrDefault(node, Map.of());
    }
}
