// Stand-in for Forge's LazyOptional: a capability value made on first use, until invalidated.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);
    private final Supplier<? extends T> supplier;
    private T value;
    private boolean invalid;

    private LazyOptional(Supplier<? extends T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<? extends T> supplier) { return new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    private synchronized T get() {
        if (supplier == null || invalid) return null;
        if (value == null) value = supplier.get();
        return value;
    }

    public boolean isPresent() { return get() != null; }

    public T orElse(T other) {
        T present = get();
        return present != null ? present : other;
    }

    /** The value's owner is gone: from now on nothing is present. */
    public synchronized void invalidate() {
        invalid = true;
        value = null;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }
}
