/*
 * Runs a series of persistence self-tests against throwaway directories in the system temp area.
 * Each scenario writes fixture files, opens DigitalStorageData or DigitalStorageState on them, and
 * throws IllegalStateException through expect when a mode string, flag, count or file's bytes
 * differ from what it requires. Scenarios share no state: each gets its own root from temporary
 * and removes it in a finally block through cleanup. Two scenarios hold a SnapshotCoordinator lock
 * on a worker thread to force the degraded mode. One of them changes the shared
 * DigitalStorageConfig limit and restores it afterwards.
 */
package dev.cyvilin.digitalstorage.storage;

import dev.cyvilin.digitalstorage.DigitalStorage;
import dev.cyvilin.digitalstorage.DigitalStorageContent;
import dev.cyvilin.digitalstorage.block.entity.DigitalStorageAccessorBlockEntity;
import dev.cyvilin.digitalstorage.config.DigitalStorageConfig;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class StoragePersistenceSelfTest {
    private StoragePersistenceSelfTest() {}

    /**
     * Runs every scenario on the calling thread in a fixed order and delegates some groups to
     * other self-test classes. The first failed expectation throws out of run, so later scenarios
     * only execute when every earlier one has passed.
     */
    public static void run() {
        DigitalStorageDataSelfTest.run();
        savedDataFileSafetyRoundTrip();
        corruptExistingFileIsNeverReplaced();
        nonAtomicReplacementRecovery();
        recoverOlderBackup();
        LegacyStorageMigrationSelfTest.run();
        savedDataRoundTripSurvivesReopen();
        failedSaveKeepsDirtyAndPreservesTarget();
        corruptSavedDataIsReadOnlyAndNotOverwritten();
        futureSchemaIsReadOnlyAndNotOverwritten();
        accessorBindingSurvivesUnavailableVolume();
        legacyUnreadableBindingSurvives();
        flushNowFailsWhenSaveCannotComplete();
        deleteVolumePersistsWithoutMarker();
        overBudgetVolumeLoadsAndRejectsNewVariants();
        configuredLimitAndExistingOverflow();
        closeIsIdempotent();
        DetachedSnapshotWriterSelfTest.run();
        degradedStateReloadsAfterLock();
        degradedCorruptDataRemainsReadOnly();
    }
    /**
     * Checks that startup can skip a damaged newest backup. The target and the later-named backup
     * both hold the text "damaged", while the earlier-named backup is a byte copy of a valid save.
     * Reopening must expose the volume, and both backup files must still exist afterwards.
     */
    private static void recoverOlderBackup() {
        Path root = temporary("older-backup");
        try {
            Path directory = Files.createDirectories(root.resolve("data"));
            Path target = directory.resolve("digitalstorage.dat");
            DigitalStorageData data = new DigitalStorageData();
            StorageVolume volume = data.createVolume(UUID.randomUUID(), "older", 0).orElseThrow();
            // Written before the copy is taken, so the earlier-named backup holds a complete save
            // that already contains the created volume.
            data.m_77757_(target.toFile());
            Path older = directory.resolve("digitalstorage.dat.bak-20200101");
            Path latest = directory.resolve("digitalstorage.dat.bak-20210101");
            Files.copy(target, older);
            Files.writeString(latest, "damaged");
            Files.writeString(target, "damaged");
            // openForTest takes the root and looks under data/digitalstorage.dat, which matches
            // the layout built above.
            DigitalStorageState reopened = DigitalStorageState.openForTest(root);
            try {
                // The existence checks confirm that recovery reads the backups without deleting or
                // renaming either of them.
                expect(reopened.volume(volume.id()).isPresent() && Files.exists(latest) && Files.exists(older),
                        "did not recover older valid backup");
            } finally {
                reopened.closeForTest();
            }
            DigitalStorage.LOGGER.info("SavedData backup self-test passed: corrupt newest backup recovered from next valid backup");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            cleanup(root);
        }
    }

    /**
     * Combines the degraded and corrupt paths. While another thread holds the snapshot lock, the
     * state must open as degraded-read-only. After the lock is released, recoverIfDegraded must
     * end in corrupt mode, must refuse to create a volume, and must leave both unreadable files
     * byte-identical.
     */
    private static void degradedCorruptDataRemainsReadOnly() {
        Path root = temporary("degraded-corrupt");
        // Also counted down in the finally block, so a failure before the normal release still
        // lets the worker leave its await, and the join there returns promptly.
        CountDownLatch release = new CountDownLatch(1);
        Thread worker = null;
        try {
            Path directory = Files.createDirectories(root.resolve("data"));
            Path target = directory.resolve("digitalstorage.dat");
            Path backup = directory.resolve("digitalstorage.dat.bak-fixture");
            // Both files are tiny arbitrary byte arrays that cannot be read as a save. They are
            // kept in local arrays so the final comparison can prove that nothing rewrote them.
            byte[] targetBytes = {1, 2, 3}; byte[] backupBytes = {4, 5, 6};
            Files.write(target, targetBytes);
            Files.write(backup, backupBytes);
            SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
            CountDownLatch held = new CountDownLatch(1); AtomicReference<Throwable> failure = new AtomicReference<>();
            // The worker takes the lock with a one-second timeout, signals held, and then waits up
            // to five seconds for release before unlocking. Any error, including either timeout,
            // is stored in failure instead of being lost on the thread.
            worker = new Thread(() -> { try {
                if (!coordinator.tryLock(1L, TimeUnit.SECONDS)) throw new IllegalStateException("lock");
                try { held.countDown(); if (!release.await(5L, TimeUnit.SECONDS)) throw new IllegalStateException("timeout"); } finally { coordinator.unlock(); }
            } catch (Throwable error) { failure.set(error); } }, "dsc-degraded-corrupt-test"); worker.start();
            // Waiting for held guarantees the lock is really owned before the state opens. Without
            // this wait, the open could win the race and start normally instead of degraded.
            expect(held.await(3L, TimeUnit.SECONDS), "corrupt fixture lock");
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            expect(state.savedDataMode().equals("degraded-read-only"), "corrupt fixture did not degrade");
            // Releasing and joining first means the next recovery attempt finds the lock free. The
            // join is bounded at five seconds, and isAlive confirms the worker actually finished.
            release.countDown(); worker.join(5000L); expect(!worker.isAlive() && failure.get() == null, "corrupt fixture worker failed");
            // With the lock now free, recovery goes on to read the files. It finds them
            // unreadable, so the mode moves from degraded to corrupt rather than to read-write.
            state.recoverIfDegraded();
            expect(state.savedDataMode().equals("corrupt") && state.createVolume(UUID.randomUUID(), "denied", 0).isEmpty()
                    && Arrays.equals(targetBytes, Files.readAllBytes(target)) && Arrays.equals(backupBytes, Files.readAllBytes(backup)),
                    "corrupt degraded reload changed files"); state.closeForTest();
        } catch (Exception e) { throw new IllegalStateException("degraded corrupt test failed", e); }
        finally { release.countDown(); if (worker != null) try { worker.join(5000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } cleanup(root); }
    }

    /**
     * Seeds a real save holding 7 of item f_41905_, then opens a second state while a worker holds
     * the lock. The degraded state must hide the volume, refuse creation and leave the file bytes
     * intact. Recovery must stay degraded while the lock is held, and after release it must switch
     * to read-write and still show all 7 items.
     */
    private static void degradedStateReloadsAfterLock() {
        Path root = temporary("degraded-reload");
        CountDownLatch release = new CountDownLatch(1);
        Thread worker = null;
        try {
            UUID owner = UUID.randomUUID(); DigitalStorageState seed = DigitalStorageState.openForTest(root);
            StorageVolume volume = seed.createVolume(owner, "saved", 0).orElseThrow();
            ItemKey stone = ItemKey.of(Items.f_41905_);
            // The insert counts only after commit. Try-with-resources closes the transaction
            // whether or not the expectation throws.
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                expect(volume.record().storage().insert(stone, 7L, tx) == 7L, "degraded seed");
                tx.commit();
            }
            // Flushing before closing puts the file on disk, so the byte snapshot below captures a
            // complete save.
            seed.flushNow(); seed.closeForTest();
            Path file = root.resolve("data").resolve("digitalstorage.dat");
            // Bytes of the seeded save, compared later to prove that the degraded open wrote
            // nothing.
            byte[] before = Files.readAllBytes(file);
            SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(root);
            CountDownLatch held = new CountDownLatch(1); AtomicReference<Throwable> failure = new AtomicReference<>();
            worker = new Thread(() -> { try {
                if (!coordinator.tryLock(1L, TimeUnit.SECONDS)) throw new IllegalStateException("old writer lock");
                try { held.countDown(); if (!release.await(5L, TimeUnit.SECONDS)) throw new IllegalStateException("old writer timeout"); }
                finally { coordinator.unlock(); }
            } catch (Throwable error) { failure.set(error); } }, "dsc-degraded-test");
            worker.start(); expect(held.await(3L, TimeUnit.SECONDS), "old writer did not hold lock");
            DigitalStorageState degraded = DigitalStorageState.openForTest(root);
            expect(degraded.savedDataMode().equals("degraded-read-only") && degraded.volume(volume.id()).isEmpty()
                    && degraded.createVolume(owner, "blocked", 0).isEmpty() && Arrays.equals(before, Files.readAllBytes(file)),
                    "degraded state accessed storage");
            // First recovery attempt while the worker still owns the lock, so the mode is required
            // to stay degraded-read-only.
            degraded.recoverIfDegraded();
            expect(degraded.savedDataMode().equals("degraded-read-only"), "degraded state recovered while lock held");
            release.countDown(); worker.join(5000L); expect(!worker.isAlive() && failure.get() == null, "old writer failed");
            // Second attempt after the worker has unlocked. This time the state must reload the
            // file and become read-write.
            degraded.recoverIfDegraded();
            expect(degraded.savedDataMode().equals("read-write") && degraded.volume(volume.id()).orElseThrow()
                    .record().storage().amountOf(stone) == 7L, "degraded reload lost data");
            degraded.closeForTest();
        } catch (Exception e) { throw new IllegalStateException("degraded lifecycle test failed", e); }
        finally { release.countDown(); if (worker != null) try { worker.join(5000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } cleanup(root); }
    }

    /**
     * Round-trips a hand-built DigitalStorageData through a file, then injects three kinds of
     * failed writes. After each failure, the previous file must keep its exact bytes, m_77764_
     * must stay true, and no .tmp file may remain. A final ordinary write must succeed and clear
     * the flag.
     */
    private static void savedDataFileSafetyRoundTrip() {
        try {
            Path root = Files.createTempDirectory("dsc-saveddata-");
            try {
                DigitalStorageData data = new DigitalStorageData();
                UUID owner = UUID.randomUUID(); UUID id = UUID.randomUUID();
                StorageVolume volume = StorageVolume.create(id, owner, "SavedData", data::m_77762_);
                // One known item with count 7 and one opaque entry with count 9, whose item id
                // names a namespace that is not present. The reload must report 7 + 9 = 16 items
                // and exactly one opaque variant.
                volume.record().storage().load(ItemKey.of(Items.f_41905_), 7L);
                CompoundTag unknown = new CompoundTag(); unknown.m_128359_("item", "missingmod:lost_item");
                volume.record().storage().loadOpaque(unknown, 9L);
                PlayerStorageAccount account = new PlayerStorageAccount(owner); account.addVolume(id);
                // The account and volume are placed straight into the public maps rather than
                // through createVolume, so the test picks the exact ids it checks later.
                data.accounts.put(owner, account); data.volumes.put(id, volume); data.m_77762_();
                Path file = root.resolve("digitalstorage.dat");
                data.m_77757_(file.toFile());
                expect(!data.m_77764_() && Files.isRegularFile(file), "SavedData file save failed");
                // Reads the file back with NbtIo and passes the compound under the data key to
                // load, matching the envelope layout that the future-schema test also builds by
                // hand.
                DigitalStorageData loaded = DigitalStorageData.load(NbtIo.m_128937_(file.toFile()).m_128469_("data"));
                expect(loaded.volumes.get(id).record().storage().totalItemCount() == 16L
                        && loaded.volumes.get(id).record().storage().opaqueVariantCount() == 1
                        && loaded.accounts.get(owner).volumeIds().contains(id),
                        "SavedData round trip lost records");
                // Bytes of the last good save. Every failed write below must leave the target
                // exactly equal to them.
                byte[] previous = Files.readAllBytes(file);
                data.m_77762_();
                // The injected writer leaves three bytes in the temporary file and then throws,
                // imitating a crash partway through writing.
                data.saveWithWriter(file.toFile(), (tag, temp) -> { Files.write(temp, new byte[] {1, 2, 3}); throw new IOException("Injected partial write"); });
                expect(data.m_77764_() && Arrays.equals(previous, Files.readAllBytes(file)), "Partial write damaged the previous file");
                // This writer succeeds but produces an empty compound. The save must not move it
                // over the target. m_77764_ is still true from the previous failure, so no
                // m_77762_ call is needed first.
                data.saveWithWriter(file.toFile(), (tag, temp) -> NbtIo.m_128944_(new CompoundTag(), temp.toFile()));
                expect(data.m_77764_() && Arrays.equals(previous, Files.readAllBytes(file)), "Invalid temporary data replaced the previous file");
                // A directory named blocked is used as the target, so no regular file can replace
                // it. The keep file inside it must come through unchanged.
                Path blocked = root.resolve("blocked"); Files.createDirectory(blocked); Files.writeString(blocked.resolve("keep"), "unchanged");
                data.m_77762_(); data.m_77757_(blocked.toFile());
                expect(data.m_77764_() && Files.readString(blocked.resolve("keep")).equals("unchanged") && Arrays.equals(previous, Files.readAllBytes(file)),
                        "Failed save did not preserve data and dirty flag");
                // Lists only the root. A temporary left behind by any of the three failures would
                // end in .tmp here.
                try (Stream<Path> files = Files.list(root)) {
                    expect(files.noneMatch(entry -> entry.getFileName().toString().endsWith(".tmp")), "Failed save left a temporary file");
                }
                // A normal write to the real path must succeed afterwards and clear m_77764_,
                // showing that the failures left no state that blocks later saves.
                data.m_77757_(file.toFile()); expect(!data.m_77764_(), "SavedData retry did not clear dirty"); previous = Files.readAllBytes(file);
            } finally {
                // Reverse path order puts children before their parent directories, so each
                // directory is already empty when it is deleted.
                try (Stream<Path> paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Opens data through the DimensionDataStorage route while the file holds four unreadable
     * bytes. The data must come back readOnly, must not be registered, and must not be written by
     * m_78151_. Writing a valid empty save over the file must then make a fresh open writable.
     */
    private static void corruptExistingFileIsNeverReplaced() {
        try {
            Path root = Files.createTempDirectory("dsc-corrupt-saveddata-");
            try {
                Path directory = Files.createDirectory(root.resolve("data"));
                Path file = directory.resolve("digitalstorage.dat");
                byte[] corrupt = new byte[] {1, 2, 3, 4}; Files.write(file, corrupt);
                DimensionDataStorage storage = new DimensionDataStorage(directory.toFile(), DataFixers.m_14512_());
                // Calls m_77762_ on the read-only data and then m_78151_ on the storage. The check
                // requires that m_77764_ is still false, that m_164858_ finds nothing registered
                // under the digitalstorage name, and that the corrupt bytes survive.
                DigitalStorageData data = DigitalStorageData.open(storage, root); data.m_77762_(); storage.m_78151_();
                expect(data.readOnly && !data.m_77764_() && storage.m_164858_(DigitalStorageData::load, "digitalstorage") == null
                        && Arrays.equals(corrupt, Files.readAllBytes(file)), "Corrupt SavedData was registered or overwritten");
                // An empty data written over the corrupt file acts as the repair. A new
                // DimensionDataStorage is built, so the second open starts from a separate storage
                // instance.
                DigitalStorageData repaired = new DigitalStorageData(); repaired.m_77762_();
                repaired.m_77757_(file.toFile());
                DimensionDataStorage reopened = new DimensionDataStorage(directory.toFile(), DataFixers.m_14512_());
                expect(!DigitalStorageData.open(reopened, root).readOnly, "Repaired SavedData was not available after reopening");
            } finally {
                try (Stream<Path> paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
    /**
     * Loads 7 known items and 9 opaque ones into a new volume, flushes and reopens. The reopened
     * state must report the same amounts, the same NBT byte total and the same account ownership.
     */
    private static void savedDataRoundTripSurvivesReopen() {
        Path root = temporary("roundtrip");
        UUID owner = UUID.randomUUID();
        try {
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            StorageVolume volume = state.createVolume(owner, "round trip", 1).orElseThrow();
            ItemKey key = ItemKey.of(Items.f_41905_);
            volume.record().storage().load(key, 7L);
            CompoundTag opaque = new CompoundTag(); opaque.m_128359_("item", "missingmod:unavailable");
            volume.record().storage().loadOpaque(opaque, 9L);
            // Captured after both loads, so the total includes the opaque entry. Because this is
            // the only volume, the root state's total must equal it both immediately and after
            // reopening.
            long budgetBytes = volume.record().storage().totalVariantNbtBytes();
            expect(state.totalVariantNbtBytes() == budgetBytes, "loaded bytes did not update root budget");
            // flushNow runs before closeForTest, so the reopen reads the loaded contents from
            // disk.
            state.flushNow(); state.closeForTest();
            DigitalStorageState reopened = DigitalStorageState.openForTest(root);
            try {
                VolumeLedger ledger = reopened.volume(volume.id()).orElseThrow().record().storage();
                expect(ledger.amountOf(key) == 7L && ledger.totalItemCount() == 16L && ledger.opaqueVariantCount() == 1,
                        "reopen: expected 7 stone and 9 opaque, got total=" + ledger.totalItemCount());
                expect(reopened.totalVariantNbtBytes() == budgetBytes, "reopen: global budget lost bytes");
                expect(reopened.ownsVolume(owner, volume.id()), "reopen: account lost volume");
            } finally { reopened.closeForTest(); }
        } finally {
            cleanup(root);
        }
    }

    /**
     * Drives saveWithWriter through a fake FileOperations whose atomicMove always throws, which
     * forces the fallback path through replace and copy. Each mode starts from a valid save of
     * empty data plus one unsaved volume. The checks then count backup-named files and .tmp files
     * left in the directory.
     */
    private static void nonAtomicReplacementRecovery() {
        // Scenarios: 0 fallback succeeds, 1 replacement fails, 2 replacement and second copy fail,
        // 3 first copy fails, 4 first copy is truncated, 5 atomic move fails with an ordinary error.
        for (int mode = 0; mode < 6; mode++) {
            Path root = temporary("non-atomic-" + mode);
            try {
                Path directory = Files.createDirectories(root.resolve("data"));
                Path target = directory.resolve("digitalstorage.dat");
                // The first save sets original. The volume created right after it is the pending
                // change that the faked save tries to write.
                DigitalStorageData data = new DigitalStorageData(); data.m_77762_(); data.m_77757_(target.toFile());
                byte[] original = Files.readAllBytes(target);
                data.createVolume(UUID.randomUUID(), "pending", 0).orElseThrow();
                // A copy of the loop variable, because the anonymous class can only read an
                // effectively final local.
                int scenario = mode;
                DigitalStorageData.FileOperations operations = new DigitalStorageData.FileOperations() {
                    // Counts copy calls on this instance, so a failure can target the first or the
                    // second copy. The count is never reset, so in mode 0 it keeps rising across
                    // the second save.
                    private int copies;
                    @Override public void atomicMove(Path source, Path destination) throws IOException {
                        // Mode 5 throws a plain IOException instead of
                        // AtomicMoveNotSupportedException. The expectations then require the
                        // original bytes, m_77764_ still set, and no backup or temporary left.
                        if (scenario == 5) throw new IOException("injected ordinary atomic move failure");
                        throw new AtomicMoveNotSupportedException(source.toString(), destination.toString(), "injected");
                    }

                    @Override public void replace(Path source, Path destination) throws IOException {
                        // Modes 1 and 2 overwrite the destination with garbage before failing. The
                        // target is therefore damaged, and the save has to bring the original
                        // bytes back.
                        if (scenario == 1 || scenario == 2) {
                            Files.write(destination, new byte[] {1, 2, 3});
                            throw new IOException("injected replacement failure");
                        }
                        Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                    @Override public void copy(Path source, Path destination) throws IOException {
                        copies++;
                        // Mode 2 fails the second copy and mode 3 fails the first. Mode 4 turns
                        // the first copy into a one-byte truncated file instead of a real copy.
                        if (scenario == 2 && copies == 2 || scenario == 3 && copies == 1) throw new IOException("injected copy failure");
                        if (scenario == 4 && copies == 1) { Files.write(destination, new byte[] {1}); return; }
                        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                };
                data.saveWithWriter(target.toFile(), (tag, file) -> NbtIo.m_128944_(tag, file.toFile()), operations);
                try (Stream<Path> paths = Files.list(directory)) {
                    List<String> names = paths.map(path -> path.getFileName().toString()).toList();
                    long backups = names.stream().filter(name -> name.startsWith("digitalstorage.dat.bak-")).count();
                    long temporaries = names.stream().filter(name -> name.endsWith(".tmp")).count();
                    if (mode == 0) {
                        // Mode 0 must end with new target bytes, with m_77764_ cleared, and with
                        // neither a backup nor a temporary left over.
                        expect(!data.m_77764_() && backups == 0L && temporaries == 0L && !Arrays.equals(original, Files.readAllBytes(target)),
                                "non-atomic success: expected new target and no backup");
                    } else if (mode == 2) {
                        // In mode 2 the original cannot be restored, so a backup and at least one
                        // temporary must stay on disk for startup to use.
                        expect(data.m_77764_() && backups == 1L && temporaries >= 1L,
                                "restore failure: expected dirty, backup, and temporary file");
                    } else {
                        // Modes 1, 3, 4 and 5 must end with the original bytes in place, m_77764_
                        // still set, and no backup or temporary files.
                        expect(data.m_77764_() && backups == 0L && temporaries == 0L && Arrays.equals(original, Files.readAllBytes(target)),
                                "non-atomic failure " + mode + ": expected original bytes and dirty state");
                    }
                }
                if (mode == 2) {
                    // Reopening must rebuild the target from the leftover backup. That gives zero
                    // volumes, because the backup was taken before the pending volume existed, and
                    // bytes equal to original.
                    DigitalStorageState reopened = DigitalStorageState.openForTest(root);
                    try {
                        expect(reopened.volumeCount() == 0 && reopened.savedDataMode().equals("read-write")
                                        && Arrays.equals(original, Files.readAllBytes(target)),
                                "startup did not recover the valid backup");
                    } finally { reopened.closeForTest(); }
                    try (Stream<Path> paths = Files.list(directory)) {
                        expect(paths.anyMatch(path -> path.getFileName().toString().startsWith("digitalstorage.dat.bak-")),
                                "startup lost the recovered backup");
                    }
                } else if (mode == 0) {
                    // A second successful fallback save must also remove its backup, so backups do
                    // not pile up across repeated saves.
                    data.createVolume(UUID.randomUUID(), "second", 0).orElseThrow();
                    data.saveWithWriter(target.toFile(), (tag, file) -> NbtIo.m_128944_(tag, file.toFile()), operations);
                    try (Stream<Path> paths = Files.list(directory)) {
                        expect(!data.m_77764_() && paths.noneMatch(path -> path.getFileName().toString().startsWith("digitalstorage.dat.bak-")),
                                "repeated non-atomic saves accumulated backups");
                    }
                } else {
                    // Retries through m_77757_ without the fake operations. The retry must clear
                    // m_77764_, showing that none of the failed fallbacks blocks a later save.
                    data.m_77757_(target.toFile());
                    expect(!data.m_77764_(), "non-atomic failure retry did not succeed: " + mode);
                }
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            } finally { cleanup(root); }
        }
        startupRecoversBackupBeforeReplacement();
        nonAtomicFirstSave();
    }

    /**
     * With no existing target there is nothing to back up. The fallback must therefore use replace
     * only: copy throws if it is reached, and no backup-named file may appear.
     */
    private static void nonAtomicFirstSave() {
        Path root = temporary("non-atomic-first");
        try {
            Path target = root.resolve("digitalstorage.dat");
            DigitalStorageData data = new DigitalStorageData(); data.m_77762_();
            data.saveWithWriter(target.toFile(), (tag, temp) -> NbtIo.m_128944_(tag, temp.toFile()), new DigitalStorageData.FileOperations() {
                @Override public void atomicMove(Path source, Path destination) throws IOException {
                    throw new AtomicMoveNotSupportedException(source.toString(), destination.toString(), "injected");
                }
                @Override public void replace(Path source, Path destination) throws IOException {
                    Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }
                @Override public void copy(Path source, Path destination) {
                    throw new IllegalStateException("first save must not create backup");
                }
            });
            expect(!data.m_77764_() && Files.isRegularFile(target), "first non-atomic save failed");
            try (Stream<Path> paths = Files.list(root)) {
                expect(paths.noneMatch(path -> path.getFileName().toString().startsWith("digitalstorage.dat.bak-")),
                        "first save created backup");
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        } finally { cleanup(root); }
    }
    /**
     * Three startup cases. First, only a valid backup exists, and the target must be rebuilt from
     * it. Second, target and backup are both valid, and the backup must be kept. Third, both files
     * are unreadable, and the state must be corrupt with both files unchanged.
     */
    private static void startupRecoversBackupBeforeReplacement() {
        Path root = temporary("backup-crash");
        try {
            Path directory = Files.createDirectories(root.resolve("data"));
            Path target = directory.resolve("digitalstorage.dat");
            DigitalStorageData data = new DigitalStorageData(); data.m_77762_(); data.m_77757_(target.toFile());
            byte[] original = Files.readAllBytes(target);
            Path backup = directory.resolve("digitalstorage.dat.bak-20261106-fixture");
            // Imitates a crash after the backup was taken but before the new file was moved in:
            // the target is gone and only the backup remains.
            Files.copy(target, backup); Files.delete(target);
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            try {
                expect(state.savedDataMode().equals("read-write") && Arrays.equals(original, Files.readAllBytes(target)),
                        "backup-before-replacement crash: target was not recovered");
            } finally { state.closeForTest(); }
            expect(Files.exists(backup), "backup-before-replacement crash: backup was lost");

            // Overwrites the backup with the now-valid target. Opening must leave read-write mode
            // with the backup still present rather than deleting it.
            Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
            DigitalStorageState valid = DigitalStorageState.openForTest(root);
            expect(valid.savedDataMode().equals("read-write") && Files.exists(backup), "valid target did not retain backup");
            valid.closeForTest();

            // Distinct byte arrays for target and backup, so the comparisons can show that neither
            // file was copied over the other.
            byte[] badTarget = {1, 2, 3}, badBackup = {4, 5, 6};
            Files.write(target, badTarget); Files.write(backup, badBackup);
            DigitalStorageState unavailable = DigitalStorageState.openForTest(root);
            expect(unavailable.savedDataMode().equals("corrupt") && Arrays.equals(badTarget, Files.readAllBytes(target))
                            && Arrays.equals(badBackup, Files.readAllBytes(backup)),
                    "invalid backup did not preserve files read-only");
            unavailable.closeForTest();
        } catch (IOException failure) { throw new IllegalStateException(failure); }
        finally { cleanup(root); }
    }

    /**
     * Same partial-write failure as the earlier round trip, but with the file directly in the
     * root. The previous bytes and the m_77764_ flag must survive, no .tmp may remain, and a plain
     * retry must clear the flag.
     */
    private static void failedSaveKeepsDirtyAndPreservesTarget() {
        Path root = temporary("save-failure");
        try {
            Path file = root.resolve("digitalstorage.dat"); DigitalStorageData data = new DigitalStorageData();
            // Writes an initial valid file and records its bytes, then calls m_77762_ again so the
            // failing save below has a change to write.
            data.m_77762_(); data.m_77757_(file.toFile()); byte[] previous = Files.readAllBytes(file); data.m_77762_();
            data.saveWithWriter(file.toFile(), (tag, temp) -> { Files.write(temp, new byte[] {1, 2}); throw new IOException("injected partial write"); });
            expect(data.m_77764_() && Arrays.equals(previous, Files.readAllBytes(file)), "failed save: dirty cleared or previous target changed");
            try (Stream<Path> paths = Files.list(root)) {
                expect(paths.noneMatch(p -> p.getFileName().toString().endsWith(".tmp")), "failed save: temporary file remains");
            }
            data.m_77757_(file.toFile()); expect(!data.m_77764_(), "save retry: expected dirty=false");
        } catch (IOException failure) { throw new IllegalStateException(failure); } finally { cleanup(root); }
    }

    /**
     * An unreadable file must open in corrupt mode and refuse volume creation. Writing a valid
     * empty save over it must then make a fresh open read-write.
     */
    private static void corruptSavedDataIsReadOnlyAndNotOverwritten() {
        Path root = temporary("corrupt");
        try {
            Path file = Files.createDirectories(root.resolve("data")).resolve("digitalstorage.dat");
            byte[] broken = {1, 2, 3}; Files.write(file, broken);
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            expect(state.savedDataMode().equals("corrupt") && state.createVolume(UUID.randomUUID(), "denied", 0).isEmpty(),
                    "corrupt file: expected read-only corrupt mode");
            state.closeForTest();
            // Checked only after closeForTest, so closing the corrupt state must not have written
            // the file either.
            expect(Arrays.equals(broken, Files.readAllBytes(file)), "corrupt file: bytes changed");
            DigitalStorageData repaired = new DigitalStorageData(); repaired.m_77762_(); repaired.m_77757_(file.toFile());
            DigitalStorageState reopened = DigitalStorageState.openForTest(root);
            try { expect(reopened.savedDataMode().equals("read-write"), "repaired file: expected read-write mode"); }
            finally { reopened.closeForTest(); }
        } catch (IOException failure) { throw new IllegalStateException(failure); } finally { cleanup(root); }
    }

    /**
     * Writes a readable envelope whose payload holds SchemaVersion 2 and nothing else. The state
     * must open as future-schema, refuse creation, and leave the file byte-identical after
     * closing.
     */
    private static void futureSchemaIsReadOnlyAndNotOverwritten() {
        Path root = temporary("future");
        try {
            Path file = Files.createDirectories(root.resolve("data")).resolve("digitalstorage.dat");
            CompoundTag payload = new CompoundTag(); payload.m_128405_("SchemaVersion", 2);
            CompoundTag envelope = new CompoundTag(); envelope.m_128365_("data", payload); NbtIo.m_128944_(envelope, file.toFile());
            byte[] previous = Files.readAllBytes(file);
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            expect(state.savedDataMode().equals("future-schema") && state.createVolume(UUID.randomUUID(), "denied", 0).isEmpty(),
                    "future schema: expected read-only mode");
            state.closeForTest(); expect(Arrays.equals(previous, Files.readAllBytes(file)), "future schema: target changed");
        } catch (IOException failure) { throw new IllegalStateException(failure); } finally { cleanup(root); }
    }

    /**
     * Swaps the save file for a directory of the same name so the next flush cannot write.
     * flushNow must then throw IllegalStateException while savedDataDirty stays true. Putting the
     * file back must let a retry succeed, and the volume must survive a reopen.
     */
    private static void flushNowFailsWhenSaveCannotComplete() {
        Path root = temporary("flush-failure");
        try {
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            UUID owner = UUID.randomUUID(); StorageVolume volume = state.createVolume(owner, "flush", 1).orElseThrow(); state.flushNow();
            Path target = root.resolve("data/digitalstorage.dat"), saved = root.resolve("saved.dat");
            // Moving rather than deleting keeps the good save, so it can be put back for the
            // retry.
            Files.move(target, saved); Files.createDirectory(target);
            // The rename gives the state an unsaved change, so the next flush has something to
            // write.
            expect(state.renameVolume(owner, volume.id(), "changed"), "flush fixture: rename failed");
            boolean threw = false;
            try { state.flushNow(); } catch (IllegalStateException expected) { threw = true; }
            expect(threw && state.savedDataDirty(), "failed flush: expected exception and dirty=true");
            Files.delete(target); Files.move(saved, target); state.flushNow();
            expect(!state.savedDataDirty(), "flush retry: expected dirty=false");
            state.closeForTest();
            DigitalStorageState reopened = DigitalStorageState.openForTest(root);
            try { expect(reopened.volume(volume.id()).isPresent(), "flush retry: volume lost"); }
            finally { reopened.closeForTest(); }
        } catch (IOException failure) { throw new IllegalStateException(failure); } finally { cleanup(root); }
    }

    /**
     * An accessor loaded with ControllerId and BoundVolumeId must keep its binding while
     * lookupVolume reports TEMPORARILY_UNAVAILABLE, whether because of corrupt data or
     * future-schema data. It may drop the binding only once a valid save without that volume
     * reports CONFIRMED_DELETED.
     */
    private static void accessorBindingSurvivesUnavailableVolume() {
        Path root = temporary("binding");
        UUID owner = UUID.randomUUID(), id = UUID.randomUUID();
        try {
            Path file = Files.createDirectories(root.resolve("data")).resolve("digitalstorage.dat");
            Files.write(file, new byte[] {1, 2, 3});
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            Block block = ((BlockItem) DigitalStorageContent.accessorItem()).m_40614_();
            // The same accessor instance is reused against all three states, so each check sees
            // the binding left in place by the one before.
            DigitalStorageAccessorBlockEntity accessor = new DigitalStorageAccessorBlockEntity(BlockPos.f_121853_, block.m_49966_());
            CompoundTag tag = new CompoundTag(); tag.m_128362_("ControllerId", owner); tag.m_128362_("BoundVolumeId", id); accessor.m_142466_(tag);
            expect(state.lookupVolume(id).status() == DigitalStorageState.VolumeStatus.TEMPORARILY_UNAVAILABLE
                    && !accessor.clearOrphanedBinding(state) && accessor.isBound(), "corrupt data: accessor binding was cleared");
            state.closeForTest();

            CompoundTag payload = new CompoundTag(); payload.m_128405_("SchemaVersion", 2);
            CompoundTag envelope = new CompoundTag(); envelope.m_128365_("data", payload); NbtIo.m_128944_(envelope, file.toFile());
            DigitalStorageState future = DigitalStorageState.openForTest(root);
            expect(future.lookupVolume(id).status() == DigitalStorageState.VolumeStatus.TEMPORARILY_UNAVAILABLE
                    && !accessor.clearOrphanedBinding(future) && accessor.isBound(), "future data: accessor binding was cleared");
            future.closeForTest();

            // A valid empty save replaces the future-schema file. The volume id is now known to be
            // absent, so clearOrphanedBinding must succeed.
            DigitalStorageData valid = new DigitalStorageData(); valid.m_77762_(); valid.m_77757_(file.toFile());
            DigitalStorageState repaired = DigitalStorageState.openForTest(root);
            try {
                expect(repaired.lookupVolume(id).status() == DigitalStorageState.VolumeStatus.CONFIRMED_DELETED
                        && accessor.clearOrphanedBinding(repaired) && !accessor.isBound(), "confirmed deletion: binding was not cleared");
            } finally { repaired.closeForTest(); }
        } catch (IOException failure) { throw new IllegalStateException(failure); } finally { cleanup(root); }
    }

    /**
     * Deletes an empty, flushed volume and reopens. The volume and its ownership must be gone, and
     * no deleted-volumes path may exist under the root.
     */
    private static void deleteVolumePersistsWithoutMarker() {
        Path root = temporary("delete");
        UUID owner = UUID.randomUUID();
        try {
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            StorageVolume volume = state.createVolume(owner, "delete", 1).orElseThrow(); state.flushNow();
            // No explicit flush follows the deletion, so it has to reach disk through
            // deleteEmptyVolume or closeForTest for the reopen check to pass.
            expect(state.deleteEmptyVolume(owner, volume.id()), "delete: empty volume rejected"); state.closeForTest();
            DigitalStorageState reopened = DigitalStorageState.openForTest(root);
            try {
                expect(reopened.volume(volume.id()).isEmpty() && !reopened.ownsVolume(owner, volume.id())
                                && !Files.exists(root.resolve("deleted-volumes")),
                        "delete: volume or marker survived restart");
            } finally { reopened.closeForTest(); }
        } finally { cleanup(root); }
    }

    /**
     * Places a three-byte file named after the volume id under digitalstorage/volumes.
     * lookupVolume must report UNREADABLE, and the accessor bound to that id must stay bound.
     */
    private static void legacyUnreadableBindingSurvives() {
        Path root = temporary("legacy-binding"); UUID owner = UUID.randomUUID(), id = UUID.randomUUID();
        try {
            Path volumes = Files.createDirectories(root.resolve("digitalstorage/volumes"));
            Files.write(volumes.resolve(id + ".dat"), new byte[] {1, 2, 3});
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            try {
                Block block = ((BlockItem) DigitalStorageContent.accessorItem()).m_40614_();
                DigitalStorageAccessorBlockEntity accessor = new DigitalStorageAccessorBlockEntity(BlockPos.f_121853_, block.m_49966_());
                CompoundTag tag = new CompoundTag(); tag.m_128362_("ControllerId", owner); tag.m_128362_("BoundVolumeId", id); accessor.m_142466_(tag);
                expect(state.lookupVolume(id).status() == DigitalStorageState.VolumeStatus.UNREADABLE
                        && !accessor.clearOrphanedBinding(state) && accessor.isBound(), "unreadable legacy volume: accessor binding was cleared");
            } finally { state.closeForTest(); }
        } catch (IOException failure) { throw new IllegalStateException(failure); } finally { cleanup(root); }
    }

    /**
     * Saves a volume with 7 items, then reopens with the per-volume NBT byte limit set to 1. The
     * over-limit data must still load. A new variant must be refused (insert returns 0) while
     * extracting 2 of the existing variant succeeds, and a further reopen must show 7 − 2 = 5.
     */
    private static void overBudgetVolumeLoadsAndRejectsNewVariants() {
        Path root = temporary("budget"); DigitalStorageConfig config = DigitalStorageConfig.get();
        // The config object is shared, so its previous limit is kept here and written back in the
        // finally block even when a check fails.
        int original = config.maxVolumeVariantNbtBytes;
        try {
            UUID owner = UUID.randomUUID(); DigitalStorageState state = DigitalStorageState.openForTest(root);
            StorageVolume volume = state.createVolume(owner, "budget", 1).orElseThrow();
            ItemKey stone = ItemKey.of(Items.f_41905_); volume.record().storage().load(stone, 7L);
            // No flushNow precedes this close, so the following load check relies on closeForTest
            // writing the volume.
            state.closeForTest(); config.maxVolumeVariantNbtBytes = 1;
            state = DigitalStorageState.openForTest(root);
            VolumeLedger ledger = state.volume(volume.id()).orElseThrow().record().storage();
            expect(ledger.totalVariantNbtBytes() > 1L && ledger.amountOf(stone) == 7L, "budget: saved data failed to load");
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                expect(ledger.insert(ItemKey.of(Items.f_42329_), 1L, tx) == 0L && ledger.extract(stone, 2L, tx) == 2L,
                        "budget: expected reject new and extract existing");
                tx.commit();
            }
            state.closeForTest(); state = DigitalStorageState.openForTest(root);
            try { expect(state.volume(volume.id()).orElseThrow().record().storage().amountOf(stone) == 5L, "budget: round trip lost items"); }
            finally { state.closeForTest(); }
        } finally { config.maxVolumeVariantNbtBytes = original; cleanup(root); }
    }

    /**
     * Creates 65 volumes for each of two owners. owner passes 0 as the third argument and limited
     * passes 65, and the 66th request for limited must be refused. After reopening, owner keeps
     * all 65 and volumes(owner, 64) returns 64 of them. The last created id must still be owned,
     * and a request with limit 65 must be refused.
     */
    private static void configuredLimitAndExistingOverflow() {
        Path root = temporary("limits");
        UUID owner = UUID.randomUUID(), limited = UUID.randomUUID();
        // Ends up holding the id of the 65th volume for owner, which the ownership check after
        // reopening relies on.
        UUID extra = null;
        try {
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            for (int i = 0; i < 65; i++) {
                extra = state.createVolume(owner, "existing " + i, 0).orElseThrow().id();
                expect(state.createVolume(limited, "limited " + i, 65).isPresent(), "limit: failed at " + i);
            }
            expect(state.createVolume(limited, "66th", 65).isEmpty(), "limit: 66th volume accepted");
            state.closeForTest(); state = DigitalStorageState.openForTest(root);
            try {
                expect(state.volumeCount(owner) == 65 && state.volumes(owner, 64).size() == 64 && state.ownsVolume(owner, extra) && state.createVolume(owner, "new", 65).isEmpty(),
                        "limit: existing overflow lost");
            } finally { state.closeForTest(); }
        } finally { cleanup(root); }
    }

    /**
     * Calls closeForTest twice without expecting an exception. The closed state must then refuse
     * creation and lookup, and the StorageVolume reference kept from before closing must refuse an
     * insert of 1 item by returning 0.
     */
    private static void closeIsIdempotent() {
        Path root = temporary("close");
        try {
            DigitalStorageState state = DigitalStorageState.openForTest(root); UUID owner = UUID.randomUUID();
            StorageVolume volume = state.createVolume(owner, "close", 1).orElseThrow(); state.closeForTest(); state.closeForTest();
            expect(state.createVolume(owner, "closed", 0).isEmpty() && state.volume(volume.id()).isEmpty(), "close: closed state remained writable");
            // The transaction is never committed; the insert result alone is checked before
            // try-with-resources closes it.
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                expect(volume.record().storage().insert(ItemKey.of(Items.f_41905_), 1L, tx) == 0L, "close: retained ledger accepted insert");
            }
        } finally { cleanup(root); }
    }

    /**
     * The dsc- prefix and the trailing dash sit before the unique suffix that createTempDirectory
     * adds. IOException is rethrown unchecked, so callers need no catch.
     */
    private static Path temporary(String name) {
        try { return Files.createTempDirectory("dsc-" + name + "-"); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }
    /**
     * Deletes the tree deepest path first, so each directory is empty when it is removed.
     * deleteIfExists tolerates entries that are already gone.
     */
    private static void cleanup(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    /**
     * Every check in this class goes through here. A false value throws IllegalStateException with
     * the message, which aborts the current scenario and everything run would call after it.
     */
    private static void expect(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
}
