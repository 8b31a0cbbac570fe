// Stand-in for Minecraft's ServerCommonPacketListenerImpl.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;

public abstract class ServerCommonPacketListenerImpl {
    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, PacketSendListener listener) {
        connection.send(packet, listener);
    }
}
