// Stand-in for Create's TrackNode.
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

public class TrackNode {
    private final int netId;
    private final Vec3 location;

    public TrackNode(int netId, Vec3 location) {
        this.netId = netId;
        this.location = location;
    }

    public int getNetId() { return netId; }
    public Vec3 getLocation() { return location; }
}
