/*
 * Wraps an item storage found at a block position that has no block entity, so that once the block
 * there changes, the wrapper reports nothing and moves nothing. A static registry, held weakly per
 * world and holding weak references per position, lets wrap hand back one shared guard for the
 * same block and delegate. blockChanging invalidates guards that expect a different block, and
 * valid() also rechecks lazily on every call. Invalidation is permanent and is reported to
 * TomNetworkCache, and references to collected guards are drained by clearCollected before each
 * registry use.
 */
package dev.cyvilin.digitalstorage.platform.fabric.hopper;

import com.tom.storagemod.util.IProxy;

import dev.cyvilin.digitalstorage.platform.fabric.tom.TomNetworkCache;
import dev.cyvilin.digitalstorage.platform.fabric.tom.TomNetworkIntrospection;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2586;

public final class BlockStorageGuard implements Storage<ItemVariant> {
    /**
     * The WeakHashMap key and the weak GuardReference values mean the registry keeps neither
     * worlds nor guards alive; emptied inner maps and lists are removed when found.
     */
    private static final Map<class_1937, Map<class_2338, ArrayList<GuardReference>>> WATCHES = new WeakHashMap<>();
    /**
     * The garbage collector enqueues each GuardReference here after its guard is collected, and
     * clearCollected polls it to drop the matching list entry.
     */
    private static final ReferenceQueue<BlockStorageGuard> COLLECTED = new ReferenceQueue<>();

    private final class_1937 world;
    private final class_2338 pos;
    private final class_2248 block;
    private final Storage<ItemVariant> delegate;
    private boolean invalid;

    private BlockStorageGuard(class_1937 world, class_2338 pos, class_2248 block, Storage<ItemVariant> delegate) {
        this.world = world;
        this.pos = pos.method_10062();
        this.block = block;
        this.delegate = delegate;
    }

    public static Storage<ItemVariant> wrap(class_1937 world, class_2338 pos, class_2586 blockEntity, Storage<ItemVariant> storage) {
        // Only storages without a block entity are guarded: null, a block-entity storage or an
        // IProxy is returned unchanged.
        if (storage == null || blockEntity != null || storage instanceof IProxy) return storage;

        clearCollected();
        Map<class_2338, ArrayList<GuardReference>> positions = WATCHES.computeIfAbsent(world, ignored -> new HashMap<>());
        // The key is the pos.method_10062() value, the same value the constructor stores, so
        // clearCollected can find this list again from reference.pos.
        ArrayList<GuardReference> guards = positions.computeIfAbsent(pos.method_10062(), ignored -> new ArrayList<>());
        guards.removeIf(reference -> reference.get() == null);
        class_2248 block = world.method_8320(pos).method_26204();
        // A guard is reused only if it is still valid, expects the same block and wraps the
        // identical delegate object. For example, wrapping the same storage twice with the block
        // unchanged returns the first guard, while wrapping a newly found storage after a
        // replacement creates a second one.
        for (GuardReference reference : guards) {
            BlockStorageGuard existing = reference.get();
            if (existing != null && !existing.invalid && existing.block == block
                    && existing.delegate == storage) return existing;
        }

        BlockStorageGuard guard = new BlockStorageGuard(world, pos, block, storage);
        guards.add(new GuardReference(guard));
        return guard;
    }

    /**
     * Guards at pos that expect a block other than nextBlock are invalidated and unregistered;
     * those whose block equals nextBlock stay registered and usable.
     */
    public static void blockChanging(class_1937 world, class_2338 pos, class_2248 nextBlock) {
        clearCollected();
        Map<class_2338, ArrayList<GuardReference>> positions = WATCHES.get(world);
        if (positions == null) return;
        ArrayList<GuardReference> guards = positions.get(pos);
        if (guards == null) return;
        guards.removeIf(reference -> {
            BlockStorageGuard guard = reference.get();
            if (guard == null) return true;
            if (guard.block != nextBlock) {
                guard.invalidate();
                return true;
            }
            return false;
        });
        if (guards.isEmpty()) positions.remove(pos);
        if (positions.isEmpty()) WATCHES.remove(world);
    }

