/*
 * Self-checks for DigitalStorageData, run in a fixed order by run(), each on freshly built
 * instances. They cover four areas: a write-and-load round trip of volume metadata and lookup
 * status, how loading treats older and newer SchemaVersion values, snapshots taken while
 * transactions are open, and how often the generation counter moves when one commit spans several
 * volumes. Any failed expectation throws IllegalStateException with a short description, which
 * ends the whole run.
 */
package dev.cyvilin.digitalstorage.storage;

import dev.cyvilin.digitalstorage.tier.DigitalStorageTier;
import dev.cyvilin.digitalstorage.tier.DigitalStorageTierRegistry;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

final class DigitalStorageDataSelfTest {
    private DigitalStorageDataSelfTest() {}

    /**
     * The checks share no state, so their order only decides which failure is reported first.
     */
    static void run() {
        modelMetadataAndLookupRoundTrip();
        schemaVersionsAreHandledInMemory();
        detachedSnapshotAndRootGate();
        generationCoalescesAcrossVolumes();
    }

    private static void generationCoalescesAcrossVolumes() {
        DigitalStorageData data = new DigitalStorageData();
        UUID owner = UUID.randomUUID();
        StorageVolume a = data.createVolume(owner, "a", 0).orElseThrow();
        StorageVolume b = data.createVolume(owner, "b", 0).orElseThrow();
        // Two volumes of the same data are changed inside one transaction; with before = 5, the
        // commit must leave the generation at 6, not 7.
        long before = data.generationForTest();
        ItemKey stone = ItemKey.of(Items.f_41905_);
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            expect(a.record().storage().insert(stone, 1L, tx) == 1L
                    && b.record().storage().insert(stone, 1L, tx) == 1L, "cross-volume generation fixture");
            tx.commit();
        }
        expect(data.generationForTest() == before + 1L, "one cross-volume commit advanced more than once");
    }

    private static void detachedSnapshotAndRootGate() {
        // Two separate roots let the check show that a transaction open on one root does not block
        // snapshots of the other.
        DigitalStorageData a = new DigitalStorageData(), b = new DigitalStorageData();
        UUID owner = UUID.randomUUID();
        StorageVolume va = a.createVolume(owner, "a", 0).orElseThrow();
        StorageVolume vb = b.createVolume(owner, "b", 0).orElseThrow();
        ItemKey stone = ItemKey.of(Items.f_41905_);
        try { a.m_77760_(false); long beforeRollback = a.generationForTest();
            // tx closes without commit, which is the rollback case; the generation must still move
            // past beforeRollback even though the insert was not kept.
            try (LedgerTransaction tx = LedgerTransaction.open()) { expect(va.record().storage().insert(stone, 1L, tx) == 1L, "rollback fixture"); }
            expect(a.generationForTest() > beforeRollback && !a.m_77764_(), "rollback did not invalidate generation cleanly");
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                expect(va.record().storage().insert(stone, 1L, tx) == 1L, "snapshot fixture failed");
                // While va's insert is pending in an open transaction, a refuses a snapshot (null)
                // but b, with no pending change of its own in that transaction, still returns one.
                expect(a.captureSnapshotForTest(10L) == null, "captured an open transaction");
                expect(b.captureSnapshotForTest(100L) != null, "other root was blocked");
                tx.commit();
            }
            // Taken after the commit, so this snapshot holds one unit in va; the later insert
            // brings the live amount to 2.
            CompoundTag snapshot = a.captureSnapshotForTest(1_000L); expect(snapshot != null, "snapshot did not recover after transaction");
            try (LedgerTransaction tx = LedgerTransaction.open()) { expect(va.record().storage().insert(stone, 1L, tx) == 1L, "snapshot mutation fixture failed");
                expect(vb.record().storage().insert(stone, 2L, tx) == 2L, "second root fixture failed"); tx.commit(); }
            DigitalStorageData restored = DigitalStorageData.load(snapshot); expect(restored.volumes.get(va.id()).record().storage().amountOf(stone) == 1L, "snapshot aliased live data");
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IllegalStateException(e); }
    }

    private static void modelMetadataAndLookupRoundTrip() {
        DigitalStorageData data = new DigitalStorageData();
        UUID firstOwner = UUID.randomUUID();
        UUID secondOwner = UUID.randomUUID();
        StorageVolume first = data.createVolume(firstOwner, "first", 0).orElseThrow();
        StorageVolume second = data.createVolume(secondOwner, "second", 0).orElseThrow();
        ResourceLocation icon = new ResourceLocation("minecraft", "diamond_sword");
        expect(first.setIcon(icon), "metadata fixture failed to set icon");
        first.setAcceptUnstackableItems(true);
        // Throws unless the tier registry holds a tier after the volume's starting tier.
        DigitalStorageTier upgraded = DigitalStorageTierRegistry.INSTANCE.next(first.record().tierId()).orElseThrow(
                () -> new IllegalStateException("non-default tier fixture requires a second tier"));
        expect(first.record().setTier(upgraded.id()), "metadata fixture failed to set non-default tier");
        ItemKey stone = ItemKey.of(Items.f_41905_);
        first.record().storage().load(stone, 7L);
        ResourceLocation tier = first.record().tierId();
        int capacity = first.record().variantCapacity();
        UUID missing = UUID.randomUUID();
        // An id known only as legacy unreadable must come back as UNREADABLE after loading, while
        // a random id never created reports CONFIRMED_DELETED.
        data.legacyUnreadable.put(missing, "legacy unreadable fixture");
        // The CompoundTag returned by m_7176_ is passed straight to load, so every field checked
        // below has to survive that pair of calls.
        DigitalStorageData loaded = DigitalStorageData.load(data.m_7176_(new CompoundTag()));
        StorageVolume restored = loaded.volumes.get(first.id());
        expect(loaded.accounts.size() == 2 && loaded.volumes.size() == 2
                && restored.name().equals("first") && restored.icon().equals(icon)
                && restored.acceptsUnstackableItems()
                && restored.record().tierId().equals(tier)
                && restored.record().variantCapacity() == capacity
                && restored.record().storage().amountOf(stone) == 7L,
                "metadata round trip lost account, name, icon, tier, or policy");
        expect(loaded.lookup(first.id()).status() == DigitalStorageState.VolumeStatus.PRESENT
                && loaded.lookup(missing).status() == DigitalStorageState.VolumeStatus.UNREADABLE
                && loaded.lookup(UUID.randomUUID()).status()
                == DigitalStorageState.VolumeStatus.CONFIRMED_DELETED,
                "SavedData lookup status mismatch");
        // The owner must match the volume's creator, and the volume holds no items.
        expect(loaded.deleteEmptyVolume(secondOwner, second.id()), "empty volume deletion failed");
        // A second round trip checks that both the deleted volume and secondOwner's account stay
        // gone after load.
        DigitalStorageData afterDelete = DigitalStorageData.load(loaded.m_7176_(new CompoundTag()));
        expect(!afterDelete.volumes.containsKey(second.id())
                        && !afterDelete.accounts.containsKey(secondOwner),
                "deleted volume or account returned after serialization");
    }

    private static void schemaVersionsAreHandledInMemory() {
        DigitalStorageData data = new DigitalStorageData();
        // Each case starts from the tag of an empty instance, with only SchemaVersion changed
        // through m_128405_.
        CompoundTag old = data.m_7176_(new CompoundTag());
        old.m_128405_("SchemaVersion", 0);
        expect(DigitalStorageData.load(old).m_77764_(), "old schema did not request a rewrite");

        CompoundTag newer = data.m_7176_(new CompoundTag());
        newer.m_128405_("SchemaVersion", 2);
        // A version above the one this code writes must load as readOnly: m_77764_ stays false
        // even after m_77762_, lookups report TEMPORARILY_UNAVAILABLE, and createVolume returns
        // empty.
        DigitalStorageData future = DigitalStorageData.load(newer);
        future.m_77762_();
        expect(future.readOnly && !future.m_77764_()
                && future.lookup(UUID.randomUUID()).status()
                == DigitalStorageState.VolumeStatus.TEMPORARILY_UNAVAILABLE
                && future.createVolume(UUID.randomUUID(), "denied", 0).isEmpty(),
                "future schema did not stay read-only");
    }

    /**
     * The single failure path for every check.
     */
    private static void expect(boolean value, String description) {
        if (!value) {
            throw new IllegalStateException(description);
        }
    }
}
