/*
 * Holds the duplicate-free, ordered volume ids of one owner and converts them to and from NBT.
 * Changes go through addVolume and removeVolume. snapshot freezes the current ids into a record
 * whose writeNbt can run later. fromNbt rebuilds an account only from a tag of the current schema.
 */
package dev.cyvilin.digitalstorage.storage;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** The volumes one player owns, in the order they were added. */
final class PlayerStorageAccount {
    /**
     * Written into every snapshot tag; fromNbt refuses any other value.
     */
    static final int SCHEMA_VERSION = 1;

    private final UUID ownerId;
    /**
     * Keeps insertion order and no repeats. Adding an id that is already present keeps its first
     * position.
     */
    private final Set<UUID> volumeIds = new LinkedHashSet<>();

    PlayerStorageAccount(UUID ownerId) {
        this.ownerId = ownerId;
    }

    UUID ownerId() {
        return ownerId;
    }

    /**
     * A read-only view, so callers cannot bypass addVolume and removeVolume.
     */
    Set<UUID> volumeIds() {
        return Collections.unmodifiableSet(volumeIds);
    }

    void addVolume(UUID id) {
        volumeIds.add(id);
    }

    void removeVolume(UUID id) {
        volumeIds.remove(id);
    }

    /**
     * A copy, so a snapshot written on another thread never sees later changes.
     */
    Snapshot snapshot() {
        // The list keeps the set's order, so a saved account reloads with its volumes in the same
        // order.
        return new Snapshot(ownerId, List.copyOf(volumeIds));
    }

    record Snapshot(UUID ownerId, List<UUID> volumeIds) {
        CompoundTag writeNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
            tag.m_128362_("Owner", ownerId);
            ListTag volumes = new ListTag();
            for (UUID id : volumeIds) {
                CompoundTag volume = new CompoundTag();
                volume.m_128362_("Id", id);
                volumes.add(volume);
            }
            tag.m_128365_("Volumes", volumes);
            return tag;
        }
    }

    /**
     * Anything not written by this schema is refused rather than read partly, since a dropped id
     * would later look like a deleted volume.
     */
    static PlayerStorageAccount fromNbt(CompoundTag tag) {
        if (!tag.m_128425_("SchemaVersion", 3) || tag.m_128451_("SchemaVersion") != SCHEMA_VERSION) {
            throw new InvalidStorageDataException("Unsupported account schema");
        }
        if (!tag.m_128403_("Owner")) {
            throw new InvalidStorageDataException("Account owner missing");
        }
        // The account is built before its volumes are checked. A later failure throws, so the
        // partial account is never returned.
        PlayerStorageAccount account = new PlayerStorageAccount(tag.m_128342_("Owner"));
        // An empty list is accepted whatever its element type.
        if (!(tag.m_128423_("Volumes") instanceof ListTag volumes)
                || !volumes.isEmpty() && volumes.m_7264_() != 10) {
            throw new InvalidStorageDataException("Account volume list malformed");
        }
        for (int i = 0; i < volumes.size(); i++) {
            CompoundTag volume = volumes.m_128728_(i);
            // The set's add reports a repeat, so ids A, B, A fail at the third entry instead of
            // being merged silently.
            if (!volume.m_128403_("Id") || !account.volumeIds.add(volume.m_128342_("Id"))) {
                throw new InvalidStorageDataException("Account volume id missing or repeated");
            }
        }
        return account;
    }
}
