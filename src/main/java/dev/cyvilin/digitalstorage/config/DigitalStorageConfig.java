/*
 * Holds the mod's tunable settings as public mutable fields on one shared instance, plus the rule
 * that turns a hopper's failure count into its wait.
 */
package dev.cyvilin.digitalstorage.config;

/**
 * The mod's settings. One instance is shared, so a change is seen by every reader at its next use.
 */
public final class DigitalStorageConfig {
    private static final DigitalStorageConfig INSTANCE = new DigitalStorageConfig();

    /** Lets the advanced hopper move a batch per pass and pace itself by the cooldowns below. */
    public boolean optimizeTomsHopper = true;
    /** Spreads the storage mod's endpoint scans over the scan interval by position. */
    public boolean staggerConnectorScans = true;
    /** Items an optimized hopper may move in one pass. */
    public int hopperBatchSize = 64;
    /** Ticks an optimized hopper waits after a pass that moved something. */
    public int hopperSuccessCooldown = 8;
    /** Ticks an optimized hopper waits after its first failed pass; each further failure adds as much. */
    public int hopperFailureCooldown = 10;
    /**
     * Upper bound, in ticks, that failureCooldown clamps the growing wait to.
     */
    public int maxHopperFailureCooldown = 100;
    /** The budget for the NBT bytes of all stored item variants; the storage clamps it. */
    public long maxTotalVariantNbtBytes = 16L * 1024 * 1024;

    public static DigitalStorageConfig get() {
        return INSTANCE;
    }

    /**
     * Grows the wait linearly with failures and caps it: with the defaults, 0 or 1 failures give
     * 10, 3 give 30, and 20 give 100 instead of 200. The product is taken as a long, so a large
     * setting times a large count cannot overflow before the cap applies.
     */
    public int failureCooldown(int failures) {
        return (int) Math.min(maxHopperFailureCooldown, (long) hopperFailureCooldown * Math.max(1, failures));
    }
}
