/*
 * Routes a hopper block entity's checkpoints to the custody journal: the first checkpoint of each
 * instance reconciles, every later one retains. Only server-side entities that implement
 * ForgeHopperState take part; anything else returns at once.
 */
package dev.cyvilin.digitalstorage.forge;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Keeps each hopper's transfer state in step with the server's custody journal. */
public final class ForgeHopperLifecycle {
    /**
     * Weak, so block entities that left the world are not kept alive by having been reconciled.
     * BlockEntity keeps identity equality, so two hoppers never share an entry.
     */
    private static final Set<BlockEntity> RECONCILED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private ForgeHopperLifecycle() {}

    /**
     * Only the first checkpoint of an instance reconciles, since binding may hand the hopper a new
     * id or engine, which must happen once and not under a running transfer.
     */
    public static void checkpoint(BlockEntity entity) {
        if (!(entity.m_58904_() instanceof ServerLevel level) || !(entity instanceof ForgeHopperState state)) return;
        ForgeHopperCustody custody = ForgeHopperCustody.get(level.m_7654_());
        // The dimension key string together with the position locates the hopper in the journal.
        String dimension = level.m_46472_().m_135782_().toString();
        if (RECONCILED.contains(entity)) {
            // Later checkpoints only refresh the journal entry and never change the hopper's id or
            // engine.
            state.digitalstorage$retain(custody, dimension, entity.m_58899_());
        } else {
            state.digitalstorage$reconcile(custody, dimension, entity.m_58899_());
            // Marked only after success, so a failed reconcile is tried again.
            RECONCILED.add(entity);
        }
    }
}
