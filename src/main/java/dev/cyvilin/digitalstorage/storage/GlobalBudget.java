/*
 * Enforces a byte limit over a committed total plus pending per-transaction deltas. Without a
 * scope, tryReserve and release change committedBytes at once. With a scope, enlist walks the
 * scope's transaction path, creates one BudgetTx per TransactionId and registers a completion
 * callback. On commit, complete folds a nested delta into its parent and a top-level delta into
 * committedBytes; on rollback it drops the delta. The limit comes from a supplier that can change
 * between reservation and commit. Arithmetic or bound errors call fail, after which tryReserve
 * refuses every request. All shared state is guarded by this object's monitor.
 */
package dev.cyvilin.digitalstorage.storage;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

import org.slf4j.Logger;

public final class GlobalBudget {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Identity keys: TransactionIds are matched by reference, not by equals.
     */
    private final Map<TransactionId, BudgetTx> open =
            new IdentityHashMap<>();
    private final LongSupplier maxBytes;
    private long committedBytes;
    private boolean failed;

    /**
     * Pending change for one transaction; the scope can save delta through snapshot and later put
     * it back through restore.
     */
    private final class BudgetTx implements MutationParticipant<Long> {
        final TransactionId parent;
        final List<LongSupplier> commitReleases = new ArrayList<>();
        /**
         * Can go negative when a scoped release exceeds that transaction's reservations.
         */
        long delta;
        /**
         * Highest limit that admitted any reservation in this transaction or in a committed child;
         * complete compares it with the limit in force at commit.
         */
        long admittedLimit;

        BudgetTx(TransactionId parent) { this.parent = parent; }

        @Override
        public Long snapshot() {
            synchronized (GlobalBudget.this) { return delta; }
        }

        @Override
        public void restore(Long previous) {
            synchronized (GlobalBudget.this) { delta = previous; }
        }

        @Override
        public void committed() { }
    }

    public GlobalBudget(long committedBytes, long maxBytes) {
        if (committedBytes < 0 || maxBytes < 0)
            throw new IllegalArgumentException("Negative budget");
        this.committedBytes = committedBytes;
        // A fixed limit; the supplier constructor lets the limit change over time.
        this.maxBytes = () -> maxBytes;
    }

    public GlobalBudget(long committedBytes, LongSupplier maxBytes) {
        if (committedBytes < 0) throw new IllegalArgumentException("Negative budget");
        this.committedBytes = committedBytes;
        this.maxBytes = Objects.requireNonNull(maxBytes);
    }

    public synchronized long committedBytes() { return committedBytes; }
    public long maxBytes() {return maxBytes.getAsLong();}
    public synchronized boolean failed() { return failed; }

    public synchronized void addLoaded(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Negative loaded bytes");
        // On overflow the budget is marked failed and the exception still reaches the caller.
        try { committedBytes = Math.addExact(committedBytes, bytes); }
        catch (ArithmeticException e) { fail("Loaded budget overflow", e); throw e; }
    }

    public synchronized boolean tryReserve(long bytes, MutationScope scope) {
        if (bytes < 0) throw new IllegalArgumentException("Negative reservation");
        // Once failed, every reservation is refused.
        if (failed) return false;
        BudgetTx own = scope == null ? null : enlist(scope);
        try {
            // Other open transactions count only with their pending growth, never with pending releases.
            long projected = Math.addExact(committedBytes,
                    own == null ? 0L : own.delta);
            for (BudgetTx tx : open.values())
                if (tx != own)
                    projected = Math.addExact(projected, Math.max(0L, tx.delta));
            long limit = maxBytes();
            // Example: committed 100, own delta 20, another open delta 30 and a third at -10 give
            // projected 150; with limit 200, 50 bytes fit and 51 do not. Comparing bytes with
            // limit - projected avoids overflowing projected + bytes.
            if (limit < 0 || projected > limit || bytes > limit - projected) return false;
            // An unscoped reservation becomes committed at once and cannot be rolled back.
            if (own == null) committedBytes = Math.addExact(committedBytes, bytes);
            else {
                own.delta = Math.addExact(own.delta, bytes);
                own.admittedLimit = Math.max(own.admittedLimit, limit);
            }
            return true;
        } catch (ArithmeticException e) {
            fail("Budget arithmetic overflow", e);
            return false;
        }
    }

