// Stand-in for Minecraft's FriendlyByteBuf: the bytes of one network message, read back in the
// order they were written. Only the var-int and compound tag members that the mod calls.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteArrayInputStream read;

    /** Reading starts once writing is done, from everything written. */
    private ByteArrayInputStream in() {
        if (read == null) read = new ByteArrayInputStream(written.toByteArray());
        return read;
    }

    /** Seven bits a byte, lowest first; the high bit says another byte follows. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            written.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        written.write(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int next = in().read();
            if (next < 0) throw new IndexOutOfBoundsException("Message ended inside a var-int");
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IllegalStateException("Var-int longer than 5 bytes");
    }

    /**
     * A null tag throws here; Minecraft writes a lone end byte, which its reader gives back as
     * null.
     */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        try {
            NbtIo.m_128941_(tag, new DataOutputStream(written));
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return this;
    }

    /**
     * No size limit applies here, whereas Minecraft caps a tag read from a message at 2 MiB.
     */
    public CompoundTag m_130260_() {
        try {
            return NbtIo.m_128928_(new DataInputStream(in()));
        } catch (IOException malformed) {
            throw new UncheckedIOException(malformed);
        }
    }
}
