/*
 * Declares what a journaled hopper offers: access to its transfer engine and the two custody calls
 * ForgeHopperLifecycle makes, reconcile first and retain after.
 */
package dev.cyvilin.digitalstorage.forge;

import net.minecraft.core.BlockPos;

/**
 * A hopper whose transfer engine is journaled by the server. The digitalstorage$ prefix keeps these
 * members apart from those of the storage mod's hoppers that the mixin adds them to.
 */
public interface ForgeHopperState {
    ForgeHopperTransfer digitalstorage$transferState();

    /**
     * Called once per block entity instance. The custody may replace the id and the engine, so the
     * hopper must take both from the binding.
     */
    void digitalstorage$reconcile(ForgeHopperCustody custody, String dimension, BlockPos pos);

    /**
     * Called on every checkpoint after the first, to refresh the journal entry without rebinding.
     */
    void digitalstorage$retain(ForgeHopperCustody custody, String dimension, BlockPos pos);
}
