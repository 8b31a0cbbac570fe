// Stand-in for Create's AddTrainPacket: a train sent whole to a client.
package com.simibubi.create.content.trains.entity;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AddTrainPacket(Train train) implements CustomPacketPayload {
    public static final Type<AddTrainPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create", "add_train"));

    @Override
    public Type<AddTrainPacket> type() { return TYPE; }
}
