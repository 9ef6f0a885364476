// Stand-in for Minecraft's StateDefinition: the properties a block's states have.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    final Map<String, Property<?>> properties = new LinkedHashMap<>();

    public StateDefinition add(Property<?>... added) {
        // A repeated name replaces the earlier property; Minecraft's builder throws on a duplicate
        // instead.
        for (Property<?> property : added) properties.put(property.m_61708_(), property);
        return this;
    }

    /** The property of that name, or null. */
    public Property<?> m_61081_(String name) { return properties.get(name); }

    public Iterable<Property<?>> properties() { return properties.values(); }
}
