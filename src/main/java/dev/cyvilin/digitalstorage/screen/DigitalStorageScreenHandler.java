/*
 * Defines the storage menu as a container menu with no slots that stores the last synced state and
 * the last batch reply it was given; the apply methods replace them and the getters hand them out.
 */
package dev.cyvilin.digitalstorage.screen;

import dev.cyvilin.digitalstorage.forge.ForgeDigitalStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * The storage menu. On the client it holds only what the server last sent, so the screen never
 * shows a state the server did not confirm.
 */
public final class DigitalStorageScreenHandler extends AbstractContainerMenu {
    /**
     * Null until the first update arrives.
     */
    private CompoundTag syncedState;
    /**
     * Only the latest reply is kept; a new one replaces it, and it is null until one arrives.
     */
    private BatchScreenProtocol.Reply batchReply;

    /**
     * The inventory is taken because the menu type builds every menu from a sync id and the
     * player's inventory; this menu has no slots of its own.
     */
    public DigitalStorageScreenHandler(int syncId, Inventory inventory) {
        super(ForgeDigitalStorage.MENU.get(), syncId);
    }

    /**
     * Each update is the whole state, so it replaces the last one instead of merging into it.
     */
    public void applySyncedState(CompoundTag state) {
        syncedState = state;
    }

    public CompoundTag syncedState() {
        return syncedState;
    }

    public void applyBatchReply(BatchScreenProtocol.Reply reply) {
        batchReply = reply;
    }

    public BatchScreenProtocol.Reply batchReply() {
        return batchReply;
    }
}
