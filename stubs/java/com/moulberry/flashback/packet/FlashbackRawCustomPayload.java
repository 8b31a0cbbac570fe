// Stand-in for Flashback's FlashbackRawCustomPayload: a custom payload kept as its raw bytes (id, then body).
package com.moulberry.flashback.packet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FlashbackRawCustomPayload(byte[] packetBytes, boolean saveToDisk) implements CustomPacketPayload {
    public static final Type<FlashbackRawCustomPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("flashback", "raw_custom_payload"));

    public static final StreamCodec<FriendlyByteBuf, FlashbackRawCustomPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FlashbackRawCustomPayload decode(FriendlyByteBuf buffer) {
            return new FlashbackRawCustomPayload(buffer.readByteArray(), false);
        }

        @Override
        public void encode(FriendlyByteBuf buffer, FlashbackRawCustomPayload payload) {
            buffer.writeByteArray(payload.packetBytes());
        }
    };

    @Override
    public Type<FlashbackRawCustomPayload> type() { return TYPE; }
}
