// Stand-in for Minecraft's net.minecraft.network.chat.Component: a translatable or literal text.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Component {
    private final String key;
    private final Object[] args;

    private Component(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public static Component m_237113_(String text) { return new Component(text, null); }
    public static Component m_237115_(String key) { return new Component(key, new Object[0]); }
    public static Component m_237110_(String key, Object... args) { return new Component(key, args); }

    /** With no language files loaded, a translation shows as its key followed by its arguments. */
    public String getString() {
        if (args == null || args.length == 0) return key;
        // Minecraft shows only the key for an untranslated text, without the arguments.
        return key + Arrays.stream(args).map(arg -> arg instanceof Component c ? c.getString() : String.valueOf(arg))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    @Override public String toString() { return getString(); }
}
