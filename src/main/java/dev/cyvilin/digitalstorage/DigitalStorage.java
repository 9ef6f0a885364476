/*
 * Holds the mod id, a logger named after it, and a helper that builds resource locations under
 * that id as namespace.
 */
package dev.cyvilin.digitalstorage;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DigitalStorage {
    public static final String MOD_ID = "digitalstorage";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private DigitalStorage() {}

    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
