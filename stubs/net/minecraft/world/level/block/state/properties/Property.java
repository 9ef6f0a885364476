// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block
// state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    @SafeVarargs
    protected Property(String name, T... values) {
        this.name = name;
        this.values = List.of(values);
    }

    public String m_61708_() { return name; }
    public List<T> m_6908_() { return values; }

    /** The value's saved name. */
    public String valueName(T value) { return value.toString().toLowerCase(java.util.Locale.ROOT); }

    public Optional<T> m_6215_(String valueName) {
        return values.stream().filter(value -> valueName(value).equals(valueName)).findFirst();
    }
}
