/*
 * Keeps one DigitalStorageState per running server. open builds it once and decides, under the
 * world root's SnapshotCoordinator lock, whether the data may be written. close takes the last
 * snapshot and shuts the writer. Both methods are static and synchronized on the class, so STATES
 * is touched by one thread at a time. Writable data gets a generation drawn under the lock and a
 * snapshot file in the world's data folder; otherwise the data is read-only for the whole
 * lifecycle.
 */
package dev.cyvilin.digitalstorage.storage;

import dev.cyvilin.digitalstorage.DigitalStorage;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** The storage of one running server, from its start to its stop. */
public final class DigitalStorageState {
    /**
     * Another lifecycle holds the root's lock only while it installs a snapshot, so a short wait
     * is enough to tell a busy root from a taken one.
     */
    private static final long LOCK_WAIT_MILLIS = 250;
    /**
     * The millisecond limit that close hands to shutdownSnapshot.
     */
    private static final long SHUTDOWN_MILLIS = 10_000;
    /**
     * Keyed by identity, so a server is found only through the same object. open adds it and close
     * removes it.
     */
    private static final Map<MinecraftServer, DigitalStorageState> STATES = new IdentityHashMap<>();

    private final DigitalStorageData data;

    private DigitalStorageState(DigitalStorageData data) {
        this.data = data;
    }

    record VolumeLookup(VolumeStatus status, StorageVolume volume) {
    }

    enum VolumeStatus {
        PRESENT, MISSING, UNREADABLE, CONFIRMED_DELETED, TEMPORARILY_UNAVAILABLE
    }

    /**
     * Taking a new generation fences every snapshot an earlier lifecycle of the same world still
     * has in flight. If the lock stays taken, no generation can be had, so the data stays
     * read-only rather than race that lifecycle's writes.
     */
    public static synchronized DigitalStorageState open(MinecraftServer server) {
        DigitalStorageState state = STATES.get(server);
        // A second open for the same server returns the first state, so no second generation or
        // writer is made.
        if (state != null) {
            return state;
        }
        Path worldRoot = server.m_129843_(LevelResource.f_78182_);
        SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(worldRoot);
        boolean locked;
        try {
            locked = coordinator.tryLock(LOCK_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is set again for the caller, and open falls back to read-only as
            // if the lock were taken.
            Thread.currentThread().interrupt();
            locked = false;
        }
        DigitalStorageData data;
        if (locked) {
            long generation;
            try {
                generation = coordinator.nextGeneration();
            } finally {
                coordinator.unlock();
            }
            data = DigitalStorageData.open(server);
            data.enableSnapshotWriter(worldRoot.resolve("data").resolve("digitalstorage.dat"), coordinator, generation);
        } else {
            DigitalStorage.LOGGER.error("Digital Storage world {} is held by another lifecycle; opening read-only", worldRoot);
            data = DigitalStorageData.readOnly();
        }
        state = new DigitalStorageState(data);
        STATES.put(server, state);
        return state;
    }

    /**
     * Writable data always got its writer at open. A failed final snapshot is logged, not thrown,
     * so the server still stops; the data stays dirty and the last installed file is untouched.
     */
    public static synchronized void close(MinecraftServer server) {
        DigitalStorageState state = STATES.remove(server);
        if (state == null) {
            return;
        }
        DigitalStorageData data = state.data;
        try {
            // Read-only data has no writer to flush, so only writable data takes a final snapshot.
            if (!data.readOnly) {
                data.shutdownSnapshot(SHUTDOWN_MILLIS);
            }
        } catch (RuntimeException failure) {
            DigitalStorage.LOGGER.error("Digital Storage final snapshot failed; last successful snapshot {}",
                    data.lastSuccessfulSnapshot(), failure);
        } finally {
            // Runs whether the snapshot succeeded, failed or was skipped.
            data.closeSnapshotWriter();
        }
    }

    DigitalStorageData data() {
        return data;
    }
}
