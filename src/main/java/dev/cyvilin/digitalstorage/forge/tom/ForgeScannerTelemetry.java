/*
 * Records, per server and per hopper position, the tick, the slot counts of the hopper's source
 * and destination, and its failure count at its last scan. get creates one record map per server
 * on first use; record adds or replaces the entry for a hopper, or drops it when the hopper's
 * m_58901_ check holds.
 */
package dev.cyvilin.digitalstorage.forge.tom;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

/** What each hopper saw at its last scan, kept per server. */
public final class ForgeScannerTelemetry {
    /** Weak, so a stopped server's observations go with it. */
    private static final Map<MinecraftServer, ForgeScannerTelemetry> SERVERS = new WeakHashMap<>();

    /** A slot count of -1 stands for an end that was absent. */
    private record Observation(int tick, int sourceSlots, int destinationSlots, int failures) {}

    /**
     * Dimension plus position, so hoppers at the same coordinates in different dimensions stay
     * apart.
     */
    private record Key(String dimension, BlockPos pos) {}

    private final Map<Key, Observation> last = new HashMap<>();

    private ForgeScannerTelemetry() {}

    public static synchronized ForgeScannerTelemetry get(MinecraftServer server) {
        // Both this method and record are synchronized, because neither WeakHashMap nor HashMap
        // synchronizes itself.
        return SERVERS.computeIfAbsent(server, ignored -> new ForgeScannerTelemetry());
    }

    /** Slot counts are asked here, so a handler that throws fails only this observation. */
    public synchronized void record(BlockEntity hopper, IItemHandler src, IItemHandler dst, int tick, int failures) {
        Key key = new Key(hopper.m_58904_().m_46472_().m_135782_().toString(), hopper.m_58899_());
        if (hopper.m_58901_()) { last.remove(key); return; }
        last.put(key, new Observation(tick, src == null ? -1 : src.getSlots(), dst == null ? -1 : dst.getSlots(), failures));
    }
}
