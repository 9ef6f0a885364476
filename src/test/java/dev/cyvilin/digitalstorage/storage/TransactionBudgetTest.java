/*
 * Tests GlobalBudget, TransactionRegistry and SnapshotCoordinator without a server, driving
 * commits and rollbacks through a minimal MutationScope. The budget tests check three rules.
 * Growth reserved in a nested scope counts against the limit until the outermost scope commits. A
 * rollback frees it. Ending above the limit is a failure only when the limit itself did not move.
 * The registry tests check that a capture waits for active entries and blocks new ones, and that
 * after shutdown begins only threads already inside may enter.
 */
package dev.cyvilin.digitalstorage.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class TransactionBudgetTest {
    /** The least scope the budget can work with: a path of ids and completions run on finish. */
    private static final class Scope implements MutationScope {
        /**
         * Every scope has a fresh id, and ids are compared by reference below.
         */
        private final TransactionId id = new TransactionId();
        private final Scope parent;
        /**
         * Holds the parent's path followed by this scope's own id, so the outermost id comes
         * first.
         */
        private final List<TransactionId> path = new ArrayList<>();
        private final List<Consumer<Boolean>> completions = new ArrayList<>();

        Scope(Scope parent) {
            this.parent = parent;
            if (parent != null) {
                path.addAll(parent.path);
            }
            path.add(id);
        }

        @Override public TransactionId transactionId() { return id; }
        @Override public List<TransactionId> transactionPath() { return path; }
        // The budget may register an outer id through an inner scope; it runs when that outer one finishes.
        @Override public void onCompletion(TransactionId transactionId, Consumer<Boolean> completion) {
            if (transactionId == id) {
                completions.add(completion);
            } else {
                parent.onCompletion(transactionId, completion);
            }
        }
        /**
         * Participants are ignored, so only completions take part in these tests.
         */
        @Override public <S> void enlist(MutationParticipant<S> participant) { }

        /**
         * Runs completions in the order they were registered. The list is never cleared, so
         * finishing a scope twice would run them twice.
         */
        void finish(boolean commit) { completions.forEach(completion -> completion.accept(commit)); }
    }

    @Test
    void nestedCommitFoldsIntoParentAndRollbackDrops() {
        GlobalBudget budget = new GlobalBudget(0, 100);
        Scope outer = new Scope(null);
        Scope child = new Scope(outer);
        assertTrue(budget.tryReserve(60, child));
        child.finish(true);
        // A child's commit does not commit anything: the 60 stays pending on the outer scope.
        assertEquals(0, budget.committedBytes());
        // The folded growth still counts against others until the outer commit.
        assertFalse(budget.tryReserve(41, new Scope(null)));
        outer.finish(true);
        // Only the outermost commit moves the 60 into committed bytes.
        assertEquals(60, budget.committedBytes());

        Scope dropped = new Scope(null);
        assertTrue(budget.tryReserve(40, dropped));
        dropped.finish(false);
        assertEquals(60, budget.committedBytes());
        // 60 plus 40 lands exactly on 100 and is accepted, so the limit is inclusive; a null scope
        // may also reserve.
        assertTrue(budget.tryReserve(40, null));
    }

    @Test
    void lowerLimitAfterAdmissionIsToleratedOtherOverflowFails() {
        AtomicLong limit = new AtomicLong(100);
        // The limit is read from the supplier whenever it is needed, so changing the AtomicLong
        // takes effect at once.
        GlobalBudget budget = new GlobalBudget(0, limit::get);
        Scope admitted = new Scope(null);
        assertTrue(budget.tryReserve(100, admitted));
        limit.set(50);
        admitted.finish(true);
        // 100 committed against a limit now at 50 is tolerated, because the 100 was admitted under
        // the old limit.
        assertTrue(budget.committedBytes() == 100 && !budget.failed());

        // Here the limit never moved, so landing above it is an inconsistency.
        GlobalBudget unchanged = new GlobalBudget(0, 100);
        Scope pending = new Scope(null);
        assertTrue(unchanged.tryReserve(50, pending));
        // 80 loaded bytes on top of the 50 reserved make 130 at commit, under a limit that stayed
        // at 100.
        unchanged.addLoaded(80);
        pending.finish(true);
        assertTrue(unchanged.failed());

        GlobalBudget overflow = new GlobalBudget(1, 100);
        // 1 plus Long.MAX_VALUE overflows, so an ArithmeticException is thrown and the budget is
        // marked failed.
        assertThrows(ArithmeticException.class, () -> overflow.addLoaded(Long.MAX_VALUE));
        // Once failed, the budget refuses even a reservation of zero bytes.
        assertTrue(overflow.failed() && !overflow.tryReserve(0, null));
    }

    @Test
    void captureWaitsForActiveEntriesAndHoldsNewOnes() throws Exception {
        TransactionRegistry registry = new TransactionRegistry();
        TransactionId active = new TransactionId();
        registry.enter(active);
        // An active entry keeps a capture from being taken; after 20 ms null is returned.
        assertNull(registry.tryCapture(20, TimeUnit.MILLISECONDS));
        registry.leave(active);
        CountDownLatch entered = new CountDownLatch(1);
        CompletableFuture<Void> newcomer;
        try (TransactionRegistry.Capture capture = registry.tryCapture(1, TimeUnit.SECONDS)) {
            assertNotNull(capture);
            newcomer = CompletableFuture.runAsync(() -> {
                registry.enter(new TransactionId());
                entered.countDown();
            });
            // While the capture is held, the other thread's enter blocks, so the latch stays
            // closed for 50 ms.
            assertFalse(entered.await(50, TimeUnit.MILLISECONDS));
        }
        // Closing the capture at the end of the try block lets the waiting entry through.
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        newcomer.get(5, TimeUnit.SECONDS);
    }

    @Test
    void shutdownRefusesThreadsWithoutAnEntry() throws Exception {
        TransactionRegistry registry = new TransactionRegistry();
        registry.enter(new TransactionId());
        registry.beginShutdown();
        // A thread already inside may finish its nested work.
        assertTrue(registry.enter(new TransactionId()));
        CompletableFuture<Boolean> outsider = CompletableFuture.supplyAsync(() -> registry.enter(new TransactionId()));
        // A thread with no entry gets an IllegalStateException, which the future hands back
        // wrapped in an ExecutionException.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> outsider.get(5, TimeUnit.SECONDS));
        assertTrue(refused.getCause() instanceof IllegalStateException);
    }

    @Test
    void snapshotCoordinatorSelfTest() {
        SnapshotCoordinatorSelfTest.run();
    }
}
