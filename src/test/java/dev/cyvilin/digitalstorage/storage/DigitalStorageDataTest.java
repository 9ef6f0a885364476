/*
 * Tests DigitalStorageData directly, with no running server. It covers volume creation under an
 * account limit, what lookup reports for each kind of id, and deletion of only empty, unmounted
 * volumes. It also covers the effect of an open direct mutation, a save and load round trip with
 * budget accounting, refusal of malformed account and volume tags, older and newer schemas, and a
 * failed save. Items only enter a volume through withStone, which edits the saved tag and loads it
 * again.
 */
package dev.cyvilin.digitalstorage.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cyvilin.digitalstorage.security.DigitalStorageMountTracker;
import dev.cyvilin.digitalstorage.storage.DigitalStorageState.VolumeStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DigitalStorageDataTest {
    /**
     * Writer for saves that should succeed; the failed-save test passes one that throws instead.
     */
    private static final DigitalStorageData.TempWriter NBT = (root, path) -> NbtIo.m_128944_(root, path.toFile());

    @TempDir
    Path dir;

    @Test
    void lookupReportsEachStatus() {
        DigitalStorageData data = new DigitalStorageData();
        UUID owner = UUID.randomUUID();
        StorageVolume volume = data.createVolume(owner, "a", 0).orElseThrow();
        UUID referenced = UUID.randomUUID(), unreadable = UUID.randomUUID(), unknown = UUID.randomUUID();
        // Listed in the account but with no volume behind it, so lookup reports MISSING.
        data.accounts.get(owner).addVolume(referenced);
        // Any id in legacyUnreadable reports UNREADABLE.
        data.legacyUnreadable.put(unreadable, "fixture");
        assertEquals(volume, data.lookup(volume.id()).volume());
        assertEquals(VolumeStatus.PRESENT, data.lookup(volume.id()).status());
        assertEquals(VolumeStatus.MISSING, data.lookup(referenced).status());
        assertEquals(VolumeStatus.UNREADABLE, data.lookup(unreadable).status());
        // An id that no account lists and no volume holds counts as confirmed deleted only while
        // accountsIncomplete is false.
        assertEquals(VolumeStatus.CONFIRMED_DELETED, data.lookup(unknown).status());
        // Without every account, an unknown id may belong to one that failed to load.
        data.accountsIncomplete = true;
        assertEquals(VolumeStatus.TEMPORARILY_UNAVAILABLE, data.lookup(unknown).status());
    }

    @Test
    void accountLimitCapsOnlyWhenPositive() {
        DigitalStorageData data = new DigitalStorageData();
        UUID owner = UUID.randomUUID();
        // With limit 1 the first volume fits and the second is refused. With limit 0 the same name
        // b is accepted, leaving the owner with 2 volume ids.
        assertTrue(data.createVolume(owner, "a", 1).isPresent());
        assertTrue(data.createVolume(owner, "b", 1).isEmpty());
        assertTrue(data.createVolume(owner, "b", 0).isPresent());
        assertEquals(2, data.accounts.get(owner).volumeIds().size());
    }

    @Test
    void onlyEmptyUnmountedVolumesAreDeleted() {
        DigitalStorageData created = new DigitalStorageData();
        UUID owner = UUID.randomUUID();
        UUID full = created.createVolume(owner, "full", 0).orElseThrow().id();
        UUID empty = created.createVolume(owner, "empty", 0).orElseThrow().id();
        // withStone returns a newly loaded instance, so the rest of the test uses data and not
        // created.
        DigitalStorageData data = withStone(created, full);
        assertFalse(data.deleteEmptyVolume(owner, full));
        // The mount tracker is static and shared, so unmount sits in a finally block to keep a
        // failed assertion from leaving this volume mounted for later tests.
        DigitalStorageMountTracker.mount(empty, "overworld 1 2 3");
        try {
            assertFalse(data.deleteEmptyVolume(owner, empty));
        } finally {
            DigitalStorageMountTracker.unmount(empty, "overworld 1 2 3");
        }
        assertTrue(data.deleteEmptyVolume(owner, empty));
        // Once deleted, the id reads as confirmed deleted, while the volume holding stone is still
        // in volumes.
        assertEquals(VolumeStatus.CONFIRMED_DELETED, data.lookup(empty).status());
        assertTrue(data.volumes.containsKey(full));
    }

    @Test
    void openDirectMutationHoldsBackCaptureAndDeletion() throws InterruptedException {
        DigitalStorageData data = new DigitalStorageData();
        UUID owner = UUID.randomUUID();
        StorageVolume volume = data.createVolume(owner, "a", 0).orElseThrow();
        VolumeLedger ledger = volume.record().storage();
        TransactionId open = ledger.beginDirectMutation();
        // Only one direct mutation may be open on a ledger at a time.
        assertThrows(IllegalStateException.class, ledger::beginDirectMutation);
        assertNull(data.captureSnapshotForTest(10));
        assertFalse(data.deleteEmptyVolume(owner, volume.id()));
        // The mutation is ended with the TransactionId that its begin returned.
        ledger.endDirectMutation(open);
        assertNotNull(data.captureSnapshotForTest(1_000));
        assertTrue(data.deleteEmptyVolume(owner, volume.id()));
        // The removed instance is no longer active, so it takes no more mutations.
        assertThrows(IllegalStateException.class, ledger::beginDirectMutation);
    }

    @Test
    void saveAndLoadRoundTrip() throws IOException {
        DigitalStorageData created = new DigitalStorageData();
        UUID volume = created.createVolume(UUID.randomUUID(), "a", 0).orElseThrow().id();
        created.createVolume(UUID.randomUUID(), "b", 0);
        DigitalStorageData data = withStone(created, volume);
        data.legacyUnreadable.put(UUID.randomUUID(), "fixture");
        // m_77762_ is called before saving, so m_77764_ reading false after saveWithWriter comes
        // from the save itself.
        data.m_77762_();
        Path file = dir.resolve("digitalstorage.dat");
        data.saveWithWriter(file.toFile(), NBT);
        assertFalse(data.m_77764_());
        // The file keeps the state under a data compound, which is the tag load is given.
        DigitalStorageData loaded = DigitalStorageData.load(NbtIo.m_128937_(file.toFile()).m_128469_("data"));
        // Compared by serialized tag, so every account, volume, item and legacyUnreadable entry
        // must come back.
        assertEquals(data.m_7176_(new CompoundTag()), loaded.m_7176_(new CompoundTag()));
        // Loaded items count against the budget; the empty volume adds nothing.
        assertTrue(loaded.globalBudget.committedBytes() > 0);
        assertEquals(0, created.globalBudget.committedBytes());
    }

    @Test
    void invalidAccountOrVolumeDataIsRefused() {
        UUID owner = UUID.randomUUID();
        CompoundTag account = new PlayerStorageAccount(owner).snapshot().writeNbt();
        CompoundTag volume = StorageVolume.create(UUID.randomUUID(), owner, "v", () -> {}).snapshot().writeNbt();
        // Each case changes one field of a copy of a valid account: Owner removed, SchemaVersion
        // 2, or Volumes stored as an int.
        for (CompoundTag tag : List.of(edit(account, tag -> tag.m_128473_("Owner")),
                edit(account, tag -> tag.m_128405_("SchemaVersion", 2)),
                edit(account, tag -> tag.m_128405_("Volumes", 1)))) {
            assertThrows(InvalidStorageDataException.class, () -> PlayerStorageAccount.fromNbt(tag));
        }
        // Volume cases: SchemaVersion 3, an item entry with count 0, and two entries for the same
        // stone with counts 1 and 2.
        for (CompoundTag tag : List.of(edit(volume, tag -> tag.m_128405_("SchemaVersion", 3)),
                edit(volume, tag -> tag.m_128365_("Items", items(stone(0)))),
                edit(volume, tag -> tag.m_128365_("Items", items(stone(1), stone(2)))))) {
            assertThrows(InvalidStorageDataException.class, () -> StorageVolume.fromNbt(tag, () -> {}));
        }
    }

    @Test
    void olderSchemaIsRewrittenAndNewerStaysReadOnly() throws IOException {
        CompoundTag old = new DigitalStorageData().m_7176_(new CompoundTag());
        old.m_128405_("SchemaVersion", 0);
        // Loading the older version 0 leaves m_77764_ true, so the next save rewrites it.
        assertTrue(DigitalStorageData.load(old).m_77764_());

        CompoundTag newer = new CompoundTag();
        // Version 2 on the data tag counts as newer, which open reports through readOnly and
        // futureSchema.
        newer.m_128405_("SchemaVersion", 2);
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", newer);
        Path file = Files.createDirectories(dir.resolve("data")).resolve("digitalstorage.dat");
        NbtIo.m_128944_(NbtUtils.m_264171_(root), file.toFile());
        // The exact bytes on disk are kept, to show later that nothing rewrote the file.
        byte[] bytes = Files.readAllBytes(file);
        DimensionDataStorage storage = new DimensionDataStorage(dir.resolve("data").toFile());
        DigitalStorageData data = DigitalStorageData.open(storage, dir);
        assertTrue(data.readOnly && data.futureSchema);
        data.m_77762_();
        // Read-only data stays clean after m_77762_, refuses new volumes, and reports unknown ids
        // as temporarily unavailable rather than deleted.
        assertFalse(data.m_77764_());
        assertTrue(data.createVolume(UUID.randomUUID(), "denied", 0).isEmpty());
        assertEquals(VolumeStatus.TEMPORARILY_UNAVAILABLE, data.lookup(UUID.randomUUID()).status());
        storage.m_78151_();
        // Even after storage.m_78151_ the file bytes are unchanged.
        assertArrayEquals(bytes, Files.readAllBytes(file));
    }

    @Test
    void failedSaveKeepsOldFileAndStaysDirty() throws IOException {
        DigitalStorageData data = new DigitalStorageData();
        data.createVolume(UUID.randomUUID(), "a", 0);
        Path file = dir.resolve("digitalstorage.dat");
        data.saveWithWriter(file.toFile(), NBT);
        byte[] bytes = Files.readAllBytes(file);
        data.createVolume(UUID.randomUUID(), "b", 0);
        data.saveWithWriter(file.toFile(), (root, path) -> {
            throw new IOException("disk full");
        });
        // The writer throws, so m_77764_ stays true, the file keeps the first save's bytes, and
        // the listing shows no other file left in the directory.
        assertTrue(data.m_77764_());
        assertArrayEquals(bytes, Files.readAllBytes(file));
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(List.of(file), files.toList());
        }
    }

    /**
     * The ledger has no insert in this build, so items arrive the way a saved file brings them.
     */
    private static DigitalStorageData withStone(DigitalStorageData data, UUID volume) {
        // Round-trips through the saved tag: the matching volume gets an Items list of 7 stone and
        // the edited tag is loaded back, so counts and budget come from load.
        CompoundTag tag = data.m_7176_(new CompoundTag());
        ListTag volumes = (ListTag) tag.m_128423_("Volumes");
        for (int i = 0; i < volumes.size(); i++) {
            if (volumes.m_128728_(i).m_128342_("Id").equals(volume)) {
                volumes.m_128728_(i).m_128365_("Items", items(stone(7)));
            }
        }
        return DigitalStorageData.load(tag);
    }

    /**
     * An item entry in the form volume tags store: an Item compound with the id, and a long Count.
     */
    static CompoundTag stone(long count) {
        CompoundTag item = new CompoundTag();
        item.m_128359_("id", "minecraft:stone");
        CompoundTag entry = new CompoundTag();
        entry.m_128365_("Item", item);
        entry.m_128356_("Count", count);
        return entry;
    }

    static ListTag items(CompoundTag... entries) {
        ListTag list = new ListTag();
        for (CompoundTag entry : entries) {
            list.add(entry);
        }
        return list;
    }

    private static CompoundTag edit(CompoundTag tag, Consumer<CompoundTag> change) {
        // Works on a copy, so the valid template stays unchanged between cases.
        CompoundTag copy = tag.m_6426_();
        change.accept(copy);
        return copy;
    }
}
