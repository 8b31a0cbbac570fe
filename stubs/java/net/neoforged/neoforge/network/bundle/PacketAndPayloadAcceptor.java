// Stand-in for NeoForge's PacketAndPayloadAcceptor.
package net.neoforged.neoforge.network.bundle;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public final class PacketAndPayloadAcceptor<L> {
    private final Consumer<Packet<? super L>> consumer;

    public PacketAndPayloadAcceptor(Consumer<Packet<? super L>> consumer) {
        this.consumer = consumer;
    }

    public PacketAndPayloadAcceptor<L> accept(Packet<? super L> packet) {
        consumer.accept(packet);
        return this;
    }
}
