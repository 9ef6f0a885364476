/*
 * Coordinates outer transactions with an exclusive capture: each transaction registers under its
 * id and thread, and a capture waits until none remain while new ones wait for it to close. One
 * lock guards all state, and one condition wakes waiters on every change. Callers pair enter with
 * leave and close each returned Capture.
 */
package dev.cyvilin.digitalstorage.storage;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class TransactionRegistry {

    private final ReentrantLock LOCK = new ReentrantLock();
    private final Condition CHANGED = LOCK.newCondition();
    /**
     * Keyed by identity, so equal but distinct ids count as separate transactions.
     */
    private final Map<TransactionId, Thread> ACTIVE = new IdentityHashMap<>();
    private final Set<TransactionId> GENERATION_MARKED = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean capturing;
    private Thread captureOwner;
    private boolean shuttingDown;

    /**
     * Returns false for an already active id, so only the call that got true should leave. A
     * thread already holding a transaction, or owning the capture, skips the wait, avoiding
     * deadlock with a capture waiting on that thread.
     */
    public boolean enter(TransactionId outerId) {
        LOCK.lock();
        try {
            if (this.ACTIVE.containsKey(outerId)) {
                return false;
            }

            if (this.shuttingDown && !this.ACTIVE.containsValue(Thread.currentThread())) {
                throw new IllegalStateException("Storage is shutting down");
            }

            while (this.capturing && this.captureOwner != Thread.currentThread()
                    && !this.ACTIVE.containsValue(Thread.currentThread())) {
                this.CHANGED.awaitUninterruptibly();
                // Rechecked after each wake, since beginShutdown signals waiters.
                if (this.shuttingDown && !this.ACTIVE.containsValue(Thread.currentThread())) {
                    throw new IllegalStateException("Storage is shutting down");
                }
            }

            this.ACTIVE.put(outerId, Thread.currentThread());
            return true;

        } finally {
            LOCK.unlock();
        }

    }

    void beginShutdown() {
        LOCK.lock();
        try {
            this.shuttingDown = true;
            this.CHANGED.signalAll();
        } finally {
            LOCK.unlock();
        }
    }

    public void leave(TransactionId outerId) {
        LOCK.lock();
        try {
            // Only a registered id signals, so repeated leave calls do nothing.
            if (this.ACTIVE.remove(outerId) != null) {
                this.GENERATION_MARKED.remove(outerId);
                this.CHANGED.signalAll();
            }

        } finally {
            LOCK.unlock();
        }
    }

    /**
     * True for a null or inactive id; an active id gets true only once until it leaves.
     */
    boolean markGeneration(TransactionId id) {
        LOCK.lock();
        try {
            return id == null || !ACTIVE.containsKey(id) || GENERATION_MARKED.add(id);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Both phases share one deadline: wait out any other capture, then claim capturing so new
     * entries block and the active set can drain. Returns null on timeout.
     */
    public Capture tryCapture(long timeout, TimeUnit unit) throws InterruptedException {
        long remaining = unit.toNanos(timeout);
        LOCK.lockInterruptibly();
        try {
            while (this.capturing) {
                if (remaining <= 0L) {
                    return null;
                }
                remaining = this.CHANGED.awaitNanos(remaining);
            }

            this.capturing = true;
            this.captureOwner = Thread.currentThread();

            try {
                while (!this.ACTIVE.isEmpty()) {
                    // Releases the claim so blocked enter calls resume.
                    if (remaining <= 0L) {
                        this.capturing = false;
                        this.captureOwner = null;
                        this.CHANGED.signalAll();
                        return null;
                    }
                    remaining = this.CHANGED.awaitNanos(remaining);
                }

                return new Capture();
            } catch (InterruptedException | RuntimeException e) {
                this.capturing = false;
                this.captureOwner = null;
                this.CHANGED.signalAll();
                throw e;
            }
        } finally {
            LOCK.unlock();
        }
    }

    public final class Capture implements AutoCloseable {

        private boolean closed;

        private Capture() {
        }

        @Override
        public void close() {
            LOCK.lock();
            try {
                // A second close is a no-op, so it cannot end a later capture.
                if (!this.closed) {
                    this.closed = true;
                    capturing = false;
                    captureOwner = null;
                    CHANGED.signalAll();
                }
            } finally {
                LOCK.unlock();
            }
        }
    }

}
