// Stand-in for Minecraft's ClientboundAddEntityPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;

    /**
     * Keeps only the id; Minecraft's also carries UUID, type and position.
     */
    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.getId();
    }

    public int getId() { return id; }
}
