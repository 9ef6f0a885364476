/*
 * A reload listener, registered under the identifier built from tier_registry, that makes the tier
 * registry reread its data from the resource manager on each synchronous resource reload.
 */
package dev.cyvilin.digitalstorage.platform.fabric;

import dev.cyvilin.digitalstorage.DigitalStorage;
import dev.cyvilin.digitalstorage.tier.DigitalStorageTierRegistry;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

public final class FabricTierReloadListener implements SimpleSynchronousResourceReloadListener {
    @Override
    public class_2960 getFabricId() {
        return DigitalStorage.id("tier_registry");
    }

    @Override
    public void method_14491(class_3300 manager) {
        DigitalStorageTierRegistry.INSTANCE.reload(manager);
    }
}
