/*
 * Runs a fixed sequence of concurrency and accounting scenarios against GlobalBudget,
 * LedgerTransaction, VolumeLedger and TransactionRegistry, and stops at the first failed check
 * because expect throws IllegalStateException. Each scenario builds its own budgets, ledgers and
 * registries, so no state carries from one scenario to the next. Worker threads coordinate through
 * CountDownLatch pairs and keep their first Throwable in an AtomicReference, because an exception
 * thrown on a worker would otherwise never reach run's caller. Byte limits are either 186
 * multiples or multiples of what m_263179_ returns for an encoded key, so every expectation
 * compares committedBytes against an exact value.
 */
package dev.cyvilin.digitalstorage.storage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.world.item.Items;

/** Transaction, budget and affected-volume concurrency checks. */
public final class TransactionBudgetSelfTest {
    /**
     * Not instantiable; every check is a static method.
     */
    private TransactionBudgetSelfTest() {}

    /**
     * The order matters only for reporting: the first failing scenario throws and the later ones,
     * including SnapshotCoordinatorSelfTest, do not run.
     */
    public static void run() {
        nestedDeltas();
        concurrentTransactions();
        captureGate();
        captureBlocksNewEntries();
        realLedgerBudgetAndRootIsolation();
        sameVolumeConflictAndRetry();
        concurrentVolumeStress();
        exceptionReleasesVolume();
        distinctVolumesCanOverlap();
        loadedGlobalOverBudget();
        budgetLimitReload();
        SnapshotCoordinatorSelfTest.run();
    }

