// Stand-in for NeoForge's NetworkRegistry.
package net.neoforged.neoforge.network.registration;

import io.netty.util.AttributeKey;

import net.minecraft.network.Connection;

public class NetworkRegistry {
    /** Set on a connection's channel once it may carry modded payloads. */
    public static final AttributeKey<Boolean> PAYLOAD_SETUP = AttributeKey.valueOf("neoforge:payload_setup");

    /** Sets a connection that never negotiated up to carry every payload type. */
    public static void configureMockConnection(Connection connection) {
        connection.channel().attr(PAYLOAD_SETUP).set(true);
    }
}
