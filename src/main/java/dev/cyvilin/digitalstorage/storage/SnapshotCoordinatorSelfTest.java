/*
 * Checks that SnapshotCoordinator fences installs. A generation is issued, and then a worker holds
 * the lock and sees that generation is still current. Meanwhile the main thread confirms that the
 * same root cannot be locked but a sibling root can. After the worker releases the lock, a new
 * generation must make the old one stale. Any failed check throws IllegalStateException.
 */
package dev.cyvilin.digitalstorage.storage;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class SnapshotCoordinatorSelfTest {
    private SnapshotCoordinatorSelfTest() {}

    static void run() {
        // The directory is never created, so forRoot keys it by its normalized path. The sibling
        // path gets a separate coordinator.
        Path root = Path.of(System.getProperty("java.io.tmpdir"), "dsc-fence-" + UUID.randomUUID());
        SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
        SnapshotCoordinator other = SnapshotCoordinator.forRoot(root.resolveSibling(root.getFileName() + "-other"));
        try {
            expect(coordinator.tryLock(1, TimeUnit.SECONDS), "initial lock");
            long oldGeneration = coordinator.nextGeneration();
            coordinator.unlock();

            CountDownLatch inInstall = new CountDownLatch(1);
            CountDownLatch finish = new CountDownLatch(1);
            AtomicReference<Throwable> failure = new AtomicReference<>();
            // Worker errors are stored in failure because exceptions on another thread would not
            // reach run.
            Thread install = new Thread(() -> {
                try {
                    expect(coordinator.tryLock(1, TimeUnit.SECONDS), "worker lock");
                    try {
                        expect(coordinator.isCurrent(oldGeneration), "old generation not current");
                        inInstall.countDown();
                        expect(finish.await(3, TimeUnit.SECONDS), "worker timeout");
                    } finally {
                        coordinator.unlock();
                    }
                } catch (Throwable throwable) {
                    failure.set(throwable);
                }
            }, "dsc-install-fence-test");
            install.start();
            try {
                expect(inInstall.await(3, TimeUnit.SECONDS), "worker never entered install");
                // While an install holds the lock, another lifecycle on the same root must fail to acquire it.
                expect(!coordinator.tryLock(20, TimeUnit.MILLISECONDS), "new lifecycle did not degrade");
                expect(other.tryLock(1, TimeUnit.SECONDS), "other root blocked");
                other.unlock();
            } finally {
                // Releasing the worker in finally stops it from waiting out its 3-second timeout
                // when a main-thread check fails.
                finish.countDown();
            }
            // The join waits at most 5 s, and the isAlive check then reports a hung worker.
            install.join(5000);
            expect(!install.isAlive() && failure.get() == null, "install worker failed: " + failure.get());

            expect(coordinator.tryLock(1, TimeUnit.SECONDS), "reopen lock");
            try {
                long newGeneration = coordinator.nextGeneration();
                expect(newGeneration > oldGeneration && !coordinator.isCurrent(oldGeneration), "stale generation accepted");
            } finally {
                coordinator.unlock();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
    }

    private static void expect(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
