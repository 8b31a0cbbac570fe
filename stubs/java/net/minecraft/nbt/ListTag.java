// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() { return TAG_LIST; }

    public byte getElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }
    /**
     * Accepts any tag; Minecraft throws when its type differs from the list's element type.
     */
    public boolean add(Tag tag) { return list.add(tag); }
    public int size() { return list.size(); }
    public boolean isEmpty() { return list.isEmpty(); }
    public CompoundTag getCompound(int index) { return list.get(index) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(getElementType());
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    static ListTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        ListTag tag = new ListTag();
        for (int i = 0; i < size; i++) tag.list.add((Tag) Tag.readValue(input, type));
        return tag;
    }
}
