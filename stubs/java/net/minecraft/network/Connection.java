// Stand-in for Minecraft's Connection: keeps the packets sent through it.
package net.minecraft.network;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private Channel channel;
    /** What went out through this connection, in order. */
    public final List<Packet<?>> sent = new ArrayList<>();

    public Channel channel() { return channel; }

    public void send(Packet<?> packet, PacketSendListener listener) {
        // The listener is ignored; nothing reaches a channel.
        sent.add(packet);
    }
}
