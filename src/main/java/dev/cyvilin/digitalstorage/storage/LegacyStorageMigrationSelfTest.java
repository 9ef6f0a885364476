/*
 * Runs five filesystem checks of legacy storage migration. Each check builds fixture files in its
 * own temporary directory, drives either LegacyStorageMigrator.importFiles or
 * DigitalStorageData.open, and deletes that directory in a finally block. run calls the checks in
 * a fixed order, and the first failed expect throws IllegalStateException, which stops the rest;
 * IOExceptions are rethrown wrapped in the same type. The checks cover records kept through
 * import, unreadable and newer-schema files left in place, deletion markers, migrating only once,
 * backup rename after an interrupted migration, retry after a failed write, and unreadable
 * accounts.
 */
package dev.cyvilin.digitalstorage.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.DimensionDataStorage;

final class LegacyStorageMigrationSelfTest {
    private LegacyStorageMigrationSelfTest() {}

    /**
     * The checks share no state, since each creates its own temporary root, so reordering them
     * changes only which failure is reported first.
     */
    static void run() {
        legacyImportPreservesRecords();
        legacyMigrationIsNotRepeated();
        legacyBackupCrashWindows();
        failedMigrationSaveCanRetry();
        futureAccountsArePreserved();
    }

    /**
     * Imports a flat fixture tree with importFiles and checks two things about one account that
     * lists four volumes: the ids that cannot be loaded stay listed and are reported as
     * unreadable, and the volume with a deletion marker leaves the account.
     */
    private static void legacyImportPreservesRecords() {
        try {
            Path root = Files.createTempDirectory("dsc-legacy-import-");
            try {
                // These three subdirectory names are the ones importFiles resolves under the root
                // it is given.
                Path accounts = Files.createDirectory(root.resolve("accounts"));
                Path volumes = Files.createDirectory(root.resolve("volumes"));
                Path markers = Files.createDirectory(root.resolve("deleted-volumes"));
                UUID owner = UUID.randomUUID();
                UUID id = UUID.randomUUID();
                // broken gets a three-byte file that cannot be read as NBT.
                UUID broken = UUID.randomUUID();
                // futureId gets a tag carrying only SchemaVersion 3 and Id; the expectations
                // require it to be reported unreadable with its bytes unchanged.
                UUID futureId = UUID.randomUUID();
                // deleted is listed in the account but has only a deletion marker and no volume
                // file.
                UUID deleted = UUID.randomUUID();
                PlayerStorageAccount account = new PlayerStorageAccount(owner);
                account.addVolume(id);
                account.addVolume(broken);
                account.addVolume(futureId);
                account.addVolume(deleted);
                // Each file is named by its owner or volume UUID plus .dat, because importFiles
                // takes the id from the name and rejects a mismatch with the stored id.
                NbtIo.m_128944_(account.snapshot().writeNbt(), accounts.resolve(owner + ".dat").toFile());
                StorageVolume volume = StorageVolume.create(id, owner, "Legacy fixture", () -> {});
                // Seven units of one known item go into the ledger here, and nine of an unknown
                // item id go in below as an opaque entry, so the expected total after import is 7
                // + 9 = 16 with one opaque variant.
                volume.record().storage().load(ItemKey.of(Items.f_41905_), 7L);
                CompoundTag unknown = new CompoundTag();
                unknown.m_128359_("item", "missingmod:legacy_item");
                volume.record().storage().loadOpaque(unknown, 9L);
                NbtIo.m_128944_(volume.snapshot().writeNbt(), volumes.resolve(id + ".dat").toFile());
                Files.write(volumes.resolve(broken + ".dat"), new byte[] {1, 2, 3});
                CompoundTag future = new CompoundTag();
                future.m_128405_("SchemaVersion", 3);
                future.m_128362_("Id", futureId);
                NbtIo.m_128944_(future, volumes.resolve(futureId + ".dat").toFile());
                // The bytes are captured before import so the check can prove that the
                // newer-schema file was not rewritten.
                byte[] futureBytes = Files.readAllBytes(volumes.resolve(futureId + ".dat"));
                // An empty marker is enough, because importFiles only parses a marker's file name
                // and never reads its contents.
                Files.write(markers.resolve(deleted + ".dat"), new byte[0]);

                DigitalStorageData data = new DigitalStorageData();
                LegacyStorageMigrator.importFiles(root, data);

                // The unreadable volumes must stay in legacyUnreadable and in the owner's account
                // and must look up as UNREADABLE. The marked volume must be gone from the account,
                // and neither failed file may be deleted or changed.
                expect(data.volumes.get(id).record().storage().totalItemCount() == 16
                                && data.volumes.get(id).record().storage().opaqueVariantCount() == 1
                                && data.legacyUnreadable.containsKey(broken)
                                && data.legacyUnreadable.containsKey(futureId)
                                && data.accounts.get(owner).volumeIds().contains(broken)
                                && data.accounts.get(owner).volumeIds().contains(futureId)
                                && data.lookup(broken).status() == DigitalStorageState.VolumeStatus.UNREADABLE
                                && data.lookup(futureId).status()
                                        == DigitalStorageState.VolumeStatus.UNREADABLE
                                && !data.accounts.get(owner).volumeIds().contains(deleted)
                                && Files.exists(volumes.resolve(broken + ".dat"))
                                && Arrays.equals(futureBytes,
                                        Files.readAllBytes(volumes.resolve(futureId + ".dat"))),
                        "Legacy import lost records or moved files");
            } finally {
                // Reverse path order visits children before their parent directory, so each
                // directory is already empty when deleteIfExists reaches it; a non-empty directory
                // would make that call throw.
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        } catch (IOException failure) {
            // I/O failures during fixture setup or cleanup surface as the same exception type that
            // the checks throw.
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Opens a world root that holds a data directory and a legacy digitalstorage tree through
     * DigitalStorageData.open. It checks that the first open saves the migrated data before moving
     * legacy accounts and volumes into the backup, and that a later open reads the saved state.
     */
    private static void legacyMigrationIsNotRepeated() {
        try {
            Path root = Files.createTempDirectory("dsc-legacy-migration-");
            try {
                Path dataDir = Files.createDirectory(root.resolve("data"));
                Path legacy = Files.createDirectory(root.resolve("digitalstorage"));
                Path accounts = Files.createDirectory(legacy.resolve("accounts"));
                Path volumes = Files.createDirectory(legacy.resolve("volumes"));
                // A recovery receipt and an unknown file sit inside the legacy tree to show that
                // migration leaves content other than accounts and volumes where it was.
                Path recovery = Files.createDirectories(
                        legacy.resolve("forge-transfer/recovery"));
                Files.writeString(recovery.resolve("receipt.dat"), "receipt");
                Files.writeString(legacy.resolve("unknown"), "preserved");

                UUID owner = UUID.randomUUID();
                UUID id = UUID.randomUUID();
                PlayerStorageAccount account = new PlayerStorageAccount(owner);
                account.addVolume(id);
                NbtIo.m_128944_(account.snapshot().writeNbt(),
                        accounts.resolve(owner + ".dat").toFile());
                StorageVolume volume = StorageVolume.create(
                        id, owner, "Migration fixture", () -> {});
                volume.record().storage().load(ItemKey.of(Items.f_41905_), 7L);
                NbtIo.m_128944_(volume.snapshot().writeNbt(),
                        volumes.resolve(id + ".dat").toFile());

                // The world data directory is wrapped in a DimensionDataStorage here, and again
                // later with a fresh instance, which simulates a server restart.
                DimensionDataStorage storage = new DimensionDataStorage(
                        dataDir.toFile(), DataFixers.m_14512_());
                DigitalStorageData data = DigitalStorageData.open(storage, root);
                // Right after open, the data must be writable and already report false from
                // m_77764_, and the backup must hold accounts and volumes. The untouched legacy
                // files must still read back, and the volume must hold its 7 items.
                expect(!data.readOnly && !data.m_77764_()
                                && data.backupStatus.equals("completed")
                                && Files.isDirectory(
                                        root.resolve(data.legacyBackup).resolve("accounts"))
                                && Files.isDirectory(
                                        root.resolve(data.legacyBackup).resolve("volumes"))
                                && Files.readString(recovery.resolve("receipt.dat"))
                                        .equals("receipt")
                                && Files.readString(legacy.resolve("unknown"))
                                        .equals("preserved")
                                && data.volumes.get(id).record().storage()
                                        .totalItemCount() == 7,
                        "Legacy migration did not save before backup");

                // Writing a new file into the recovery directory confirms it is still a writable
                // directory after the backup step.
                Files.writeString(recovery.resolve("next.dat"), "writable");
                VolumeLedger ledger = data.volumes.get(id).record().storage();
                // Extracting 2 of the 7 items through a committed transaction changes the ledger,
                // so the next save has something new to persist.
                try (LedgerTransaction transaction = LedgerTransaction.open()) {
                    expect(ledger.extract(
                                    ItemKey.of(Items.f_41905_), 2L, transaction) == 2L,
                            "Migrated ledger extraction failed");
                    transaction.commit();
                }
                // Saving through the storage must clear the state that m_77764_ reports.
                storage.m_78151_();
                expect(!data.m_77764_(), "Migrated data did not save");

                DimensionDataStorage reopened = new DimensionDataStorage(
                        dataDir.toFile(), DataFixers.m_14512_());
                // A fresh open must see 7 - 2 = 5 items, which shows the saved ledger was loaded,
                // and the backup directory recorded in the data must still exist.
                DigitalStorageData restored = DigitalStorageData.open(reopened, root);
                expect(!restored.readOnly
                                && restored.volumes.get(id).record().storage()
                                        .totalItemCount() == 5
                                && Files.isDirectory(root.resolve(restored.legacyBackup)),
                        "Second open re-imported legacy data or lost backup");
            } finally {
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Simulates an interrupted migration in which the new save file was written but the legacy
     * directory was never renamed. It checks that open completes the rename, that later opens keep
     * the data, and that a reappearing legacy tree is reported as a conflict without being
     * imported or merged.
     */
    private static void legacyBackupCrashWindows() {
        try {
            Path root = Files.createTempDirectory("dsc-backup-windows-");
            try {
                Path directory = Files.createDirectory(root.resolve("data"));
                Path legacy = Files.createDirectory(root.resolve("digitalstorage"));
                Files.createDirectory(legacy.resolve("accounts"));
                // accounts/original has no .dat suffix; it only lets the check see where the
                // legacy accounts directory ends up.
                Files.writeString(legacy.resolve("accounts/original"), "preserved");
                Files.writeString(legacy.resolve("unknown"), "untouched");
                Path file = directory.resolve("digitalstorage.dat");
                DigitalStorageData saved = new DigitalStorageData();
                // The expectations below look for the legacy contents under this backup name,
                // which is stored in the saved data.
                saved.legacyBackup = "digitalstorage-legacy-test";
                UUID owner = UUID.randomUUID();
                UUID id = saved.createVolume(owner, "saved", 1).orElseThrow().id();
                // Writes straight to data/digitalstorage.dat, the file that the following open
                // loads, and must leave m_77764_ false.
                saved.m_77757_(file.toFile());
                expect(!saved.m_77764_(), "Crash-window fixture save failed");
                Path backup = root.resolve(saved.legacyBackup);

                DimensionDataStorage storage = new DimensionDataStorage(
                        directory.toFile(), DataFixers.m_14512_());
                DigitalStorageData restored = DigitalStorageData.open(storage, root);
                // The saved volume must load, the legacy accounts content must now sit under the
                // backup path, and the unknown legacy file must stay in the legacy directory.
                expect(restored.volumes.containsKey(id)
                                && Files.readString(legacy.resolve("unknown"))
                                        .equals("untouched")
                                && Files.readString(backup.resolve("accounts/original"))
                                        .equals("preserved"),
                        "Saved-before-rename recovery did not preserve and rename legacy directory");

                // Reopening after the rename must neither lose the volume nor remove the backup.
                DimensionDataStorage reopened = new DimensionDataStorage(
                        directory.toFile(), DataFixers.m_14512_());
                expect(DigitalStorageData.open(reopened, root).volumes.containsKey(id)
                                && Files.isDirectory(backup),
                        "Post-rename restart lost data or backup");

                // createDirectory throws if the path exists, so this line also confirms that the
                // earlier open moved the legacy accounts away; it then builds a new, conflicting
                // legacy tree.
                Files.createDirectory(legacy.resolve("accounts"));
                Files.writeString(legacy.resolve("accounts/original"), "conflicting legacy");
                DimensionDataStorage conflict = new DimensionDataStorage(
                        directory.toFile(), DataFixers.m_14512_());
                DigitalStorageData loaded = DigitalStorageData.open(conflict, root);
                // With both a backup and a new legacy tree present, open must report conflict,
                // keep exactly the one saved volume, and leave both copies of accounts/original as
                // they were.
                expect(loaded.backupStatus.equals("conflict")
                                && loaded.volumes.containsKey(id)
                                && loaded.volumes.size() == 1
                                && Files.readString(backup.resolve("accounts/original"))
                                        .equals("preserved")
                                && Files.readString(legacy.resolve("accounts/original"))
                                        .equals("conflicting legacy"),
                        "Backup conflict overwrote data or re-imported legacy records");
            } finally {
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Injects a failing writer into open so that the first save during migration throws after
     * writing partial bytes. It checks that the data stays marked for saving, the legacy directory
     * remains, no target or temporary file is left, and a later save and reopen complete the
     * migration.
     */
    private static void failedMigrationSaveCanRetry() {
        try {
            Path root = Files.createTempDirectory("dsc-migration-failure-");
            try {
                Path dir = Files.createDirectory(root.resolve("data"));
                Path legacy = Files.createDirectory(root.resolve("digitalstorage"));
                // keep is not a .dat file, so the import reads nothing and only whether the file
                // survives is checked.
                Files.writeString(legacy.resolve("keep"), "original");
                DimensionDataStorage storage = new DimensionDataStorage(
                        dir.toFile(), DataFixers.m_14512_());
                // An AtomicInteger gives the lambda a mutable counter it can capture; attempt 0
                // fails, and every later attempt writes the tag with NbtIo.
                AtomicInteger attempts = new AtomicInteger();
                DigitalStorageData data = DigitalStorageData.open(
                        storage, root, (tag, temp) -> {
                            if (attempts.getAndIncrement() == 0) {
                                // Partial bytes are left in the temporary file before the failure,
                                // so the following directory listing can catch a leftover
                                // temporary file.
                                Files.write(temp, new byte[] {1, 2});
                                throw new IOException("injected migration write failure");
                            }
                            NbtIo.m_128944_(tag, temp.toFile());
                        });
                // After the failed write, the data must still report true from m_77764_, the
                // legacy directory must remain, and digitalstorage.dat must not exist.
                expect(data.m_77764_() && Files.isDirectory(legacy)
                                && Files.notExists(dir.resolve("digitalstorage.dat")),
                        "failed migration save: expected dirty data, intact legacy, and no target");
                try (var paths = Files.list(dir)) {
                    expect(paths.noneMatch(path -> path.getFileName().toString().endsWith(".tmp")),
                            "failed migration save left temporary file");
                }
                // A second save through the storage calls the writer again, which now succeeds, so
                // the target file appears while the legacy directory is still in place.
                storage.m_78151_();
                expect(!data.m_77764_() && Files.isDirectory(legacy)
                                && Files.isRegularFile(dir.resolve("digitalstorage.dat")),
                        "migration retry did not safely save before rename");

                // The next open completes the rename: the backup directory must now exist, and the
                // keep file must still read back from the legacy path.
                DimensionDataStorage reopened = new DimensionDataStorage(
                        dir.toFile(), DataFixers.m_14512_());
                DigitalStorageData restored = DigitalStorageData.open(reopened, root);
                expect(!restored.readOnly
                                && Files.readString(legacy.resolve("keep")).equals("original")
                                && Files.isDirectory(root.resolve(restored.legacyBackup)),
                        "migration retry restart did not preserve and rename original");
            } finally {
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Feeds importFiles two account files that hold a tag with only SchemaVersion 2, one named by
     * a valid UUID and one by an invalid name. It checks that the data turns incomplete, refuses a
     * new volume for the owner, reports unknown volumes as temporarily unavailable, and leaves
     * both files byte-for-byte unchanged.
     */
    private static void futureAccountsArePreserved() {
        try {
            Path root = Files.createTempDirectory("dsc-future-account-");
            try {
                Path accounts = Files.createDirectory(root.resolve("accounts"));
                UUID owner = UUID.randomUUID();
                CompoundTag future = new CompoundTag();
                future.m_128405_("SchemaVersion", 2);
                Path validName = accounts.resolve(owner + ".dat");
                // A name that is not a UUID cannot be keyed in legacyUnreadableAccounts; it only
                // sets accountsIncomplete.
                Path invalidName = accounts.resolve("not-a-uuid.dat");
                NbtIo.m_128944_(future, validName.toFile());
                NbtIo.m_128944_(future, invalidName.toFile());
                byte[] validBytes = Files.readAllBytes(validName);
                byte[] invalidBytes = Files.readAllBytes(invalidName);

                DigitalStorageData data = new DigitalStorageData();
                LegacyStorageMigrator.importFiles(root, data);
                // The random UUID has no record at all, yet while accounts are incomplete, lookup
                // must answer TEMPORARILY_UNAVAILABLE.
                expect(data.accountsIncomplete
                                && data.legacyUnreadableAccounts.containsKey(owner)
                                && data.createVolume(owner, "denied", 0).isEmpty()
                                && data.lookup(UUID.randomUUID()).status()
                                        == DigitalStorageState.VolumeStatus.TEMPORARILY_UNAVAILABLE
                                && Arrays.equals(validBytes,
                                        Files.readAllBytes(validName))
                                && Arrays.equals(invalidBytes,
                                        Files.readAllBytes(invalidName)),
                        "future or invalid account: expected incomplete state and unchanged files");
            } finally {
                try (var paths = Files.walk(root)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Turns a false condition into an IllegalStateException that carries the description, which
     * ends run at the first failed check.
     */
    private static void expect(boolean value, String description) {
        if (!value) {
            throw new IllegalStateException(description);
        }
    }
}
