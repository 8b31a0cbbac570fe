// Stand-in for NeoForge's AdvancedAddEntityPayload: an entity's extra spawn data.
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AdvancedAddEntityPayload(int entityId, byte[] customPayload) implements CustomPacketPayload {
    public static final Type<AdvancedAddEntityPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("neoforge", "advanced_add_entity"));

    public static final StreamCodec<FriendlyByteBuf, AdvancedAddEntityPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AdvancedAddEntityPayload decode(FriendlyByteBuf buffer) {
            return new AdvancedAddEntityPayload(buffer.readVarInt(), buffer.readByteArray());
        }

        @Override
        public void encode(FriendlyByteBuf buffer, AdvancedAddEntityPayload payload) {
            buffer.writeVarInt(payload.entityId());
            buffer.writeByteArray(payload.customPayload());
        }
    };

    @Override
    public Type<AdvancedAddEntityPayload> type() { return TYPE; }
}
