/*
 * Records, per volume id, the set of places that volume is mounted at, in one static concurrent
 * map shared by every caller. mount adds a place, unmount takes one away, and mounts returns a
 * fixed copy that a deletion check can read.
 */
package dev.cyvilin.digitalstorage.security;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Where each volume is mounted, so a volume in use is never deleted. */
public final class DigitalStorageMountTracker {
    private static final Map<UUID, Set<String>> MOUNTS = new ConcurrentHashMap<>();

    private DigitalStorageMountTracker() {
    }

    public static void mount(UUID volume, String place) {
        MOUNTS.computeIfAbsent(volume, ignored -> ConcurrentHashMap.newKeySet()).add(place);
    }

    /**
     * The volume's entry goes with its last place, so the map does not grow with volumes that
     * were mounted once.
     */
    public static void unmount(UUID volume, String place) {
        // The entry is dropped only when this call removed a place and left the set empty. An
        // unknown place leaves the set as it is. Since places form a set, a place mounted twice is
        // freed by one unmount.
        MOUNTS.computeIfPresent(volume, (ignored, places) -> places.remove(place) && places.isEmpty() ? null : places);
    }

    /**
     * A copy, so a caller's check cannot change under it.
     */
    public static Set<String> mounts(UUID volume) {
        return Set.copyOf(MOUNTS.getOrDefault(volume, Set.of()));
    }
}
