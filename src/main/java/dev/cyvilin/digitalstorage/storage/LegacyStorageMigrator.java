/*
 * Reads a legacy directory tree of per-file NBT records into a DigitalStorageData in a fixed
 * order: deletion markers, then accounts, then volumes, then marker removal, and finally m_77762_
 * on the data. Each file is only read, never moved or rewritten. A failure is logged and recorded
 * in accountsIncomplete, legacyUnreadableAccounts or legacyUnreadable rather than aborting the
 * import. Ids come from the file names, and directories are listed in sorted order.
 */
package dev.cyvilin.digitalstorage.storage;

import dev.cyvilin.digitalstorage.DigitalStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

final class LegacyStorageMigrator {
    private LegacyStorageMigrator() {
    }

    /**
     * Markers are collected first so that marked volume files are skipped, and accounts are read
     * before volumes so that accountsIncomplete and the unreadable owners are known when each
     * volume is attached. Only directory listing throws IOException out of this method.
     */
    static void importFiles(Path root, DigitalStorageData data) throws IOException {
        Set<UUID> markers = new HashSet<>();
        for (Path file : files(root.resolve("deleted-volumes"))) {
            try {
                // Only the marker's file name matters; a name that is not a UUID is logged and
                // skipped.
                markers.add(id(file));
            } catch (IllegalArgumentException invalid) {
                DigitalStorage.LOGGER.warn("Ignoring invalid legacy deletion marker {}", file);
            }
        }
        for (Path file : files(root.resolve("accounts"))) {
            try {
                UUID id = id(file);
                CompoundTag tag = read(file, PlayerStorageAccount.SCHEMA_VERSION);
                PlayerStorageAccount account = PlayerStorageAccount.fromNbt(tag);
                // The file name must match the stored owner, and the account must be the first one
                // for that id; either problem takes the shared failure path below.
                if (!id.equals(account.ownerId())
                        || data.accounts.putIfAbsent(id, account) != null) {
                    throw new IllegalArgumentException("Account ID mismatch or duplicate");
                }
            } catch (IOException | RuntimeException failure) {
                // One failed account, whatever the cause, marks the whole account set incomplete,
                // which later holds back deletion markers.
                data.accountsIncomplete = true;
                try {
                    // A file name that is not a UUID throws again here and is ignored, so such a
                    // file is counted only through accountsIncomplete.
                    data.legacyUnreadableAccounts.put(id(file), failure.toString());
                } catch (IllegalArgumentException ignored) {
                }
                DigitalStorage.LOGGER.error(
                        "Legacy account {} could not be read; original preserved", file, failure);
            }
        }
        for (Path file : files(root.resolve("volumes"))) {
            UUID volumeId;
            try {
                // With no id to key it by, the file gets no legacyUnreadable entry.
                volumeId = id(file);
            } catch (IllegalArgumentException invalid) {
                DigitalStorage.LOGGER.error("Invalid legacy volume filename {}; original preserved", file);
                continue;
            }
            // Marked volumes are never loaded. If accounts are incomplete, the volume is recorded
            // in legacyUnreadable with a deferral reason, because markers are applied to accounts
            // only when every account was read.
            if (markers.contains(volumeId)) {
                if (data.accountsIncomplete) {
                    data.legacyUnreadable.put(volumeId,
                            "Legacy deletion marker deferred because accounts are incomplete");
                }
                continue;
            }
            try {
                CompoundTag tag = read(file, StorageVolume.SCHEMA_VERSION);
                // The stored Id must be present and equal to the UUID taken from the file name.
                if (!tag.m_128403_("Id") || !volumeId.equals(tag.m_128342_("Id"))) {
                    throw new IllegalArgumentException("Volume ID mismatch");
                }
                StorageVolume volume = StorageVolume.fromNbt(tag, data::m_77762_);
                if (data.volumes.putIfAbsent(volumeId, volume) != null) {
                    throw new IllegalArgumentException("Duplicate volume");
                }
                // The ledger counts as active only while the data is writable and this exact
                // volume instance is still registered under its id.
                volume.record().storage().setActivePredicate(
                        () -> !data.readOnly && data.volumes.get(volumeId) == volume);
                // If the owner's account could not be read, account membership is left alone.
                // Otherwise the id is removed from every other account and added to the owner's,
                // so a volume listed by two accounts ends up only under its recorded owner.
                if (!data.legacyUnreadableAccounts.containsKey(volume.ownerId())) {
                    for (PlayerStorageAccount account : data.accounts.values()) {
                        if (!account.ownerId().equals(volume.ownerId())) {
                            account.removeVolume(volumeId);
                        }
                    }
                    data.accounts.computeIfAbsent(volume.ownerId(), PlayerStorageAccount::new)
                            .addVolume(volumeId);
                }
            } catch (IOException | RuntimeException failure) {
                // A read, schema, id or duplicate failure keys the volume as unreadable by the id
                // from its file name, and accounts that already list it keep it.
                data.legacyUnreadable.put(volumeId, failure.toString());
                DigitalStorage.LOGGER.error(
                        "Legacy volume {} could not be read; original preserved", file, failure);
            }
        }
        // For example, marker X with every account readable removes X from each account that lists
        // it.
        if (!data.accountsIncomplete) {
            for (UUID id : markers) {
                for (PlayerStorageAccount account : data.accounts.values()) {
                    account.removeVolume(id);
                }
            }
        }
        data.m_77762_();
    }

    /**
     * Rejects a tag only when m_128425_ accepts its SchemaVersion and the value exceeds maxSchema.
     * Callers catch the IllegalArgumentException as a RuntimeException and record the file as
     * unreadable.
     */
    private static CompoundTag read(Path file, int maxSchema) throws IOException {
        CompoundTag tag = NbtIo.m_128937_(file.toFile());
        if (tag.m_128425_("SchemaVersion", 3)
                && tag.m_128451_("SchemaVersion") > maxSchema) {
            throw new IllegalArgumentException(
                    "Newer legacy schema " + tag.m_128451_("SchemaVersion"));
        }
        return tag;
    }

    /**
     * A missing directory yields an empty list, so any of the three subdirectories may be absent;
     * only names ending in .dat are returned, in sorted path order.
     */
    private static List<Path> files(Path directory) throws IOException {
        if (Files.notExists(directory)) {
            return List.of();
        }
        try (var paths = Files.list(directory)) {
            return paths.filter(path -> path.getFileName().toString().endsWith(".dat"))
                    .sorted().toList();
        }
    }

    /**
     * Drops the last four characters, the .dat suffix that files guarantees, so a UUID-named file
     * yields its UUID and any other name makes UUID.fromString throw IllegalArgumentException.
     */
    private static UUID id(Path path) {
        String name = path.getFileName().toString();
        return UUID.fromString(name.substring(0, name.length() - 4));
    }
}
