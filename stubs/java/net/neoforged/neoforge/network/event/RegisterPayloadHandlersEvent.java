// Stand-in for NeoForge's RegisterPayloadHandlersEvent.
package net.neoforged.neoforge.network.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final Map<ResourceLocation, IPayloadHandler<?>> handlers = new HashMap<>();

    /**
     * The version is ignored here; NeoForge keeps it on the registrar.
     */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(handlers); }

    /** The handler registered for each payload type, the one an arriving payload is handed to. */
    public Map<ResourceLocation, IPayloadHandler<?>> handlers() { return handlers; }
}
