// Stand-in for Minecraft's net.minecraft.core.Registry: values by id, both ways.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Misses give null; Minecraft's defaulted block and item registries give their default entry
 * instead.
 */
public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new LinkedHashMap<>();

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** The value's id, or null when it isn't registered. */
    public synchronized ResourceLocation m_7981_(T value) { return ids.get(value); }

    /** The value registered under an id, or null. */
    public synchronized T m_7745_(ResourceLocation id) { return byId.get(id); }
}
