// Stand-in for Minecraft's net.minecraft.nbt.Tag: a node of the NBT tree.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;

    /** The tag's type id. */
    byte m_7060_();

    /** A deep copy. */
    Tag m_6426_();

    void write(DataOutput out) throws IOException;

    /** Reads the payload of a tag whose type id is already known. */
    static Tag read(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (type) {
            case TAG_BYTE: return new ValueTag(type, in.readByte());
            case TAG_INT: return new ValueTag(type, in.readInt());
            case TAG_LONG: return new ValueTag(type, in.readLong());
            case TAG_STRING: return new ValueTag(type, in.readUTF());
            case TAG_INT_ARRAY: {
                int[] values = new int[checkedLength(in.readInt())];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return new ValueTag(type, values);
            }
            case TAG_LIST: {
                byte element = in.readByte();
                int length = checkedLength(in.readInt());
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) list.add(read(element, in, depth + 1));
                list.elementType = length == 0 ? element : list.elementType;
                return list;
            }
            case TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entry = in.readByte(); entry != 0; entry = in.readByte()) {
                    String key = in.readUTF();
                    compound.m_128365_(key, read(entry, in, depth + 1));
                }
                return compound;
            }
            // Short, float, double, byte-array and long-array tags, which Minecraft reads, end up
            // here as unknown types.
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int checkedLength(int length) throws IOException {
        if (length < 0 || length > 1 << 24) throw new IOException("Bad NBT length " + length);
        return length;
    }
}
