/*
 * Keeps a volume's item counts keyed by item tag, loads and writes them as an NBT list, and guards
 * direct edits. attachAccounting charges the encoded size of the loaded items to a shared
 * GlobalBudget and links the ledger to a TransactionRegistry. After that, each beginDirectMutation
 * enters a TransactionId in the registry and endDirectMutation leaves it, so a snapshot capture
 * waits out the edit. At most one direct mutation is open per ledger, and none starts while the
 * active predicate is false.
 */
package dev.cyvilin.digitalstorage.storage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A volume's stored items: one entry per distinct item tag, with its count. */
final class VolumeLedger {
    /**
     * Tags are keys by value, so equal items share one entry. The map keeps first-seen order,
     * which writeNbt follows.
     */
    private final Map<CompoundTag, Long> entries = new LinkedHashMap<>();
    /**
     * Null until the owning data attaches it; a ledger outside any data has no snapshot to hold
     * back.
     */
    private TransactionRegistry registry;
    /**
     * Until setActivePredicate runs, mutations are always allowed.
     */
    private BooleanSupplier active = () -> true;
    /**
     * Kept for the data's generation fencing; no call in this build rolls a direct mutation back.
     */
    private Consumer<TransactionId> rollbackCallback = transaction -> {
    };
    /**
     * The one open direct mutation, or null when none is open.
     */
    private TransactionId directMutation;

    /**
     * Entries are copied in, so later changes to the caller's tags cannot alter stored items.
     */
    static VolumeLedger fromNbt(ListTag items) {
        VolumeLedger ledger = new VolumeLedger();
        if (!items.isEmpty() && items.m_7264_() != 10) {
            throw new InvalidStorageDataException("Stored item list malformed");
        }
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.m_128728_(i);
            // Each entry needs an Item tag and a Count. A count of zero or below is refused, so
            // every stored count is at least one.
            if (!entry.m_128425_("Item", 10) || !entry.m_128425_("Count", 4)
                    || entry.m_128454_("Count") <= 0) {
                throw new InvalidStorageDataException("Stored item entry malformed");
            }
            // Two entries for one item would make its count ambiguous.
            if (ledger.entries.putIfAbsent(entry.m_128469_("Item").m_6426_(), entry.m_128454_("Count")) != null) {
                throw new InvalidStorageDataException("Stored item repeated");
            }
        }
        return ledger;
    }

    ListTag writeNbt() {
        ListTag items = new ListTag();
        entries.forEach((item, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("Item", item.m_6426_());
            entry.m_128356_("Count", count);
            items.add(entry);
        });
        return items;
    }

    int variantCount() {
        return entries.size();
    }

    /**
     * The loaded variants count against the shared budget at once, so later reservations see
     * the space they already take.
     */
    void attachAccounting(GlobalBudget budget, TransactionRegistry registry) {
        // Items are encoded into a stream that discards the bytes, so size() gives their total
        // encoded length. Two items of 40 and 60 bytes add 100 to the budget.
        DataOutputStream counter = new DataOutputStream(OutputStream.nullOutputStream());
        try {
            for (CompoundTag item : entries.keySet()) {
                item.write(counter);
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        budget.addLoaded(counter.size());
        this.registry = registry;
    }

    void setRollbackCallback(Consumer<TransactionId> callback) {
        rollbackCallback = callback;
    }

    void setActivePredicate(BooleanSupplier predicate) {
        active = predicate;
    }

    /**
     * The id is entered in the registry before it is handed out, so a snapshot capture waits
     * until endDirectMutation and never sees the change half done.
     */
    synchronized TransactionId beginDirectMutation() {
        // Checked first, so an inactive ledger neither enters the registry nor changes
        // directMutation.
        if (!active.getAsBoolean()) {
            throw new IllegalStateException("Storage is not active");
        }
        // A second begin before the matching end throws and leaves the open mutation as it was.
        if (directMutation != null) {
            throw new IllegalStateException("Another direct mutation is open");
        }
        TransactionId transaction = new TransactionId();
        if (registry != null) {
            registry.enter(transaction);
        }
        directMutation = transaction;
        return transaction;
    }

    synchronized void endDirectMutation(TransactionId transaction) {
        // Compared by identity: only the object that beginDirectMutation returned closes the
        // mutation.
        if (transaction != directMutation) {
            throw new IllegalStateException("Not the open direct mutation");
        }
        // Cleared before leaving the registry, so the ledger is free again even if leave throws.
        directMutation = null;
        if (registry != null) {
            registry.leave(transaction);
        }
    }
}