    private static void clearCollected() {
        GuardReference reference;
        while ((reference = (GuardReference) COLLECTED.poll()) != null) {
            class_1937 world = reference.world.get();
            Map<class_2338, ArrayList<GuardReference>> positions = world == null ? null : WATCHES.get(world);
            if (positions == null) continue;
            ArrayList<GuardReference> guards = positions.get(reference.pos);
            if (guards != null) {
                guards.remove(reference);
                if (guards.isEmpty()) positions.remove(reference.pos);
            }
            if (positions.isEmpty()) WATCHES.remove(world);
        }
    }

    /**
     * Stores the world (weakly) and position, because once the guard is collected get() returns
     * null and these fields are the only way to find its list slot.
     */
    private static final class GuardReference extends WeakReference<BlockStorageGuard> {
        final WeakReference<class_1937> world;
        final class_2338 pos;

        GuardReference(BlockStorageGuard guard) {
            super(guard, COLLECTED);
            world = new WeakReference<>(guard.world);
            pos = guard.pos;
        }
    }

    /**
     * The guard turns invalid when world.method_22340(pos) fails or the block at pos is no longer
     * the expected one; after that it answers false without looking at the world again, even if
     * the same block type returns.
     */
    private boolean valid() {
        if (!invalid && (!world.method_22340(pos) || world.method_8320(pos).method_26204() != block)) invalidate();
        return !invalid;
    }

    private void invalidate() {
        invalid = true;
        TomNetworkCache.guardInvalidated(this);
    }

    public boolean allowsDirectBatchTransfer() {
        return TomNetworkIntrospection.isDirectGuardDelegateAllowed(delegate);
    }

    public boolean allowsFilteredBatchTransfer() {
        return TomNetworkIntrospection.isFilteredGuardDelegateAllowed(delegate);
    }

    @Override
    public boolean supportsInsertion() {
        // Each operation checks validity first, so a stale guard reports no support and moves zero
        // items without reaching the delegate.
        return valid() && delegate.supportsInsertion();
    }

    @Override
    public boolean supportsExtraction() {
        return valid() && delegate.supportsExtraction();
    }

    @Override
    public long insert(ItemVariant item, long amount, TransactionContext tx) {
        return valid() ? delegate.insert(item, amount, tx) : 0L;
    }

    @Override
    public long extract(ItemVariant item, long amount, TransactionContext tx) {
        return valid() ? delegate.extract(item, amount, tx) : 0L;
    }

    @Override
    public Iterator<StorageView<ItemVariant>> iterator() {
        // hasNext rechecks validity on each step, so iteration stops early if the block changes
        // midway, and next wraps each view so it goes dead along with the guard.
        if (!valid()) return Collections.emptyIterator();
        Iterator<StorageView<ItemVariant>> iterator = delegate.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return valid() && iterator.hasNext();
            }

            @Override
            public StorageView<ItemVariant> next() {
                return new GuardedView(iterator.next());
            }
        };
    }

    /**
     * Every accessor consults the outer guard, so a view kept from an earlier iteration reads as
     * blank, with zero amount and zero capacity, and extracts nothing once the guard is invalid.
     */
    private final class GuardedView implements StorageView<ItemVariant> {
        private final StorageView<ItemVariant> view;

        private GuardedView(StorageView<ItemVariant> view) {
            this.view = view;
        }

        @Override
        public long extract(ItemVariant item, long amount, TransactionContext tx) {
            return valid() ? view.extract(item, amount, tx) : 0L;
        }

        @Override
        public boolean isResourceBlank() {
            return !valid() || view.isResourceBlank();
        }

        @Override
        public ItemVariant getResource() {
            return valid() ? view.getResource() : ItemVariant.blank();
        }

        @Override
        public long getAmount() {
            return valid() ? view.getAmount() : 0L;
        }

        @Override
        public long getCapacity() {
            return valid() ? view.getCapacity() : 0L;
        }
    }

    @Override
    public boolean equals(Object other) {
        // World and block are compared by identity, position by value and the delegate with
        // equals; hashCode uses only the delegate, which stays consistent because equal guards
        // have equal delegates.
        return other instanceof BlockStorageGuard guard
                && world == guard.world && pos.equals(guard.pos) && block == guard.block && delegate.equals(guard.delegate);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }
}
