/*
 * Gives each storage root one install lock and one generation counter, shared by every caller in
 * the JVM that names the same directory. A caller takes the lock with tryLock, then bumps or
 * checks the generation, then unlocks. nextGeneration and isCurrent throw unless the current
 * thread holds the lock, and that rule keeps the plain generation field consistent across threads.
 */
package dev.cyvilin.digitalstorage.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Per-root install lock and generation counter used to fence snapshot installs. */
final class SnapshotCoordinator {
    private static final ConcurrentHashMap<Path, SnapshotCoordinator> ROOTS = new ConcurrentHashMap<>();

    private final ReentrantLock installLock = new ReentrantLock();
    private long generation;

    /**
     * Paths are made absolute and normalized, and resolved to their real path only when they
     * exist. This way, different spellings of one root share a coordinator.
     */
    static SnapshotCoordinator forRoot(Path root) {
        Path canonical = root.toAbsolutePath().normalize();
        try {
            if (Files.exists(canonical)) {
                canonical = canonical.toRealPath();
            }
        } catch (IOException | SecurityException ignored) {
            // Keep normalized identity when realpath is unavailable.
        }
        return ROOTS.computeIfAbsent(canonical, ignored -> new SnapshotCoordinator());
    }

    boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
        return installLock.tryLock(timeout, unit);
    }

    void unlock() {
        installLock.unlock();
    }

    long nextGeneration() {
        requireLock();
        generation++;
        return generation;
    }

    boolean isCurrent(long expectedGeneration) {
        requireLock();
        return generation == expectedGeneration;
    }

    private void requireLock() {
        if (!installLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Snapshot coordinator lock is required");
        }
    }
}
