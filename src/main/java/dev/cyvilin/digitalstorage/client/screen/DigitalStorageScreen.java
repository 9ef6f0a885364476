/*
 * Defines the client screen for the storage menu, built on the vanilla container screen from the
 * menu, the player's inventory and a title.
 */
package dev.cyvilin.digitalstorage.client.screen;

import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenHandler;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenProtocol;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The screen of the storage menu. Its requests go through the sender it is given, so the screen
 * stays free of any loader's networking.
 */
public final class DigitalStorageScreen extends AbstractContainerScreen<DigitalStorageScreenHandler> {
    /**
     * Set once by the constructor; being final, it cannot be swapped for another sender later.
     */
    private final DigitalStorageScreenProtocol.RequestSender sender;

    public DigitalStorageScreen(DigitalStorageScreenHandler handler, Inventory inventory, Component title,
            DigitalStorageScreenProtocol.RequestSender sender) {
        super(handler, inventory, title);
        this.sender = sender;
    }
}
