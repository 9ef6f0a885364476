// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: data that a level keeps
// in a file of its own, written as {data: ..., DataVersion} when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;

public abstract class SavedData {
    private boolean dirty;

    /** Writes the data into the tag. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { m_77760_(true); }
    public void m_77760_(boolean dirty) { this.dirty = dirty; }
    public boolean m_77764_() { return dirty; }

    public void m_77757_(File file) {
        if (!m_77764_()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        NbtUtils.m_264171_(root);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            // Rethrows the failure and leaves the data dirty; Minecraft's save logs it and clears
            // the dirty flag anyway.
            throw new UncheckedIOException(e);
        }
        m_77760_(false);
    }
}
