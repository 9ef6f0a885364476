// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: stamps the data version on saved files.
package net.minecraft.nbt;

public final class NbtUtils {
    /** The data version of the game that the stand-ins stand in for. */
    public static final int DATA_VERSION = 3465;

    private NbtUtils() {}

    public static CompoundTag m_264171_(CompoundTag tag) {
        tag.m_128405_("DataVersion", DATA_VERSION);
        return tag;
    }
}
