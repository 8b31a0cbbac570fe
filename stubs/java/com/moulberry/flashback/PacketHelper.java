// Stand-in for Flashback's PacketHelper.
package com.moulberry.flashback;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;

public class PacketHelper {
    public static Packet<ClientGamePacketListener> createAddEntity(Entity entity) {
        return new ClientboundAddEntityPacket(entity);
    }
}