    public synchronized void release(long bytes, MutationScope scope) {
        if (bytes < 0) throw new IllegalArgumentException("Negative release");
        try {
            if (scope == null) {
                long next = Math.subtractExact(committedBytes, bytes);
                if (next < 0) throw new IllegalStateException("Negative committed budget");
                committedBytes = next;
            } else {
                BudgetTx tx = enlist(scope);
                // A scoped release only lowers the pending delta; it affects committedBytes only
                // if the transaction commits.
                tx.delta = Math.subtractExact(tx.delta, bytes);
            }
        } catch (ArithmeticException | IllegalStateException e) {
            fail("Budget release failed", e);
            throw e;
        }
    }

    synchronized void releaseOnCommit(MutationScope scope,
                                      LongSupplier release) {
        // The supplier is called only if this transaction commits, and its result is subtracted
        // from the delta at that point.
        enlist(scope).commitReleases.add(Objects.requireNonNull(release));
    }

    private BudgetTx enlist(MutationScope scope) {
        TransactionId parent = null;
        // The path is read from root to current transaction: each id's parent is the id before it.
        // An id seen again under a different parent is rejected.
        for (TransactionId id : scope.transactionPath()) {
            BudgetTx tx = open.get(id);
            if (tx == null) {
                tx = new BudgetTx(parent);
                open.put(id, tx);
                try {
                    scope.onCompletion(id, committed -> complete(id, committed));
                } catch (RuntimeException e) {
                    // Removes the entry if callback registration fails, so it is not left with no
                    // way to complete.
                    open.remove(id);
                    throw e;
                }
            } else if (tx.parent != parent)
                throw new IllegalStateException("Transaction parent changed");
            parent = id;
        }
        BudgetTx result = open.get(scope.transactionId());
        if (result == null)
            throw new IllegalStateException("Transaction path omitted current transaction");
        scope.enlist(result);
        return result;
    }

    private synchronized void complete(TransactionId id, boolean commit) {
        BudgetTx tx = open.remove(id);
        // Rollback needs no work beyond removing the entry, because pending deltas never touched
        // committedBytes.
        if (tx == null || !commit) return;
        try {
            for (LongSupplier release : tx.commitReleases) {
                long bytes = release.getAsLong();
                if (bytes < 0) throw new IllegalStateException("Negative withdrawal release");
                tx.delta = Math.subtractExact(tx.delta, bytes);
            }
            // Nested transactions fold their delta into the parent instead of the committed total.
            if (tx.parent != null) {
                BudgetTx parent = open.get(tx.parent);
                if (parent == null)
                    throw new IllegalStateException("Parent budget transaction closed first");
                parent.delta = Math.addExact(parent.delta, tx.delta);
                parent.admittedLimit = Math.max(parent.admittedLimit,
                        tx.admittedLimit);
                return;
            }
            long next = Math.addExact(committedBytes, tx.delta);
            if (next < 0)
                throw new IllegalStateException("Committed budget outside safe bounds");
            // The total is stored before the limit check, so a failure below leaves it at next.
            committedBytes = next;
            long currentLimit = maxBytes();
            // Exceeding the limit is tolerated only if the limit shrank after the reservation was admitted.
            if (next > currentLimit && tx.delta > 0
                    && currentLimit >= tx.admittedLimit)
                throw new IllegalStateException("Committed budget exceeds limit");
        } catch (ArithmeticException | IllegalStateException e) {
            fail("Budget transaction completion failed", e);
        }
    }

    private void fail(String message, RuntimeException exception) {
        failed = true;
        LOGGER.error("{}; budget is now read-only", message, exception);
    }
}