    /**
     * The limit comes from a supplier here, so it can change between calls; the checks trace 186
     * committed under 372, then 372 committed, then a drop to 186 that leaves the budget over its
     * limit.
     */
    private static void budgetLimitReload() {
        var limit = new AtomicLong(372);
        var budget = new GlobalBudget(186, limit::get);
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(budget.tryReserve(186, tx), "initial dynamic budget rejected");
            tx.commit();
        }
        limit.set(186);
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            // While committed bytes (372) exceed the new limit (186), even a zero-byte reservation
            // must be refused, yet the release that follows must still go through.
            expect(!budget.tryReserve(0, tx), "reloaded lower budget accepted an increase");
            budget.release(186, tx);
            tx.commit();
        }
        // After the release, 186 committed equals the reloaded limit of 186, and failed() must
        // stay false because shrinking was allowed.
        expect(budget.committedBytes() == 186 && budget.maxBytes() == 186 && !budget.failed(),
                "reloaded budget or extraction failed");
        limit.set(372);
        var inFlight = new GlobalBudget(0, limit::get);
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(inFlight.tryReserve(372, tx), "pre-reload reservation failed");
            // The limit drops after the reservation but before commit, so the commit has to accept
            // a delta that was valid when it was reserved.
            limit.set(186);
            tx.commit();
        }
        expect(inFlight.committedBytes() == 372 && !inFlight.failed(),
                "reload made a valid in-flight reservation permanently read-only");
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            // With 372 committed against 186, growth is refused; releasing 186 brings committed
            // exactly to the limit.
            expect(!inFlight.tryReserve(0, tx), "over-budget increase after reload accepted");
            inFlight.release(186, tx);
            tx.commit();
        }
        expect(inFlight.committedBytes() == 186 && !inFlight.failed(), "over-budget extraction after reload failed");
    }

    /**
     * Uses a limit of one key's encoded size, then loads two keys so the accounted total already
     * exceeds it before any transaction runs.
     */
    private static void loadedGlobalOverBudget() {
        var stone = ItemKey.of(Items.f_41905_);
        var dirt = ItemKey.of(Items.f_42329_);
        long limit = ItemKeyCodec.write(stone).m_263179_();
        var budget = new GlobalBudget(0, limit);
        var ledger = new VolumeLedger(() -> {}, 8);
        ledger.load(stone, 5);
        ledger.load(dirt, 3);
        // Loaded entries exist before accounting is attached, so the budget is expected to count
        // them at attach time; the check below confirms the total is over the limit.
        ledger.attachAccounting(budget, new TransactionRegistry());
        expect(budget.committedBytes() > limit, "over-budget fixture did not exceed limit");
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            // Even a key that already has an entry gets 0 accepted while the budget is over its
            // limit.
            expect(ledger.insert(stone, 1, tx) == 0, "over-budget existing variant accepted more items");
            expect(ledger.extract(dirt, 3, tx) == 3, "over-budget extraction rejected");
            tx.commit();
        }
        // Emptying all 3 dirt is expected to free dirt's share, leaving committed equal to the
        // stone key's size while stone keeps its 5.
        expect(budget.committedBytes() == limit && ledger.amountOf(stone) == 5,
                "over-budget extraction accounting failed");
    }

    /**
     * Two ledgers share one budget sized for two keys and one registry; each insert must not wait
     * for the other ledger's transaction to finish.
     */
    private static void distinctVolumesCanOverlap() {
        var key = ItemKey.of(Items.f_41905_);
        long bytes = ItemKeyCodec.write(key).m_263179_();
        var registry = new TransactionRegistry();
        var budget = new GlobalBudget(0, 2 * bytes);
        var left = new VolumeLedger(() -> {}, 4);
        var right = new VolumeLedger(() -> {}, 4);
        left.attachAccounting(budget, registry);
        right.attachAccounting(budget, registry);
        var both = new CountDownLatch(2);
        var failure = new AtomicReference<Throwable>();
        // Each thread inserts, then waits for both inserts before committing; if the second insert
        // blocked until the first commit, the latch would time out after 3 seconds and report
        // serialization.
        Consumer<VolumeLedger> run = ledger -> {
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                expect(ledger.insert(key, 1, tx) == 1, "distinct volume insert failed");
                both.countDown();
                expect(both.await(3, TimeUnit.SECONDS), "different volumes serialized");
                tx.commit();
            } catch (Throwable e) {
                failure.compareAndSet(null, e);
            }
        };
        var a = new Thread(() -> run.accept(left), "dsc-distinct-a");
        var b = new Thread(() -> run.accept(right), "dsc-distinct-b");
        a.start();
        b.start();
        join(a);
        join(b);
        expect(failure.get() == null && left.amountOf(key) == 1 && right.amountOf(key) == 1
                && budget.committedBytes() == 2 * bytes,
                "distinct volume overlap failed: " + failure.get());
    }

    /**
     * Throws inside an open transaction so try-with-resources closes it uncommitted, then checks
     * that the ledger accepts a new transaction afterward.
     */
    private static void exceptionReleasesVolume() {
        var key = ItemKey.of(Items.f_41905_);
        var ledger = new VolumeLedger(() -> {}, 8);
        var closed = LedgerTransaction.open();
        try (LedgerTransaction ignored = closed) {
            expect(ledger.insert(key, 1, closed) == 1, "exception fixture insert");
            throw new IllegalArgumentException("injected mutation failure");
        } catch (IllegalArgumentException expected) {
            expect("injected mutation failure".equals(expected.getMessage()), "unexpected exception");
            closed.close();
        }
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(ledger.insert(key, 1, tx) == 1, "exception left volume occupied");
            tx.commit();
        }
        // A final count of 1 rather than 2 shows the first insert was rolled back when the
        // exception ended its transaction.
        expect(ledger.amountOf(key) == 1, "exception rollback changed items");
    }

    /**
     * Four workers each need 100 accepted single-item inserts into one ledger; the key is loaded
     * first, so later inserts reuse an existing entry and fit the one-key budget.
     */
    private static void concurrentVolumeStress() {
        var key = ItemKey.of(Items.f_41905_);
        var ledger = new VolumeLedger(() -> {}, 8);
        ledger.load(key, 1);
        ledger.attachAccounting(new GlobalBudget(0, ItemKeyCodec.write(key).m_263179_()), new TransactionRegistry());
        var failure = new AtomicReference<Throwable>();
        var workers = new Thread[4];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(() -> {
                try {
                    int accepted = 0;
                    int attempts = 0;
                    while (accepted < 100) {
                        if (++attempts > 200_000) throw new IllegalStateException("too many retries");
                        try (LedgerTransaction tx = LedgerTransaction.open()) {
                            // A 0 result means another worker's transaction holds the volume; the
                            // uncommitted transaction closes and the loop retries.
                            if (ledger.insert(key, 1, tx) != 0) {
                                tx.commit();
                                accepted++;
                            }
                        }
                        // (attempts & 63) is 0 on every 64th attempt, so the worker yields at 64,
                        // 128 and so on to let contenders progress.
                        if ((attempts & 63) == 0) Thread.yield();
                    }
                } catch (Throwable e) {
                    failure.compareAndSet(null, e);
                }
            }, "dsc-volume-stress-" + i);
            workers[i].start();
        }
        for (var worker : workers) join(worker);
        // 1 loaded plus 4 workers times 100 accepted gives exactly 401; any lost or doubled insert
        // changes the total.
        expect(failure.get() == null && ledger.amountOf(key) == 401,
                "concurrent mutations lost items: " + failure.get());
    }

    /**
     * One thread holds the volume with an open transaction while a second thread's mutations on
     * the same ledger must be refused and counted as conflicts.
     */
    private static void sameVolumeConflictAndRetry() {
        var stone = ItemKey.of(Items.f_41905_);
        long bytes = ItemKeyCodec.write(stone).m_263179_();
        var budget = new GlobalBudget(0, bytes);
        var ledger = new VolumeLedger(() -> {}, 8);
        ledger.load(stone, 1);
        ledger.attachAccounting(budget, new TransactionRegistry());

        var occupied = new CountDownLatch(1);
        var checked = new CountDownLatch(1);
        var failure = new AtomicReference<Throwable>();
        var first = new Thread(() -> {
            try (LedgerTransaction tx1 = LedgerTransaction.open()) {
                expect(ledger.insert(stone, 1, tx1) == 1, "first insert failed");
                // The nested child re-enters the same volume but closes without commit, so its
                // insert is undone and only tx1's insert remains visible.
                try (LedgerTransaction child = tx1.openNested()) {
                    expect(ledger.insert(stone, 1, child) == 1, "nested reentry failed");
                }
                occupied.countDown();
                // tx1 is never committed, so when this thread finishes its insert rolls back and
                // the count returns to the loaded 1.
                expect(checked.await(3, TimeUnit.SECONDS), "conflict test timed out");
            } catch (Throwable e) {
                failure.compareAndSet(null, e);
            }
        }, "dsc-volume-owner-test");
        var second = new Thread(() -> {
            try {
                expect(occupied.await(3, TimeUnit.SECONDS), "owner did not start");
                try (LedgerTransaction tx1 = LedgerTransaction.open()) {
                    expect(ledger.insert(stone, 1, tx1) == 0 && ledger.extract(stone, 1, tx1) == 0,
                            "concurrent mutation was accepted");
                    // While tx1 is still open, amountOf reports 2 (loaded 1 plus tx1's insert) and
                    // the budget stays at one key's size.
                    expect(ledger.amountOf(stone) == 2 && budget.committedBytes() == bytes,
                            "conflict changed data or budget");
                    tx1.commit();
                }
            } catch (Throwable e) {
                failure.compareAndSet(null, e);
            } finally {
                // Counting down in finally releases the owner thread even if a check here fails,
                // so it does not sit out its 3-second wait.
                checked.countDown();
            }
        }, "dsc-volume-contender-test");
        first.start();
        second.start();
        join(first);
        join(second);
        expect(failure.get() == null && ledger.amountOf(stone) == 1,
                "rollback/concurrent conflict failed: " + failure.get());
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(ledger.insert(stone, 1, tx) == 1, "retry after rollback failed");
            tx.commit();
        }
        expect(ledger.amountOf(stone) == 2 && budget.committedBytes() == bytes
                && ledger.mutationConflictsForTest() == 2, "retry or conflict accounting failed");
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(ledger.insert(stone, 1, tx) == 1, "commit fixture");
            tx.commit();
        }
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(ledger.insert(stone, 1, tx) == 1, "retry after commit failed");
            tx.commit();
        }
        expect(ledger.amountOf(stone) == 4, "retry after commit changed item count");
    }

    /**
     * Ledgers a and otherA share budgetA and rootA while b has budgetB and rootB; each budget fits
     * exactly one key, so a second entry under the same root must fail.
     */
    private static void realLedgerBudgetAndRootIsolation() {
        var stone = ItemKey.of(Items.f_41905_);
        long bytes = ItemKeyCodec.write(stone).m_263179_();
        var budgetA = new GlobalBudget(0, bytes);
        var budgetB = new GlobalBudget(0, bytes);
        var rootA = new TransactionRegistry();
        var rootB = new TransactionRegistry();
        var a = new VolumeLedger(() -> {}, 8);
        var otherA = new VolumeLedger(() -> {}, 8);
        var b = new VolumeLedger(() -> {}, 8);
        a.load(stone, 6);
        a.attachAccounting(budgetA, rootA);
        otherA.attachAccounting(budgetA, rootA);
        b.attachAccounting(budgetB, rootB);

        try (LedgerTransaction tx = LedgerTransaction.open()) {
            // An outstanding extraction reservation keeps the entry's bytes charged, so otherA
            // cannot create its own entry; settle(0) then takes nothing and leaves 6 items.
            var held = a.reserveExtraction(stone, 6, tx);
            expect(otherA.insert(stone, 1, tx) == 0, "pending refund released root budget");
            held.settle(0);
            tx.commit();
        }
        expect(a.amountOf(stone) == 6 && budgetA.committedBytes() == bytes, "refund changed items or budget");

        try (LedgerTransaction tx = LedgerTransaction.open()) {
            // Same transaction: reserve 6, re-enter with an insert of 2, reserve those 2, then
            // settle 6 and 0, leaving 2 items and the budget still charged.
            var first = a.reserveExtraction(stone, 6, tx);
            expect(a.insert(stone, 2, tx) == 2, "same identity could not reenter during reservation");
            var second = a.reserveExtraction(stone, 2, tx);
            first.settle(6);
            second.settle(0);
            tx.commit();
        }
        expect(a.amountOf(stone) == 2 && budgetA.committedBytes() == bytes, "overlapping refund lost budget or items");

        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(a.insert(stone, 4, tx) == 4, "restore test fixture");
            tx.commit();
        }

        try (LedgerTransaction tx = LedgerTransaction.open()) {
            // Moving all 6 from a to otherA frees a's entry and creates otherA's within the same
            // root budget, while b draws only on budgetB.
            expect(a.extract(stone, 6, tx) == 6 && otherA.insert(stone, 6, tx) == 6,
                    "same root transfer rejected");
            expect(b.insert(stone, 1, tx) == 1, "independent root budget rejected");
            // Both roots are entered by this open transaction, so neither may be captured; a null
            // resource in try-with-resources is skipped rather than closed.
            try (var capture = rootA.tryCapture(10, TimeUnit.MILLISECONDS)) {
                expect(capture == null, "root A captured active transaction");
            }
            try (var capture = rootB.tryCapture(10, TimeUnit.MILLISECONDS)) {
                expect(capture == null, "root B captured active transaction");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        // The transaction above ends without commit, so the transfer and b's insert must both roll
        // back.
        expect(a.amountOf(stone) == 6 && b.amountOf(stone) == 0
                        && budgetA.committedBytes() == bytes && budgetB.committedBytes() == 0,
                "cross-root rollback mismatch");
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(a.extract(stone, 1, tx) == 1, "root A mutation failed");
            // A transaction touching only root A must leave root B capturable.
            try (var capture = rootB.tryCapture(1, TimeUnit.SECONDS)) {
                expect(capture != null, "root A blocked root B");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }

        try (LedgerTransaction tx = LedgerTransaction.open()) {
            // Committing an unsettled reservation of all 6 is expected to remove the entry
            // entirely, bringing variant bytes and the budget to 0.
            a.reserveExtraction(stone, 6, tx);
            tx.commit();
        }
        expect(a.totalVariantNbtBytes() == 0 && budgetA.committedBytes() == 0,
                "unsettled committed withdrawal retained budget");
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(a.insert(stone, 4, tx) == 4, "unsettled new entry fixture");
            // Creating an entry and reserving all of it without settling in one committed
            // transaction must also leave nothing charged.
            a.reserveExtraction(stone, 4, tx);
            tx.commit();
        }
        expect(a.totalVariantNbtBytes() == 0 && budgetA.committedBytes() == 0,
                "new entry then unsettled withdrawal retained budget");
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(a.insert(stone, 3, tx) == 3, "nested fixture");
            // The child commits into the outer transaction, but the outer never commits, so the
            // insert of 3 and the reservation both roll back to an empty ledger.
            try (LedgerTransaction child = tx.openNested()) {
                a.reserveExtraction(stone, 3, child);
                child.commit();
            }
        }
        expect(a.totalVariantNbtBytes() == 0 && budgetA.committedBytes() == 0,
                "nested unsettled rollback retained budget");
    }

    /**
     * Starts full at 186 of 186; a child's committed release must become visible to its parent,
     * while an uncommitted child or parent discards it.
     */
    private static void nestedDeltas() {
        var budget = new GlobalBudget(186, 186);
        try (LedgerTransaction outer = LedgerTransaction.open()) {
            expect(!budget.tryReserve(1, outer), "over limit accepted");
            try (LedgerTransaction child = outer.openNested()) {
                budget.release(186, child);
                child.commit();
            }
            // The child's 186 release merged into outer frees exactly enough for outer to reserve
            // 186 again.
            expect(budget.tryReserve(186, outer), "child delta was not merged");
            outer.commit();
        }
        expect(budget.committedBytes() == 186, "merged budget differs");
        try (LedgerTransaction outer = LedgerTransaction.open()) {
            try (LedgerTransaction child = outer.openNested()) {
                budget.release(186, child);
            }
            // The child closed without commit, so its release is discarded and the budget stays
            // full.
            expect(!budget.tryReserve(1, outer), "aborted child released budget");
        }
        expect(budget.committedBytes() == 186, "rollback changed committed budget");
        try (LedgerTransaction outer = LedgerTransaction.open();
                LedgerTransaction child = outer.openNested()) {
            budget.release(186, child);
            child.commit();
        }
        expect(budget.committedBytes() == 186, "outer rollback changed committed budget");
    }

    /**
     * One thread reserves 186 and rolls back only after another thread has reserved and committed
     * 186; the rollback must remove only its own delta.
     */
    private static void concurrentTransactions() {
        var budget = new GlobalBudget(0, 372);
        var opened = new CountDownLatch(1);
        var committed = new CountDownLatch(1);
        var failure = new AtomicReference<Throwable>();
        Thread a = new Thread(() -> {
            try (LedgerTransaction tx1 = LedgerTransaction.open()) {
                expect(budget.tryReserve(186, tx1), "first reservation");
                opened.countDown();
                expect(committed.await(3, TimeUnit.SECONDS), "second transaction timeout");
            } catch (Throwable e) {
                failure.compareAndSet(null, e);
            }
        }, "dsc-budget-rollback-test");
        Thread b = new Thread(() -> {
            try {
                expect(opened.await(3, TimeUnit.SECONDS), "first transaction timeout");
                try (LedgerTransaction tx1 = LedgerTransaction.open()) {
                    expect(budget.tryReserve(186, tx1), "second reservation");
                    tx1.commit();
                }
            } catch (Throwable e) {
                failure.compareAndSet(null, e);
            } finally {
                committed.countDown();
            }
        }, "dsc-budget-commit-test");

        a.start(); b.start();
        join(a); join(b);
        // 372 limit, one committed 186 and one rolled-back 186 should leave exactly 186.
        expect(failure.get() == null && budget.committedBytes() == 186,
                "rollback erased concurrent commit: " + failure.get());
        // An uncommitted 186 reservation against a 186 limit must already block a concurrent
        // transaction from reserving the same amount.
        var limit = new GlobalBudget(0, 186);
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(limit.tryReserve(186, tx), "limit reservation");
            Thread other = new Thread(() -> {
                try (LedgerTransaction concurrent = LedgerTransaction.open()) {
                    expect(!limit.tryReserve(186, concurrent), "concurrent reservation exceeded limit");
                } catch (Throwable e) {
                    failure.compareAndSet(null, e);
                }
            }, "dsc-budget-limit-test");
            other.start();
            join(other);
        }
        expect(failure.get() == null, "concurrent limit failure: " + failure.get());
    }

    /**
     * A worker enters the registry and holds its outer transaction open after a committed child;
     * capture must fail while it is open and succeed once it closes.
     */
    private static void captureGate() {
        var registry = new TransactionRegistry();
        var opened = new CountDownLatch(1);
        var release = new CountDownLatch(1);
        var failure = new AtomicReference<Throwable>();
        Thread other = new Thread(() -> {
            try (LedgerTransaction outer = LedgerTransaction.open()) {
                outer.enter(registry);
                try (LedgerTransaction child = outer.openNested()) {
                    child.commit();
                }
                opened.countDown();
                expect(release.await(3, TimeUnit.SECONDS), "capture test release timeout");
            } catch (Throwable e) {
                failure.set(e);
            }
        }, "dsc-capture-test");
        other.start();
        try {
            expect(opened.await(3, TimeUnit.SECONDS), "capture test open timeout");
            try (var capture = registry.tryCapture(20, TimeUnit.MILLISECONDS)) {
                expect(capture == null, "captured open transaction");
            }
            release.countDown();
            join(other);
            try (var capture = registry.tryCapture(1, TimeUnit.SECONDS)) {
                expect(capture != null, "capture did not recover");
            }
            expect(failure.get() == null, "capture worker failure: " + failure.get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } finally {
            // Releasing again in finally frees the worker if a check above throws before the first
            // countDown.
            release.countDown();
        }
    }

    /**
     * While a capture is held, a new transaction's enter must block; once the capture closes the
     * entry must proceed.
     */
    private static void captureBlocksNewEntries() {
        var registry = new TransactionRegistry();
        var attempted = new CountDownLatch(1);
        var entered = new CountDownLatch(1);
        var failure = new AtomicReference<Throwable>();
        Thread other = new Thread(() -> {
            attempted.countDown();
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                tx.enter(registry);
                entered.countDown();
            } catch (Throwable e) {
                failure.set(e);
            }
        }, "dsc-gate-entry-test");
        try (var capture = registry.tryCapture(1, TimeUnit.SECONDS)) {
            expect(capture != null, "capture gate unavailable");
            other.start();
            expect(attempted.await(1, TimeUnit.SECONDS), "entry test did not start");
            // Waiting 30 milliseconds without the entry completing shows the gate holds; the
            // capture is closed when this try block ends, before join.
            expect(!entered.await(30, TimeUnit.MILLISECONDS), "entry crossed active capture");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        join(other);
        // A count of 0 confirms the worker entered after the capture was released.
        expect(entered.getCount() == 0 && failure.get() == null, "entry did not resume after capture");
    }
    /**
     * Waits at most 5 seconds; an interrupt is restored on the thread and rethrown, and a thread
     * still alive fails the scenario.
     */
    private static void join(Thread thread) {
        try { thread.join(5_000); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        expect(!thread.isAlive(), "test thread did not terminate");
    }

    /**
     * Every check in the scenarios goes through this, so the message names which expectation
     * failed.
     */
    private static void expect(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
