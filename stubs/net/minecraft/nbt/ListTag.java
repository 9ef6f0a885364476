// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a list of tags that share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public final class ListTag extends ArrayList<Tag> implements Tag {
    byte elementType;

    /**
     * Only this add checks the element type; set and add at an index go unchecked here, while
     * Minecraft checks them too.
     */
    @Override public boolean add(Tag tag) {
        if (isEmpty()) elementType = tag.m_7060_();
        else if (tag.m_7060_() != elementType) throw new UnsupportedOperationException("Mixed NBT list types");
        return super.add(tag);
    }

    @Override public byte m_7060_() { return TAG_LIST; }

    /** The type id of the elements. */
    public byte m_7264_() { return elementType; }

    /** The compound at an index, or an empty one when there is none. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : this) copy.add(tag.m_6426_());
        copy.elementType = elementType;
        return copy;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(isEmpty() ? 0 : elementType);
        out.writeInt(size());
        for (Tag tag : this) tag.write(out);
    }
}
