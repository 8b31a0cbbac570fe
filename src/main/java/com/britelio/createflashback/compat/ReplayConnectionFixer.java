/*
 * Makes a replay Connection able to carry NeoForge modded payloads. allowAllPayloads runs at most
 * once per connection: it makes sure a Channel exists, then calls configureMockConnection. When
 * channel() returns null or throws, the first Channel-typed field on Connection is found by
 * reflection and given an EmbeddedChannel. That field lookup is cached after the first attempt,
 * even when it finds nothing.
 */
package com.britelio.createflashback.compat;

import com.britelio.createflashback.CreateFlashback;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Enables NeoForge modded network payloads on replay connections by calling
 * NetworkRegistry.configureMockConnection(connection) once per connection.
 *
 * Also ensures the connection has a Channel, attaching an EmbeddedChannel when it has none.
 */
public final class ReplayConnectionFixer {
    private ReplayConnectionFixer() {
    }

    /**
     * Weak keys let a connection be garbage-collected once nothing else holds it; WeakHashMap is
     * not thread-safe, so every access is inside a synchronized block.
     */
    private static final Set<Connection> FIXED = Collections.newSetFromMap(new WeakHashMap<>());

    private static Field channelField;
    /**
     * Set before the search runs, so a missing field is not searched for again and later calls
     * return null.
     */
    private static boolean channelFieldResolved;

    public static void allowAllPayloads(Connection connection) {
        if (connection == null) return;
        synchronized (FIXED) {
            // The connection is marked before it is configured, so a failed
            // configureMockConnection is never retried for it.
            if (!FIXED.add(connection)) return;
        }

        // Ensure the connection has a channel; EmbeddedChannel is an in-memory Channel.
        ensureChannel(connection);

        try {
            NetworkRegistry.configureMockConnection(connection);
            CreateFlashback.LOGGER.debug("Enabled modded payloads on replay connection {}", connection);
        } catch (Throwable t) {
            CreateFlashback.LOGGER.error("Failed to enable modded payloads on a replay connection. Replays containing modded content may crash.", t);
        }
    }

    private static void ensureChannel(Connection connection) {
        try {
            // An exception here is treated the same as a null channel.
            if (connection.channel() != null) return;
        } catch (Throwable ignored) {
            // Fall through to set the field.
        }
        Field field = resolveChannelField();
        if (field == null) return;
        try {
            // Only an empty field is filled, so an existing channel is kept.
            if (field.get(connection) == null) {
                field.set(connection, new EmbeddedChannel());
            }
        } catch (Throwable t) {
            CreateFlashback.LOGGER.warn("Could not attach a channel to replay connection", t);
        }
    }

    private static Field resolveChannelField() {
        if (channelFieldResolved) return channelField;
        channelFieldResolved = true;
        // Takes the first declared field whose type is Channel or a subtype.
        for (Field f : Connection.class.getDeclaredFields()) {
            if (Channel.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                channelField = f;
                break;
            }
        }
        if (channelField == null) {
            CreateFlashback.LOGGER.warn("Could not locate the Channel field on Connection");
        }
        return channelField;
    }
}
