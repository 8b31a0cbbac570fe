package com.britelio.createflashback.compat;

import com.britelio.createflashback.CreateFlashback;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client-side handling of raw custom payloads during replay, feeding
 * advanced_add_entity spawn data into {@link ContraptionSpawnDataFixer}.
 */
public final class FlashbackClientPayloadHandler {
    private FlashbackClientPayloadHandler() {
    }

    /**
     * Registers {@link #handleRawPayload} for Flashback's raw payload type; nothing when Flashback is absent.
     */
    public static void register(PayloadRegistrar registrar) {
        try {
            Class<?> payloadClass = Class.forName("com.moulberry.flashback.packet.FlashbackRawCustomPayload");
            Method playToClient = findPlayToClient(registrar.getClass());
            if (playToClient == null) return;
            IPayloadHandler<Object> handler = FlashbackClientPayloadHandler::handleRawPayload;
            playToClient.invoke(registrar, payloadClass.getField("TYPE").get(null),
                    payloadClass.getField("STREAM_CODEC").get(null), handler);
        } catch (ClassNotFoundException e) {
            // Flashback absent: no raw payloads will arrive.
        } catch (Throwable t) {
            CreateFlashback.LOGGER.warn("Could not register the client handler for Flashback's raw payloads", t);
        }
    }

    /**
     * Returns the first public playToClient overload with three parameters. Parameter types are
     * not checked, so any three-argument overload can match.
     */
    private static Method findPlayToClient(Class<?> registrarClass) {
        for (Method m : registrarClass.getMethods()) {
            if (!m.getName().equals("playToClient")) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length != 3) continue;
            return m;
        }
        return null;
    }

    /**
     * While in a replay with a loaded level, read the payload's raw bytes via its
     * packetBytes() method and hand them to the spawn payload capture.
     */
    private static void handleRawPayload(Object rawPayload, Object context) {
        // Outside a replay, or before a client level exists, raw payloads are ignored and nothing
        // is captured.
        if (!CreateFlashback.isInReplay()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;

        try {
            Method getBytes = rawPayload.getClass().getMethod("packetBytes");
            // A payload type without a packetBytes method, or one returning a non-byte array,
            // throws here and is skipped silently.
            byte[] bytes = (byte[]) getBytes.invoke(rawPayload);
            if (bytes == null || bytes.length == 0) return;

            // Capture spawn data bytes if this is an advanced_add_entity payload.
            ContraptionSpawnDataFixer.captureServerSpawnPayloadFromRawBytes(bytes);
        } catch (Throwable ignored) {
            // Not raw-bytes-based - skip.
        }
    }
}
