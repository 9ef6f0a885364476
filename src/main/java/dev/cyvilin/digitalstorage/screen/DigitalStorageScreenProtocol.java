/*
 * Declares the request records the screen sends to the server, the sender interface the screen
 * passes them to, and the state update the server sends back.
 */
package dev.cyvilin.digitalstorage.screen;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The messages between the storage screen and the server. Requests name no menu: the server acts
 * on the menu its player has open.
 */
public final class DigitalStorageScreenProtocol {
    private DigitalStorageScreenProtocol() {}

    /**
     * The screen only hands requests over, so it does not depend on how they reach the server.
     */
    public interface RequestSender {
        void send(CreateVolume request);
        void send(ManageVolume request);
        void send(VolumeIcon request);
        void send(BatchScreenProtocol.Request request);
    }

    public record CreateVolume(String name) {}

    public record ManageVolume(UUID volume, String action) {}

    public record VolumeIcon(UUID volume, ItemStack icon) {}

    /**
     * Carries the menu's sync id so a client that has since opened another menu can drop it.
     */
    public record StateUpdate(int syncId, CompoundTag state) {}
}
