// Stand-in for Minecraft's FriendlyByteBuf: var-ints, byte arrays, strings, resource locations and NBT over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a ByteBuf instead of extending it, unlike Minecraft, so only these methods exist.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() { return source.readableBytes(); }
    public int readerIndex() { return source.readerIndex(); }
    public boolean release() { return source.release(); }

    public ByteBuf readBytes(byte[] destination) { return source.readBytes(destination); }
    public ByteBuf writeBytes(byte[] bytes) { return source.writeBytes(bytes); }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        int length = readVarInt();
        // Throws IndexOutOfBoundsException; Minecraft's readByteArray throws DecoderException for
        // a length past the readable bytes.
        if (length < 0 || length > readableBytes()) {
            throw new IndexOutOfBoundsException("Byte array of " + length + " bytes, " + readableBytes() + " readable");
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    /**
     * No length limit in this stub; Minecraft's readUtf and writeUtf reject strings over 32767
     * characters.
     */
    public FriendlyByteBuf writeUtf(String value) { return writeByteArray(value.getBytes(StandardCharsets.UTF_8)); }
    public String readUtf() { return new String(readByteArray(), StandardCharsets.UTF_8); }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation location) { return writeUtf(location.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }

    /** A type byte, then the tag; a null tag is a single end byte. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try (DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(source))) {
            out.writeByte(tag == null ? Tag.TAG_END : tag.getId());
            if (tag != null) tag.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /**
     * No byte quota here, unlike Minecraft's NbtAccounter.
     */
    public CompoundTag readNbt() {
        try {
            DataInputStream in = new DataInputStream(new ByteBufInputStream(source));
            byte type = in.readByte();
            if (type == Tag.TAG_END) return null;
            if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound, was " + type);
            return (CompoundTag) Tag.readValue(in, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
