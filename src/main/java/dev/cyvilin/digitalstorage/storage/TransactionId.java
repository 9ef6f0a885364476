package dev.cyvilin.digitalstorage.storage;

import java.util.concurrent.atomic.AtomicLong;

/** Opaque identity for a transaction. */
public final class TransactionId {
    private static final AtomicLong NEXT = new AtomicLong();
    private static final ThreadLocal<TransactionId> CALLBACK_CONTEXT = new ThreadLocal<>();
    /**
     * Ids start at 1 and are unique within the JVM.
     */
    private final long value = NEXT.incrementAndGet();

    static TransactionId callbackContext() {
        return CALLBACK_CONTEXT.get();
    }

    // Runs the callback with the given id as the thread's context, restoring the previous one afterwards.
    static void runCallback(TransactionId id, Runnable callback) {
        // The previous context is saved so nested callbacks restore the outer id.
        TransactionId previous = CALLBACK_CONTEXT.get();
        // A null id clears the context for the duration of the callback.
        if (id == null) CALLBACK_CONTEXT.remove();
        else CALLBACK_CONTEXT.set(id);
        try {
            callback.run();
        } finally {
            if (previous == null) CALLBACK_CONTEXT.remove();
            else CALLBACK_CONTEXT.set(previous);
        }
    }

    @Override public String toString() { return "transaction-" + value; }
}
