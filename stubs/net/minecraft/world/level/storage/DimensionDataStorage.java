// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: the saved data of
// one level, one file each under the world's data/ folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File folder;

    public DimensionDataStorage(File folder) {
        this.folder = folder;
    }

    private File file(String name) { return new File(folder, name + ".dat"); }

    /** The cached or loaded data; null when its file is missing or can't be read. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File file = file(name);
        if (!file.exists()) return null;
        try {
            T data = loader.apply(NbtIo.m_128937_(file).m_128469_("data"));
            // Only found data is cached, so a missing or unreadable file is looked up again on
            // each call; Minecraft's storage also remembers the miss.
            if (data != null) cache.put(name, data);
            return data;
        } catch (Exception e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    /** Like Minecraft's computeIfAbsent: loads, or else creates and keeps new data. */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, java.util.function.Supplier<T> factory, String name) {
        T data = m_164858_(loader, name);
        if (data == null) {
            data = factory.get();
            m_164855_(name, data);
        }
        return data;
    }

    public void m_164855_(String name, SavedData data) { cache.put(name, data); }

    public void m_78151_() {
        cache.forEach((name, data) -> {
            try {
                data.m_77757_(file(name));
            } catch (RuntimeException e) {
                LOGGER.error("Could not save data {}", name, e);
            }
        });
    }
}
