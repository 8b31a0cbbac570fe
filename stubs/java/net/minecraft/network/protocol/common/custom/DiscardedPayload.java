// Stand-in for Minecraft's DiscardedPayload: a payload of a type the receiver does not know.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public record DiscardedPayload(ResourceLocation id) implements CustomPacketPayload {
    @Override
    public Type<DiscardedPayload> type() { return new Type<>(id); }
}
