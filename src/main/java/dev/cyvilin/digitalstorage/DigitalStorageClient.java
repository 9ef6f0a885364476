/*
 * Sets up the client side of the mod. Advanced hopper block entity support waits for the
 * client-started event, the digital storage screen type gets a factory, and the client screen
 * networking is registered.
 */
package dev.cyvilin.digitalstorage;

import dev.cyvilin.digitalstorage.client.screen.DigitalStorageScreen;
import dev.cyvilin.digitalstorage.platform.fabric.FabricClientScreenNetworking;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_3929;

public final class DigitalStorageClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Advanced hopper block entity support is registered once the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> DigitalStorageMod.registerAdvancedHopperBlockEntitySupport());
        // Each time a digital storage handler opens, this factory builds a DigitalStorageScreen
        // from the handler, player inventory and title, and every screen shares the one
        // FabricClientScreenNetworking instance.
        class_3929.method_17542(
            DigitalStorageMod.DIGITAL_STORAGE_SCREEN_HANDLER,
            (DigitalStorageScreenHandler handler, class_1661 inventory, class_2561 title) -> new DigitalStorageScreen(
                handler,
                inventory,
                title,
                FabricClientScreenNetworking.INSTANCE
            )
        );
        FabricClientScreenNetworking.register();
    }
}
