/*
 * Turns configuration into a hopper's per-pass item limit and offsets the scan clock by position.
 */
package dev.cyvilin.digitalstorage.hopper;

import dev.cyvilin.digitalstorage.config.DigitalStorageConfig;

/** How much a hopper moves per pass, and when the storage mod's hoppers rescan their ends. */
public final class HopperPolicy {
    /** The storage mod rescans a hopper's ends when its scan clock is a multiple of this. */
    public static final int SCAN_INTERVAL = 20;

    private HopperPolicy() {}

    public static long batchLimit(boolean optimized, DigitalStorageConfig config) {
        // Unoptimized hoppers move one item; optimized ones use the batch size but at least 1, so
        // a setting of 0 or less still moves something.
        return optimized ? Math.max(1, config.hopperBatchSize) : 1;
    }

    /**
     * Shifts the clock by a fixed offset per position, so hoppers placed together rescan on
     * different ticks instead of all on the same one.
     */
    public static long staggeredScanTime(long gameTime, int positionHash) {
        // floorMod keeps the offset in 0 to 19 even for negative hashes: hash -7 at time 100 gives
        // 113, hash 45 gives 105.
        return gameTime + Math.floorMod(positionHash, SCAN_INTERVAL);
    }
}
