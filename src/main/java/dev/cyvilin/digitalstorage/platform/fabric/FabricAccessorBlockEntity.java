/*
 * A storage accessor block entity that, on Fabric, shares its bound volume as an item Storage only
 * through revocable guards. Each guard records the lease counter when it is made. Changes to the
 * binding, loading from NBT, removal and capability invalidation all bump the lease, so every
 * older guard, and every view it produced, then reports empty and moves nothing. The entity's own
 * insert, extract and iterator go through the current guard. A world self-test checks revocation,
 * rebinding and deduplication of two accessors bound to one volume.
 */
package dev.cyvilin.digitalstorage.platform.fabric;

import com.tom.storagemod.util.MergedStorage;

import dev.cyvilin.digitalstorage.DigitalStorage;
import dev.cyvilin.digitalstorage.block.entity.DigitalStorageAccessorBlockEntity;
import dev.cyvilin.digitalstorage.platform.fabric.tom.TomNetworkIntrospection;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenState;
import dev.cyvilin.digitalstorage.storage.DigitalStorageRecord;
import dev.cyvilin.digitalstorage.storage.DigitalStorageState;
import dev.cyvilin.digitalstorage.storage.ItemKey;
import dev.cyvilin.digitalstorage.storage.LedgerTransaction;
import dev.cyvilin.digitalstorage.storage.StorageVolume;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class FabricAccessorBlockEntity extends DigitalStorageAccessorBlockEntity
    implements Storage<ItemVariant>, ExtendedScreenHandlerFactory {
    /**
     * Counter of binding generations, only ever incremented; a guard stays live only while the
     * value it captured equals this one.
     */
    private long lease;
    /**
     * Cached guard for the current lease; revoke sets it to null so a stale guard is never handed
     * out again.
     */
    private GuardedStorage guarded;

    public FabricAccessorBlockEntity(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    /**
     * Direct path to the bound record's storage, or null when the entity is removed or unbound;
     * the self-test compares it by identity with what the network lookup resolves.
     */
    public static FabricDigitalItemStorage canonicalStorage(DigitalStorageAccessorBlockEntity accessor) {
        if (accessor.method_11015()) return null;
        DigitalStorageRecord record = accessor.getRecord();
        return record == null ? null : FabricDigitalItemStorage.of(record.storage());
    }

    // Bumping the lease invalidates every guard and view handed out before.
    private void revoke() {
        ++lease;
        // Clearing the cache makes the next guardedStorage call build a guard that captures the
        // new lease value.
        guarded = null;
    }

    public Storage<ItemVariant> guardedStorage() {
        // getVolume runs first because it can itself revoke, so the guard built below captures the
        // lease after any such bump.
        StorageVolume volume = getVolume();
        // No guard is handed out when the entity is removed, no volume resolves, or the resolved
        // volume is not the one the accessor is bound to.
        if (method_11015()
            || volume == null
            || boundVolumeId().filter(volume.id()::equals).isEmpty()) return null;
        // Comparing only the volume id is enough, because revoke always nulls the cache, so a
        // cached guard always holds the current lease.
        if (guarded == null || !guarded.volumeId.equals(volume.id())) {
            guarded = new GuardedStorage(volume.id(), lease);
        }
        return guarded;
    }

    @Override
    public BindResult bind(class_3222 player, UUID volumeId) {
        BindResult result = super.bind(player, volumeId);
        // Only a successful bind revokes; a rejected bind leaves existing guards working on the
        // old volume. The clear methods below follow the same rule.
        if (result == BindResult.SUCCESS) revoke();
        return result;
    }

    @Override
    public BindResult clearBinding(class_3222 player) {
        BindResult result = super.clearBinding(player);
        if (result == BindResult.SUCCESS) revoke();
        return result;
    }

    @Override
    public BindResult forceClearBinding() {
        BindResult result = super.forceClearBinding();
        if (result == BindResult.SUCCESS) revoke();
        return result;
    }

    @Override
    public boolean clearOrphanedBinding(DigitalStorageState storage) {
        boolean changed = super.clearOrphanedBinding(storage);
        if (changed) revoke();
        return changed;
    }

    @Override
    public StorageVolume getVolume() {
        // super.getVolume may change the binding, so the bound id is compared before and after the
        // call, and any difference revokes.
        Optional<UUID> before = boundVolumeId();
        StorageVolume volume = super.getVolume();
        if (!before.equals(boundVolumeId())) revoke();
        return volume;
    }

    @Override
    public void method_11014(class_2487 nbt) {
        // Revoking before the load means guards from before it never see the loaded binding, even
        // when it names the same volume.
        revoke();
        super.method_11014(nbt);
    }

    @Override
    public void method_11012() {
        // Removal also revokes, and guardedStorage refuses new guards while the entity stays
        // removed.
        revoke();
        super.method_11012();
    }

    public void invalidateCaps() {
        revoke();
    }

    /**
     * Handle given to other code in place of the volume's storage. Every call resolves the live
     * storage again through canonical, so nothing outlives a revocation.
     */
    public final class GuardedStorage implements Storage<ItemVariant> {
        private final UUID volumeId;
        private final long capturedLease;

        private GuardedStorage(UUID volumeId, long capturedLease) {
            this.volumeId = volumeId;
            this.capturedLease = capturedLease;
        }

        /**
         * Returns null once the lease has moved on, the entity was removed or the binding changed.
         * The lease is checked again after getVolume because that call can revoke: a guard holding
         * lease 3 whose lookup bumps the lease to 4 gets null, not the storage.
         */
        public FabricDigitalItemStorage canonical() {
            if (capturedLease != lease
                || method_11015()
                || boundVolumeId().filter(volumeId::equals).isEmpty()) return null;
            StorageVolume volume = getVolume();
            if (capturedLease != lease
                || volume == null
                || !volumeId.equals(volume.id())) return null;
            return FabricDigitalItemStorage.of(volume.record().storage());
        }

        @Override
        public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            FabricDigitalItemStorage storage = canonical();
            return storage == null ? 0 : storage.insert(resource, maxAmount, transaction);
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            FabricDigitalItemStorage storage = canonical();
            return storage == null ? 0 : storage.extract(resource, maxAmount, transaction);
        }

        /**
         * The underlying iterator is created once, but hasNext and every wrapped view call
         * canonical again, so after revocation a view obtained earlier reports blank, zero amount
         * and zero capacity and extracts nothing.
         */
        @Override
        public Iterator<StorageView<ItemVariant>> iterator() {
            FabricDigitalItemStorage storage = canonical();
            if (storage == null) return Collections.emptyIterator();
            Iterator<StorageView<ItemVariant>> iterator = storage.iterator();
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return canonical() != null && iterator.hasNext();
                }

                @Override
                public StorageView<ItemVariant> next() {
                    // After revocation hasNext is false, so next throws instead of handing out
                    // another view.
                    if (!hasNext()) throw new NoSuchElementException();
                    StorageView<ItemVariant> view = iterator.next();
                    return new StorageView<>() {
                        @Override
                        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
                            return canonical() == null ? 0 : view.extract(resource, maxAmount, transaction);
                        }

                        @Override
                        public boolean isResourceBlank() {
                            return canonical() == null || view.isResourceBlank();
                        }

                        @Override
                        public ItemVariant getResource() {
                            return canonical() == null ? ItemVariant.blank() : view.getResource();
                        }

                        @Override
                        public long getAmount() {
                            return canonical() == null ? 0 : view.getAmount();
                        }

                        @Override
                        public long getCapacity() {
                            return canonical() == null ? 0 : view.getCapacity();
                        }
                    };
                }
            };
        }
    }

    /**
     * Tests lease behaviour in a live world, with a second accessor placed at the position given
     * by method_10067, which must be air. Two volumes receive 5 and 7 stone and both accessors
     * bind to the first. The test then shows that unbinding, rebinding, loading NBT, invalidation
     * and removal each revoke the guards found earlier. Cleanup clears the bindings, removes the
     * second block, empties both volumes and deletes them, both after success and before
     * rethrowing a failure.
     */
    public static void runLeaseWorldSelfTest(class_3222 player, FabricAccessorBlockEntity first) {
        class_3218 level = player.method_51469();
        DigitalStorageState storage = DigitalStorageState.get(level);
        class_2338 secondPos = first.method_11016().method_10067();
        if (!level.method_8320(secondPos).method_26215()) {
            throw new IllegalStateException("Lease fixture requires an empty position");
        }
        StorageVolume volumeA = storage.createVolume(
            player.method_5667(),
            "Lease fixture A",
            Integer.MAX_VALUE
        ).orElseThrow();
        // Volume A is still empty here, so a failure to create B deletes it before throwing.
        StorageVolume volumeB = storage.createVolume(
            player.method_5667(),
            "Lease fixture B",
            Integer.MAX_VALUE
        ).orElseThrow(() -> {
            storage.deleteEmptyVolume(player.method_5667(), volumeA.id());
            return new IllegalStateException("Lease fixture B could not be created");
        });
        ItemKey key = ItemKey.of(class_1802.field_20391);
        ItemVariant stone = ItemVariant.of(class_1802.field_20391);
        FabricAccessorBlockEntity second = null;
        try {
            level.method_8501(secondPos, first.method_11010());
            second = (FabricAccessorBlockEntity) level.method_8321(secondPos);
            volumeA.record().storage().load(key, 5);
            volumeB.record().storage().load(key, 7);
            if (first.bind(player, volumeA.id()) != BindResult.SUCCESS
                || second.bind(player, volumeA.id()) != BindResult.SUCCESS) {
                throw new IllegalStateException("Lease fixture binding failed");
            }
            Storage<ItemVariant> sideA = ItemStorage.SIDED.find(level, first.method_11016(), null);
            Storage<ItemVariant> sideB = ItemStorage.SIDED.find(level, secondPos, null);
            if (sideA == null
                || sideB == null
                || TomNetworkIntrospection.canonicalDigitalEndpoint(sideA) != canonicalStorage(first)) {
                throw new IllegalStateException("Provider did not return canonical-recognized guard");
            }
            StorageView<ItemVariant> oldView = sideA.iterator().next();
            MergedStorage mergedTomNetwork = new MergedStorage();
            mergedTomNetwork.add(sideA);
            mergedTomNetwork.add(sideB);
            // Both accessors expose volume A, which holds 5 stone, so a total of 10 would mean the
            // merged network counted the same volume twice.
            long duplicatedTotal = 0;
            for (StorageView<ItemVariant> view : mergedTomNetwork) duplicatedTotal += view.getAmount();
            if (duplicatedTotal != 5) {
                throw new IllegalStateException("Guarded same-volume Tom endpoints were not deduplicated");
            }

            if (first.clearBinding(player) != BindResult.SUCCESS) {
                throw new IllegalStateException("Lease fixture unbind failed");
            }
            assertRevoked(sideA, oldView, stone);
            if (TomNetworkIntrospection.canonicalDigitalEndpoint(sideA) != null) {
                throw new IllegalStateException("Revoked guard still exposes canonical endpoint");
            }

            if (first.bind(player, volumeB.id()) != BindResult.SUCCESS) {
                throw new IllegalStateException("Lease fixture rebind failed");
            }
            // Rebinding the first accessor to volume B must not revive the old guard or view,
            // because the lease moved on at both the unbind and the rebind.
            assertRevoked(sideA, oldView, stone);

            Storage<ItemVariant> refreshed = ItemStorage.SIDED.find(level, first.method_11016(), null);
            try (Transaction transaction = Transaction.openOuter()) {
                if (refreshed == null || refreshed.insert(stone, 1, transaction) != 1) {
                    throw new IllegalStateException("New binding guard rejected insert");
                }
                transaction.commit();
            }
            // The fresh guard must write only to B: A stays at 5 while B goes from 7 to 8.
            if (volumeA.record().storage().amountOf(key) != 5
                || volumeB.record().storage().amountOf(key) != 8) {
                throw new IllegalStateException("New guard accessed wrong volume");
            }
            StorageView<ItemVariant> previousBindingView = refreshed.iterator().next();
            // Loading NBT into the entity must revoke even though the binding stays on B.
            first.method_11014(first.method_38244());
            assertRevoked(refreshed, previousBindingView, stone);

            Storage<ItemVariant> loadRefreshed = ItemStorage.SIDED.find(level, first.method_11016(), null);
            if (loadRefreshed == null) throw new IllegalStateException("Load did not allow a fresh guard");
            StorageView<ItemVariant> loadView = loadRefreshed.iterator().next();
            first.invalidateCaps();
            assertRevoked(loadRefreshed, loadView, stone);

            // The second accessor is still bound to A, and removing it must revoke its guard as
            // well.
            StorageView<ItemVariant> survivorView = sideB.iterator().next();
            second.method_11012();
            assertRevoked(sideB, survivorView, stone);
            DigitalStorage.LOGGER.info(
                "Fabric accessor lease self-test passed: stale storage/views, rebind, removal and Tom volume dedup"
            );
        } catch (Throwable problem) {
            if (first.isBound()) first.forceClearBinding();
            if (second != null && second.isBound()) second.forceClearBinding();
            level.method_8650(secondPos, false);
            try (LedgerTransaction transaction = LedgerTransaction.open()) {
                // Both volumes are emptied in one committed ledger transaction so
                // deleteEmptyVolume can then remove them.
                volumeA.record().storage().extract(key, Long.MAX_VALUE, transaction);
                volumeB.record().storage().extract(key, Long.MAX_VALUE, transaction);
                transaction.commit();
            }
            if (!storage.deleteEmptyVolume(player.method_5667(), volumeA.id())
                || !storage.deleteEmptyVolume(player.method_5667(), volumeB.id())) {
                throw new IllegalStateException("Lease fixture cleanup failed");
            }
            throw problem;
        }
        if (first.isBound()) first.forceClearBinding();
        if (second != null && second.isBound()) second.forceClearBinding();
        level.method_8650(secondPos, false);
        try (LedgerTransaction transaction = LedgerTransaction.open()) {
            volumeA.record().storage().extract(key, Long.MAX_VALUE, transaction);
            volumeB.record().storage().extract(key, Long.MAX_VALUE, transaction);
            transaction.commit();
        }
        if (!storage.deleteEmptyVolume(player.method_5667(), volumeA.id())
            || !storage.deleteEmptyVolume(player.method_5667(), volumeB.id())) {
            throw new IllegalStateException("Lease fixture cleanup failed");
        }
    }

    /**
     * The outer transaction is never committed, so closing it aborts anything a leaking guard or
     * view might have changed.
     */
    private static void assertRevoked(
        Storage<ItemVariant> storage,
        StorageView<ItemVariant> view,
        ItemVariant resource
    ) {
        try (Transaction transaction = Transaction.openOuter()) {
            if (storage.insert(resource, 1, transaction) != 0
                || storage.extract(resource, 1, transaction) != 0
                || storage.iterator().hasNext()
                || view.extract(resource, 1, transaction) != 0
                || !view.isResourceBlank()
                || !view.getResource().isBlank()
                || view.getAmount() != 0
                || view.getCapacity() != 0) {
                throw new IllegalStateException("Revoked storage/view leaked access");
            }
        }
    }

    @Override
    public void writeScreenOpeningData(class_3222 player, class_2540 buffer) {
        // The position is written first, then the captured screen state, so a reader of the buffer
        // must take them in that order.
        buffer.method_10807(method_11016());
        DigitalStorageScreenState.capture(player, this, class_2561.method_43473()).write(buffer);
    }

    /**
     * As a Storage, the entity itself always goes through the current guard, so callers holding
     * the entity never keep a revoked handle, and it moves nothing while guardedStorage returns
     * null.
     */
    @Override
    public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        Storage<ItemVariant> storage = guardedStorage();
        return storage == null ? 0 : storage.insert(resource, maxAmount, transaction);
    }

    @Override
    public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        Storage<ItemVariant> storage = guardedStorage();
        return storage == null ? 0 : storage.extract(resource, maxAmount, transaction);
    }

    @Override
    public Iterator<StorageView<ItemVariant>> iterator() {
        Storage<ItemVariant> storage = guardedStorage();
        return storage == null ? Collections.emptyIterator() : storage.iterator();
    }
}
