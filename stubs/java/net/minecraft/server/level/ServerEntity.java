// Stand-in for Minecraft's ServerEntity: what a player is sent when it starts tracking an entity.
package net.minecraft.server.level;

import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.bundle.PacketAndPayloadAcceptor;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
    }

    public void sendPairingData(ServerPlayer player, PacketAndPayloadAcceptor<ClientGamePacketListener> consumer) {
        // Sends only the add packet, not entity data.
        consumer.accept(new ClientboundAddEntityPacket(entity));
    }
}
