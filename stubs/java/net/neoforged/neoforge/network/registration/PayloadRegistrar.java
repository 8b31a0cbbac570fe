// Stand-in for NeoForge's PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final Map<ResourceLocation, IPayloadHandler<?>> handlers;

    public PayloadRegistrar(Map<ResourceLocation, IPayloadHandler<?>> handlers) {
        this.handlers = handlers;
    }

    /**
     * Ignores the codec, unlike NeoForge, which registers it to read and write the payload.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        handlers.put(type.id(), handler);
        return this;
    }
}
