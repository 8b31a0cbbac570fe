// Stand-in for Minecraft's CompoundTag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    /**
     * Matches the exact id only; Minecraft's contains also lets type 99 match any numeric tag.
     */
    public boolean contains(String key, int type) { return tags.containsKey(key) && Tag.idOf(tags.get(key)) == type; }
    public void remove(String key) { tags.remove(key); }

    /**
     * Returns the new tag; Minecraft's put returns the one it replaced, or null.
     */
    public Tag put(String key, Tag value) {
        tags.put(key, value);
        return value;
    }

    /**
     * Values from putInt and the other primitive setters give null here; Minecraft returns them as
     * tags.
     */
    public Tag get(String key) { return tags.get(key) instanceof Tag tag ? tag : null; }

    public void putString(String key, String value) { tags.put(key, value); }
    public void putInt(String key, int value) { tags.put(key, value); }
    public void putLong(String key, long value) { tags.put(key, value); }
    public void putFloat(String key, float value) { tags.put(key, value); }
    public void putByte(String key, byte value) { tags.put(key, value); }
    public void putBoolean(String key, boolean value) { tags.put(key, (byte) (value ? 1 : 0)); }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        tags.put(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public String getString(String key) { return tags.get(key) instanceof String s ? s : ""; }
    /**
     * Needs an Integer; Minecraft converts any stored numeric tag.
     */
    public int getInt(String key) { return tags.get(key) instanceof Integer i ? i : 0; }
    public long getLong(String key) { return tags.get(key) instanceof Long l ? l : 0L; }
    public float getFloat(String key) { return tags.get(key) instanceof Float f ? f : 0F; }
    public byte getByte(String key) { return tags.get(key) instanceof Byte b ? b : 0; }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag getList(String key, int elementType) {
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType) ? list : new ListTag();
    }

    public UUID getUUID(String key) {
        int[] a = (int[]) tags.get(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            output.writeByte(Tag.idOf(entry.getValue()));
            output.writeUTF(entry.getKey());
            Tag.writeValue(output, entry.getValue());
        }
        output.writeByte(TAG_END);
    }

    static CompoundTag read(DataInput input) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte id = input.readByte(); id != TAG_END; id = input.readByte()) {
            String key = input.readUTF();
            tag.tags.put(key, Tag.readValue(input, id));
        }
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && Arrays.deepEquals(flat(), tag.flat());
    }

    @Override
    public int hashCode() { return Arrays.deepHashCode(flat()); }

    private Object[] flat() {
        return tags.entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray();
    }
}
