/*
 * Drives DigitalStorageData's detached snapshot writer through temporary directories to check
 * which snapshots reach disk and what state the data is left in. run performs a stale-snapshot and
 * lifecycle check inline, then calls six scenario methods in a fixed order. Each scenario builds a
 * SnapshotCoordinator for its temp root, takes its lock to claim a lifecycle value with
 * nextGeneration, and binds a writer or shutdown path to it. Injected FileOperations make atomic
 * moves unsupported, block them on latches or make installs fail. Results are judged by reloading
 * the target from disk, comparing bytes and reading m_77764_(), and every scenario deletes its
 * temp tree in finally.
 */
package dev.cyvilin.digitalstorage.storage;

import dev.cyvilin.digitalstorage.DigitalStorage;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.Items;

/**
 * Holds only static fixtures; the private constructor stops instances from being made.
 */
final class DetachedSnapshotWriterSelfTest {
    private DetachedSnapshotWriterSelfTest() {}

    /**
     * The inline fixture must pass before any named scenario runs, because those calls sit after
     * the try/finally. The first failed expectation anywhere throws IllegalStateException and
     * skips everything after it.
     */
    static void run() {
        Path root = null;
        try {
            root = Files.createTempDirectory("dsc-detached-writer-");
            // The target lives one directory below the temp root, and createDirectories makes that
            // parent exist before the writer writes into it.
            Path target = Files.createDirectories(root.resolve("data")).resolve("digitalstorage.dat");
            DigitalStorageData data = new DigitalStorageData();
            // createVolume yields an Optional; orElseThrow turns a refused volume into an
            // exception that the catch below wraps as a fixture failure.
            StorageVolume volume = data.createVolume(UUID.randomUUID(), "writer", 0).orElseThrow();
            ItemKey key = ItemKey.of(Items.f_41905_);
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                // insert returns the amount accepted, so 2 here means the whole request was stored
                // before the first snapshot is taken.
                expect(volume.record().storage().insert(key, 2, tx) == 2, "seed");
                tx.commit();
            }
            SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
            // The coordinator lock is held only while nextGeneration hands out the lifecycle value
            // this writer is bound to. It is released at once so later steps can take it again.
            expect(coordinator.tryLock(1, TimeUnit.SECONDS), "initial lock");
            long lifecycle = coordinator.nextGeneration();
            coordinator.unlock();

            // data.new binds the writer to this DigitalStorageData instance, and
            // try-with-resources closes it after all three checks.
            try (DigitalStorageData.DetachedSnapshotWriter writer = data.new DetachedSnapshotWriter(
                target,
                coordinator,
                lifecycle
            )) {
                // Capture and generation are read back to back so the submitted tag is paired with
                // the generation it reflects.
                CompoundTag first = data.captureSnapshotForTest(1_000L);
                long firstVersion = data.generationForTest();
                // Short-circuiting means submit is never reached with a null capture. await must
                // return true within 10 s for the initial save to count as installed.
                expect(first != null && writer.submit(first, firstVersion) && writer.await(10_000L), "initial save");
                // Once the current generation is installed, m_77764_() must read false.
                expect(!data.m_77764_(), "successful generation remained dirty");
                // These bytes are the baseline the later checks compare against to prove that
                // rejected installs leave the file byte-for-byte untouched.
                byte[] before = Files.readAllBytes(target);
                DigitalStorageData parsed = DigitalStorageData.load(NbtIo.m_128937_(target.toFile()).m_128469_("data"));
                // The snapshot is parsed back from disk and must still hold the 2 items seeded
                // above.
                expect(parsed.volumes.get(volume.id()).record().storage().amountOf(key) == 2, "saved snapshot mismatch");

                data.m_77762_();
                CompoundTag stale = data.captureSnapshotForTest(1_000L);
                long staleVersion = data.generationForTest();
                // Holding the coordinator lock across submit and the next insert lets the extra
                // item be committed after the stale tag was captured but before the writer can
                // install it.
                expect(coordinator.tryLock(1, TimeUnit.SECONDS), "stale fixture lock");
                try {
                    expect(writer.submit(stale, staleVersion), "stale submit");
                    try (LedgerTransaction tx = LedgerTransaction.open()) {
                        // Adding 1 item after capture moves the data past staleVersion, so the
                        // queued tag no longer matches what is in memory.
                        expect(volume.record().storage().insert(key, 1, tx) == 1, "newer mutation");
                        tx.commit();
                    }
                } finally {
                    coordinator.unlock();
                }
                // A stale install is rejected three ways at once: await reports false, m_77764_()
                // stays true, and the target bytes equal the first save.
                expect(!writer.await(10_000L) && data.m_77764_()
                        && Arrays.equals(before, Files.readAllBytes(target)), "stale snapshot was installed");

                expect(coordinator.tryLock(1, TimeUnit.SECONDS), "lifecycle change fixture lock");
                try {
                    // Advancing the coordinator's generation leaves this writer bound to an older
                    // lifecycle value than the coordinator now holds.
                    coordinator.nextGeneration();
                } finally {
                    coordinator.unlock();
                }
                // The tag is freshly captured at the data's current generation and submit still
                // accepts it. The next check shows that acceptance does not mean installation.
                expect(writer.submit(data.captureSnapshotForTest(1_000L), data.generationForTest()), "old lifecycle submit");
                // Even a current snapshot must not reach disk once the writer's lifecycle is
                // behind the coordinator, so the bytes must still match the first save.
                expect(!writer.await(10_000L) && data.m_77764_()
                        && Arrays.equals(before, Files.readAllBytes(target)), "old lifecycle installed after new generation");
            }
        } catch (Exception exception) {
            // Every checked exception and every failed expectation in the fixture surfaces as one
            // IllegalStateException carrying the cause.
            throw new IllegalStateException("Detached writer fixture failed", exception);
        } finally {
            if (root != null) {
                try (var paths = Files.walk(root)) {
                    // Reverse path order lists children before their parents, so each directory is
                    // already empty when its own delete runs.
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                } catch (IOException exception) {
                    // An exception thrown here replaces any exception already leaving the try
                    // block, so a cleanup failure hides the fixture failure.
                    throw new IllegalStateException(exception);
                }
            }
        }
        // These scenarios run one after another, and each builds its own root, data and
        // coordinator, so none depends on another's files.
        blockedInstallAndReopen();
        newerMutationStaysDirty();
        nonAtomicFallback();
        boundedFallbackBackups();
        shutdownPaths();
        shutdownBlockedInstall();
    }

    /**
     * Forces every save onto the non-atomic path and checks two things. After ten saves, at most
     * two files carry the "digitalstorage.dat.bak-" prefix. When backup deletion starts failing, a
     * save must still succeed and leave its snapshot installed.
     */
    private static void boundedFallbackBackups() {
        Path root = null;
        try {
            root = Files.createTempDirectory("dsc-bounded-backup-");
            Path target = root.resolve("digitalstorage.dat");
            DigitalStorageData data = new DigitalStorageData();
            data.createVolume(UUID.randomUUID(), "first", 0).orElseThrow();
            SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
            expect(coordinator.tryLock(1, TimeUnit.SECONDS), "backup lifecycle lock");
            long lifecycle = coordinator.nextGeneration();
            coordinator.unlock();
            // A one-element array lets the anonymous FileOperations read a flag the test flips
            // later, since captured locals must be effectively final.
            boolean[] failCleanup = {false};
            DigitalStorageData.FileOperations ops = new DigitalStorageData.FileOperations() {
                // Throwing AtomicMoveNotSupportedException on every call makes the writer fall
                // back to replace and copy for each save in this scenario.
                @Override public void atomicMove(Path source, Path destination) throws IOException {
                    throw new AtomicMoveNotSupportedException(
                        source.toString(),
                        destination.toString(),
                        "fixture"
                    );
                }

                @Override public void replace(Path source, Path destination) throws IOException {
                    Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }

                @Override public void copy(Path source, Path destination) throws IOException {
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }

                // Cleanup succeeds until the flag is set, then throws on every backup deletion.
                @Override public void deleteBackup(Path path) throws IOException {
                    if (failCleanup[0]) {
                        throw new IOException("injected cleanup failure");
                    }
                    Files.deleteIfExists(path);
                }
            };
            try (DigitalStorageData.DetachedSnapshotWriter writer = data.new DetachedSnapshotWriter(
                target,
                coordinator,
                lifecycle,
                ops
            )) {
                for (int i = 0; i < 10; i++) {
                    // Each pass adds a volume, so each of the ten snapshots differs from the one
                    // before and each save makes a real install.
                    data.createVolume(UUID.randomUUID(), "iteration", 0).orElseThrow();
                    expect(writer.submit(data.captureSnapshotForTest(1_000L), data.generationForTest()) && writer.await(10_000L), "bounded backup save");
                }
                try (var paths = Files.list(root)) {
                    // Files.list sees only the root's direct entries, which is where the backups
                    // with the target's name prefix are looked for; a count of 3 or more fails.
                    expect(paths.filter(path -> path.getFileName().toString().startsWith("digitalstorage.dat.bak-")).count() <= 2L, "backup count unbounded");
                }
                failCleanup[0] = true;
                StorageVolume volume = data.createVolume(UUID.randomUUID(), "cleanup-failure", 0).orElseThrow();
                // The injected cleanup failure must not change the reported result: submit and
                // await must both still return true.
                expect(writer.submit(data.captureSnapshotForTest(1_000L), data.generationForTest()) && writer.await(10_000L), "cleanup failure changed save result");
                DigitalStorageData loaded = DigitalStorageData.load(NbtIo.m_128937_(target.toFile()).m_128469_("data"));
                // The volume made just before the failing cleanup must be on disk, and m_77764_()
                // must read false as after any successful save.
                expect(loaded.volumes.containsKey(volume.id()) && !data.m_77764_(), "cleanup failure damaged installed target");
                DigitalStorage.LOGGER.info("SavedData backup self-test passed: ten non-atomic saves bounded to two backups, cleanup failure retained installed snapshot");
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Bounded backup fixture failed", exception);
        } finally {
            if (root != null) {
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                } catch (IOException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    /**
     * Blocks an install inside atomicMove, then asks for shutdown with a 20 ms budget. Shutdown
     * must throw, the worker must be reported as a daemon, and a short stop wait must return false
     * quickly. The old file must stay loadable while the move is blocked. After release, the
     * worker must stop and record the new snapshot's generation.
     */
    private static void shutdownBlockedInstall() {
        Path root = null;
        // The latch and the data reference live outside the try so finally can unblock the worker
        // and wait for it even when a check has failed.
        CountDownLatch release = new CountDownLatch(1);
        DigitalStorageData data = null;
        try {
            root = Files.createTempDirectory("dsc-shutdown-blocked-");
            Path target = root.resolve("digitalstorage.dat");
            DigitalStorageData original = new DigitalStorageData();
            StorageVolume originalVolume = original.createVolume(UUID.randomUUID(), "old", 0).orElseThrow();
            // Seeds the target with a snapshot holding the "old" volume through saveWithWriter, so
            // there is a prior file for the blocked install to replace.
            original.saveWithWriter(target.toFile(), (tag, path) -> NbtIo.m_128944_(tag, path.toFile()));
            SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
            expect(coordinator.tryLock(1, TimeUnit.SECONDS), "blocked shutdown lifecycle lock");
            long lifecycle = coordinator.nextGeneration();
            coordinator.unlock();
            CountDownLatch entered = new CountDownLatch(1);
            DigitalStorageData.FileOperations slow = new DigitalStorageData.FileOperations() {
                @Override public void atomicMove(Path source, Path destination) throws IOException {
                    // Signals that the worker has reached the move, then waits up to 10 s for
                    // release. A timeout becomes an IOException so a stuck run fails instead of
                    // hanging.
                    entered.countDown();
                    try {
                        if (!release.await(10, TimeUnit.SECONDS)) throw new IOException("blocked move timeout");
                    } catch (InterruptedException exception) {
                        // The interrupt flag is restored before rethrowing, so the worker thread
                        // still sees that it was interrupted.
                        Thread.currentThread().interrupt();
                        throw new IOException(exception);
                    }
                    Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                }

                @Override public void replace(Path source, Path destination) throws IOException {
                    Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }

                @Override public void copy(Path source, Path destination) throws IOException {
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            };
            data = new DigitalStorageData();
            StorageVolume newVolume = data.createVolume(UUID.randomUUID(), "blocked", 0).orElseThrow();
            // The generation is read before the save starts; the final check requires exactly this
            // value as the last successful one.
            long generation = data.generationForTest();
            data.enableSnapshotWriterForTest(target, coordinator, lifecycle, slow);
            // m_77757_ returns while the install is still parked in atomicMove, which the entered
            // latch confirms just below.
            data.m_77757_(target.toFile());
            expect(entered.await(5, TimeUnit.SECONDS), "blocked installation did not enter");
            boolean timedOut = false;
            try {
                // A 20 ms budget cannot outlast a move that is blocked until release, so
                // IllegalStateException is the expected outcome.
                data.shutdownSnapshot(20L);
            } catch (IllegalStateException expected) {
                timedOut = true;
            }
            long start = System.nanoTime();
            // The worker must be a daemon thread, and waiting 20 ms for it to stop must return
            // false while the move is still blocked.
            expect(timedOut && data.snapshotWriterDaemonForTest() && !data.awaitSnapshotWriterStop(20L), "blocked shutdown did not report a daemon worker");
            // The measured span covers the daemon check and the 20 ms stop wait. Anything over
            // 1000 ms means the wait ignored its bound.
            expect(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) < 1_000L, "worker termination wait was unbounded");
            DigitalStorageData beforeRelease = DigitalStorageData.load(NbtIo.m_128937_(target.toFile()).m_128469_("data"));
            // While the worker is blocked, the target must still parse and contain the original
            // volume.
            expect(beforeRelease.volumes.containsKey(originalVolume.id()), "old snapshot unreadable during blocked install");
            release.countDown();
            expect(data.awaitSnapshotWriterStop(10_000L), "in-flight installation did not terminate");
            DigitalStorageData loaded = DigitalStorageData.load(NbtIo.m_128937_(target.toFile()).m_128469_("data"));
            // Whatever the ordering, the target must load writable and contain one of the two
            // snapshots, never a partial file.
            expect(!loaded.readOnly && (loaded.volumes.containsKey(originalVolume.id()) || loaded.volumes.containsKey(newVolume.id())),
                "target is not a complete old or new snapshot");
            // The stricter check requires the new volume, a recorded generation equal to the one
            // read before the save, and a success time above 0.
            expect(loaded.volumes.containsKey(newVolume.id()) && data.lastSuccessfulGenerationForTest() == generation
                && data.lastSuccessfulTimeForTest() > 0L, "completed installation generation was not recorded");
        } catch (Exception exception) {
            throw new IllegalStateException("Blocked shutdown fixture failed", exception);
        } finally {
            // The worker is released and waited for before the tree is deleted, so it is not still
            // moving files inside a directory being removed.
            release.countDown();
            if (data != null) {
                try {
                    data.awaitSnapshotWriterStop(10_000L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
            if (root != null) {
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                } catch (IOException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    /**
     * Covers three shutdown outcomes against one coordinator and lifecycle. A normal shutdown
     * writes the file and rejects later mutations. A shutdown whose install fails keeps the old
     * bytes and records the failure. A shutdown started while a transaction is open times out and
     * writes nothing.
     */
    private static void shutdownPaths() {
        Path root = null;
        try {
            root = Files.createTempDirectory("dsc-shutdown-");
            SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
            expect(coordinator.tryLock(1, TimeUnit.SECONDS), "shutdown lifecycle lock");
            long lifecycle = coordinator.nextGeneration();
            coordinator.unlock();
            Path target = root.resolve("digitalstorage.dat");
            DigitalStorageData data = new DigitalStorageData();
            data.createVolume(UUID.randomUUID(), "final", 0).orElseThrow();
            data.enableSnapshotWriter(target, coordinator, lifecycle);
            // With a 10 s budget and default file operations, shutdown must finish. Afterwards
            // m_77764_() must read false and the target must exist.
            data.shutdownSnapshot(10_000L);
            expect(data.awaitSnapshotWriterStop(10_000L) && !data.m_77764_() && Files.exists(target), "normal shutdown");
            expect(!data.lastSuccessfulSnapshot().equals("unknown"), "missing successful generation");
            boolean rejected = false;
            try {
                // The returned Optional is ignored; only whether createVolume throws
                // IllegalStateException after shutdown matters.
                data.createVolume(UUID.randomUUID(), "late", 0);
            } catch (IllegalStateException expected) {
                rejected = true;
            }
            expect(rejected, "shutdown accepted mutation");

            // These bytes come from the successful shutdown and are the baseline the failing
            // shutdown must leave unchanged.
            byte[] before = Files.readAllBytes(target);
            DigitalStorageData failed = new DigitalStorageData();
            failed.createVolume(UUID.randomUUID(), "failure", 0).orElseThrow();
            DigitalStorageData.FileOperations failing = new DigitalStorageData.FileOperations() {
                // Both atomicMove and replace throw a plain IOException, not the unsupported-move
                // exception, so every install route fails.
                @Override public void atomicMove(Path source, Path destination) throws IOException { throw new IOException("injected shutdown failure"); }
                @Override public void replace(Path source, Path destination) throws IOException { throw new IOException("injected shutdown failure"); }
                @Override public void copy(Path source, Path destination) throws IOException { Files.copy(source, destination); }
            };
            failed.enableSnapshotWriterForTest(target, coordinator, lifecycle, failing);
            boolean error = false;
            try {
                failed.shutdownSnapshot(10_000L);
            } catch (IllegalStateException expected) {
                error = true;
            }
            // A failed final save must throw from shutdownSnapshot, still let the worker stop,
            // keep m_77764_() true, and leave the earlier bytes in place.
            expect(error && failed.awaitSnapshotWriterStop(10_000L) && failed.m_77764_()
                    && Arrays.equals(before, Files.readAllBytes(target)), "failed shutdown did not preserve old file and dirty state");
            // With no successful save, the generation reads -1 and the time reads 0, while the
            // last-failure text must differ from "none".
            expect(
                failed.lastSuccessfulGeneration() == -1L
                    && failed.lastSuccessfulTime() == 0L
                    && !failed.snapshotLastFailure().equals("none"),
                "shutdown diagnostics omitted failure or generation fields"
            );

            DigitalStorageData active = new DigitalStorageData();
            active.createVolume(UUID.randomUUID(), "active", 0).orElseThrow();
            active.enableSnapshotWriter(root.resolve("active.dat"), coordinator, lifecycle);
            TransactionId id = new TransactionId();
            // Entering the registry with a fresh id leaves a transaction open for the whole
            // shutdown attempt.
            active.transactionRegistry.enter(id);
            error = false;
            try {
                // 20 ms is the whole budget; with the transaction still open, shutdown must give
                // up by throwing.
                active.shutdownSnapshot(20L);
            } catch (IllegalStateException expected) {
                error = true;
            } finally {
                // Leaving in finally closes the transaction whether or not shutdown threw, so the
                // stop wait below is not held up by it.
                active.transactionRegistry.leave(id);
            }
            // A timed-out shutdown must keep m_77764_() true and must never create active.dat,
            // even after the worker stops.
            expect(error && active.m_77764_() && active.awaitSnapshotWriterStop(10_000L)
                && !Files.exists(root.resolve("active.dat")), "active transaction shutdown timeout");
        } catch (Exception exception) {
            throw new IllegalStateException("Shutdown persistence fixture failed", exception);
        } finally {
            if (root != null) {
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
                } catch (IOException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    private static void nonAtomicFallback() {
        // Runs the non-atomic route twice: false lets replace succeed, true makes it corrupt its
        // destination and then throw.
        for (boolean failInstall : new boolean[] {false, true}) {
            Path root = null;
            try {
                root = Files.createTempDirectory("dsc-detached-nonatomic-");
                Path target = root.resolve("digitalstorage.dat");
                DigitalStorageData old = new DigitalStorageData();
                StorageVolume oldVolume = old.createVolume(UUID.randomUUID(), "old", 0).orElseThrow();
                // The target starts with an "old" snapshot, so a backup of it exists to be checked
                // in both modes.
                old.saveWithWriter(target.toFile(), (tag, path) -> NbtIo.m_128944_(tag, path.toFile()));

                DigitalStorageData data = new DigitalStorageData();
                StorageVolume volume = data.createVolume(UUID.randomUUID(), "fallback", 0).orElseThrow();
                ItemKey key = ItemKey.of(Items.f_41905_);
                try (LedgerTransaction tx = LedgerTransaction.open()) {
                    expect(volume.record().storage().insert(key, 1, tx) == 1, "fallback seed");
                    tx.commit();
                }
                SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
                expect(coordinator.tryLock(1, TimeUnit.SECONDS), "fallback lock");
                long generation = coordinator.nextGeneration();
                coordinator.unlock();
                DigitalStorageData.FileOperations nonAtomic = new DigitalStorageData.FileOperations() {
                    @Override public void atomicMove(Path source, Path destination) throws IOException {
                        throw new AtomicMoveNotSupportedException(
                            source.toString(),
                            destination.toString(),
                            "injected"
                        );
                    }

                    @Override public void replace(Path source, Path destination) throws IOException {
                        if (failInstall) {
                            // Three raw bytes are written into the destination before the failure,
                            // so the target cannot be relied on unless the writer restores it.
                            Files.write(destination, new byte[] {1, 2, 3});
                            throw new IOException("injected replacement failure");
                        }
                        Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    }

                    @Override public void copy(Path source, Path destination) throws IOException {
                        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                };
                try (DigitalStorageData.DetachedSnapshotWriter writer = data.new DetachedSnapshotWriter(
                    target,
                    coordinator,
                    generation,
                    nonAtomic
                )) {
                    expect(
                        writer.submit(data.captureSnapshotForTest(1_000L), data.generationForTest()),
                        "non-atomic submission"
                    );
                    // The result must be the inverse of the mode: with failInstall true, await
                    // must return false, and with false it must return true.
                    expect(writer.await(10_000L) != failInstall, "non-atomic result");

                    DigitalStorageData loaded =
                        DigitalStorageData.load(NbtIo.m_128937_(target.toFile()).m_128469_("data"));
                    // On failure, m_77764_() stays true and the target still loads the old volume.
                    // On success, it reads false and the new "fallback" volume is on disk.
                    expect(
                        failInstall
                            ? data.m_77764_() && loaded.volumes.containsKey(oldVolume.id())
                            : !data.m_77764_() && loaded.volumes.containsKey(volume.id()),
                        "non-atomic target mismatch"
                    );
                    try (var paths = Files.list(root)) {
                        // findFirst with orElseThrow fails the scenario when no backup with the
                        // target's name prefix exists. In both modes one must exist.
                        Path backup = paths
                            .filter(path -> path.getFileName().toString().startsWith("digitalstorage.dat.bak-"))
                            .findFirst()
                            .orElseThrow();
                        DigitalStorageData backupData = DigitalStorageData.load(
                            NbtIo.m_128937_(backup.toFile()).m_128469_("data")
                        );
                        // The backup must parse and hold the old volume, so the fallback never
                        // trades the previous snapshot for a damaged copy.
                        expect(backupData.volumes.containsKey(oldVolume.id()), "old backup was lost or damaged");
                    }
                }
            } catch (Exception exception) {
                throw new IllegalStateException("Non-atomic detached writer fixture failed", exception);
            } finally {
                if (root != null) {
                    try (var paths = Files.walk(root)) {
                        for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                            Files.deleteIfExists(path);
                        }
                    } catch (IOException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }

    /**
     * Changes the data while an install is parked in atomicMove. That older install must finish
     * without making m_77764_() read false, and the next save must then persist both items.
     */
    private static void newerMutationStaysDirty() {
        Path root = null;
        CountDownLatch release = new CountDownLatch(1);
        try {
            root = Files.createTempDirectory("dsc-detached-newer-");
            Path target = root.resolve("digitalstorage.dat");
            DigitalStorageData data = new DigitalStorageData();
            StorageVolume volume = data.createVolume(UUID.randomUUID(), "newer", 0).orElseThrow();
            ItemKey key = ItemKey.of(Items.f_41905_);
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                expect(volume.record().storage().insert(key, 1, tx) == 1, "newer seed");
                tx.commit();
            }
            SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
            expect(coordinator.tryLock(1, TimeUnit.SECONDS), "newer lock");
            long generation = coordinator.nextGeneration();
            coordinator.unlock();
            CountDownLatch entered = new CountDownLatch(1);
            DigitalStorageData.FileOperations slow = new DigitalStorageData.FileOperations() {
                @Override public void atomicMove(Path source, Path destination) throws IOException {
                    entered.countDown();
                    try {
                        if (!release.await(5, TimeUnit.SECONDS)) throw new IOException("move timeout");
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        throw new IOException(exception);
                    }
                    Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                }

                @Override public void replace(Path source, Path destination) throws IOException {
                    Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }

                @Override public void copy(Path source, Path destination) throws IOException {
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            };
            try (DigitalStorageData.DetachedSnapshotWriter writer = data.new DetachedSnapshotWriter(
                target,
                coordinator,
                generation,
                slow
            )) {
                // entered.await guarantees the worker holds the first snapshot, with 1 item,
                // before the next insert runs.
                expect(writer.submit(data.captureSnapshotForTest(1_000L), data.generationForTest()) && entered.await(5, TimeUnit.SECONDS), "newer install did not start");
                try (LedgerTransaction tx = LedgerTransaction.open()) {
                    // This second item goes in after capture, so the data now holds 2 while the
                    // in-flight snapshot holds 1.
                    expect(volume.record().storage().insert(key, 1, tx) == 1, "newer mutation");
                    tx.commit();
                }
                release.countDown();
                // The older install reports success, but m_77764_() must stay true because the
                // data moved past the captured generation.
                expect(writer.await(10_000L) && data.m_77764_(), "old save cleared new generation");
                expect(writer.submit(data.captureSnapshotForTest(1_000L), data.generationForTest()) && writer.await(10_000L), "newer save failed");
                DigitalStorageData loaded = DigitalStorageData.load(NbtIo.m_128937_(target.toFile()).m_128469_("data"));
                // A fresh capture carries both items, so the reload shows 2 (1 seeded plus 1
                // added) and m_77764_() reads false.
                expect(!data.m_77764_() && loaded.volumes.get(volume.id()).record().storage().amountOf(key) == 2, "newer save did not persist");
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Newer generation fixture failed", exception);
        } finally {
            release.countDown();
            if (root != null) {
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
                } catch (IOException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    /**
     * Closes a writer whose install is blocked, then opens state on the same root. That state must
     * come up degraded and read-only without loading volumes. Once the old install finishes, it
     * must recover to read-write from disk.
     */
    private static void blockedInstallAndReopen() {
        Path root = null;
        CountDownLatch release = new CountDownLatch(1);
        try {
            root = Files.createTempDirectory("dsc-detached-blocked-");
            Path target = Files.createDirectories(root.resolve("data")).resolve("digitalstorage.dat");
            DigitalStorageData data = new DigitalStorageData();
            StorageVolume volume = data.createVolume(UUID.randomUUID(), "blocked", 0).orElseThrow();
            ItemKey key = ItemKey.of(Items.f_41905_);
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                expect(volume.record().storage().insert(key, 4, tx) == 4, "blocked seed");
                tx.commit();
            }
            SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
            expect(coordinator.tryLock(1, TimeUnit.SECONDS), "blocked initial lock");
            long generation = coordinator.nextGeneration();
            coordinator.unlock();
            CountDownLatch entered = new CountDownLatch(1);
            DigitalStorageData.FileOperations slow = new DigitalStorageData.FileOperations() {
                @Override public void atomicMove(Path source, Path destination) throws IOException {
                    entered.countDown();
                    try {
                        if (!release.await(5, TimeUnit.SECONDS)) throw new IOException("blocked move timed out");
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        throw new IOException(exception);
                    }
                    Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                }

                @Override public void replace(Path source, Path destination) throws IOException {
                    Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }

                @Override public void copy(Path source, Path destination) throws IOException {
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            };
            // The writer is not in try-with-resources because the scenario closes it mid-install
            // and checks it afterward.
            DigitalStorageData.DetachedSnapshotWriter writer = data.new DetachedSnapshotWriter(
                target,
                coordinator,
                generation,
                slow
            );
            try {
                CompoundTag snapshot = data.captureSnapshotForTest(1_000L);
                expect(writer.submit(snapshot, data.generationForTest()) && entered.await(5, TimeUnit.SECONDS), "old install did not enter");
                // A 20 ms wait cannot see a blocked install finish, so await returns false and
                // m_77764_() stays true.
                expect(!writer.await(20L) && data.m_77764_(), "blocked worker did not time out with dirty state");
                writer.close();
                // After close, the in-flight install still keeps the coordinator unavailable, so a
                // 20 ms tryLock must fail.
                expect(!coordinator.tryLock(20L, TimeUnit.MILLISECONDS), "new lifecycle did not remain degraded");
                DigitalStorageState degraded = DigitalStorageState.openForTest(root);
                // State opened during the blocked install must report "degraded-read-only" and
                // expose no volume, showing it did not load the file.
                expect(degraded.savedDataMode().equals("degraded-read-only") && degraded.volume(volume.id()).isEmpty(), "new state did not degrade without loading");
                release.countDown();
                // await still reports the in-flight install after close, and it must succeed once
                // the latch is released.
                expect(writer.await(10_000L), "old install did not finish");
                degraded.recoverIfDegraded();
                // Recovery switches to "read-write" and reloads from disk, where the completed
                // install left 4 items for the volume.
                expect(degraded.savedDataMode().equals("read-write") && degraded.volume(volume.id()).orElseThrow().record().storage().amountOf(key) == 4, "disk reload mismatch");
                degraded.closeForTest();
                // A closed writer must refuse new work; submit returning true fails the scenario.
                expect(!writer.submit(snapshot, data.generationForTest()), "closed old writer accepted new work");
            } finally {
                release.countDown();
                // close runs a second time here after the explicit close above, so a repeated
                // close must not throw or the scenario fails.
                writer.close();
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Blocked installation fixture failed", exception);
        } finally {
            release.countDown();
            if (root != null) {
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
                } catch (IOException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    /**
     * The message becomes the exception text, and the calling scenario's catch wraps it with the
     * scenario name.
     */
    private static void expect(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
