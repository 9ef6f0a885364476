// Stand-in for Minecraft's number, string and int-array tags (ByteTag, IntTag, LongTag, StringTag,
// IntArrayTag), folded into one class that carries its type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public final class ValueTag implements Tag {
    private final byte type;
    final Object value;

    public ValueTag(byte type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override public byte m_7060_() { return type; }
    @Override public Tag m_6426_() { return value instanceof int[] array ? new ValueTag(type, array.clone()) : this; }

    @Override public void write(DataOutput out) throws IOException {
        switch (type) {
            case TAG_BYTE -> out.writeByte((Byte) value);
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_STRING -> out.writeUTF((String) value);
            default -> {
                int[] array = (int[]) value;
                out.writeInt(array.length);
                for (int v : array) out.writeInt(v);
            }
        }
    }

    @Override public boolean equals(Object other) {
        return other instanceof ValueTag tag && tag.type == type && Objects.deepEquals(tag.value, value);
    }

    @Override public int hashCode() { return value instanceof int[] array ? Arrays.hashCode(array) : Objects.hashCode(value); }

    /**
     * Gives plain values such as 1 or abc, where Minecraft prints SNBT such as 1b or "abc".
     */
    @Override public String toString() { return value instanceof int[] array ? Arrays.toString(array) : String.valueOf(value); }
}
