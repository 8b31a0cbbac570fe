// Stand-in for Minecraft's Tag: the NBT types the mod meets, written in NBT's binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;

    byte getId();

    void write(DataOutput output) throws IOException;

    /** The NBT type of a stored value: a Tag, or a boxed byte, int, long, float, string or int array. */
    static byte idOf(Object value) {
        if (value instanceof Tag tag) return tag.getId();
        if (value instanceof Byte) return TAG_BYTE;
        if (value instanceof Integer) return TAG_INT;
        if (value instanceof Long) return TAG_LONG;
        if (value instanceof Float) return TAG_FLOAT;
        if (value instanceof String) return TAG_STRING;
        if (value instanceof int[]) return TAG_INT_ARRAY;
        throw new IllegalArgumentException("Not an NBT value: " + value);
    }

    static void writeValue(DataOutput output, Object value) throws IOException {
        switch (idOf(value)) {
            case TAG_BYTE -> output.writeByte((Byte) value);
            case TAG_INT -> output.writeInt((Integer) value);
            case TAG_LONG -> output.writeLong((Long) value);
            case TAG_FLOAT -> output.writeFloat((Float) value);
            case TAG_STRING -> output.writeUTF((String) value);
            case TAG_INT_ARRAY -> {
                int[] array = (int[]) value;
                output.writeInt(array.length);
                for (int i : array) output.writeInt(i);
            }
            default -> ((Tag) value).write(output);
        }
    }

    static Object readValue(DataInput input, byte id) throws IOException {
        switch (id) {
            case TAG_BYTE: return input.readByte();
            case TAG_INT: return input.readInt();
            case TAG_LONG: return input.readLong();
            case TAG_FLOAT: return input.readFloat();
            case TAG_STRING: return input.readUTF();
            case TAG_INT_ARRAY: {
                int[] array = new int[input.readInt()];
                for (int i = 0; i < array.length; i++) array[i] = input.readInt();
                return array;
            }
            case TAG_LIST: return ListTag.read(input);
            case TAG_COMPOUND: return CompoundTag.read(input);
            // Short, double, byte-array and long-array ids, which Minecraft reads, throw here.
            default: throw new IOException("Unknown NBT type " + id);
        }
    }
}
