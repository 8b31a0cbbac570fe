// Stand-in for Create's GlobalRailwayManager.
package com.simibubi.create.content.trains;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;

public class GlobalRailwayManager {
    public Map<UUID, TrackGraph> trackNetworks = new LinkedHashMap<>();
    public Map<UUID, Train> trains = new LinkedHashMap<>();
}
