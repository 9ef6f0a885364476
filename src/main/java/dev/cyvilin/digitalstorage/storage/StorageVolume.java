/*
 * Ties a volume id, an owner id and a name to a DigitalStorageRecord around a VolumeLedger, and
 * converts the volume to and from NBT under schema version 2. snapshot captures the fields and the
 * ledger's item list at once, so writeNbt can build the tag later.
 */
package dev.cyvilin.digitalstorage.storage;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A named store of items owned by one player. */
final class StorageVolume {
    static final int SCHEMA_VERSION = 2;

    private final UUID id;
    private final UUID ownerId;
    private final String name;
    private final DigitalStorageRecord record;

    private StorageVolume(UUID id, UUID ownerId, String name, VolumeLedger ledger) {
        this.id = id;
        this.ownerId = ownerId;
        this.name = name;
        // Every volume gets its own record, wrapping the ledger it was built with.
        this.record = new DigitalStorageRecord(ledger);
    }

    /**
     * Both factories take onChange for the data's dirty flag, but nothing in this build changes a
     * volume after it is made, so it is never run.
     */
    static StorageVolume create(UUID id, UUID ownerId, String name, Runnable onChange) {
        return new StorageVolume(id, ownerId, name, new VolumeLedger());
    }

    static StorageVolume fromNbt(CompoundTag tag, Runnable onChange) {
        // A missing or different schema version is refused before any other field is read.
        if (!tag.m_128425_("SchemaVersion", 3) || tag.m_128451_("SchemaVersion") != SCHEMA_VERSION) {
            throw new InvalidStorageDataException("Unsupported volume schema");
        }
        // All four fields must be present. The items list itself is checked by
        // VolumeLedger.fromNbt, which throws the same exception type.
        if (!tag.m_128403_("Id") || !tag.m_128403_("Owner") || !tag.m_128425_("Name", 8)
                || !(tag.m_128423_("Items") instanceof ListTag items)) {
            throw new InvalidStorageDataException("Volume id, owner, name or items missing");
        }
        return new StorageVolume(tag.m_128342_("Id"), tag.m_128342_("Owner"), tag.m_128461_("Name"),
                VolumeLedger.fromNbt(items));
    }

    UUID id() {
        return id;
    }

    UUID ownerId() {
        return ownerId;
    }

    DigitalStorageRecord record() {
        return record;
    }

    /**
     * The items are copied now, so the snapshot can be written later without racing the live
     * ledger.
     */
    Snapshot snapshot() {
        // The ids and the name are final immutable values, so only the items need capturing here.
        return new Snapshot(id, ownerId, name, record.storage().writeNbt());
    }

    record Snapshot(UUID id, UUID ownerId, String name, ListTag items) {
        CompoundTag writeNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
            tag.m_128362_("Id", id);
            tag.m_128362_("Owner", ownerId);
            tag.m_128359_("Name", name);
            tag.m_128365_("Items", items);
            return tag;
        }
    }
}
