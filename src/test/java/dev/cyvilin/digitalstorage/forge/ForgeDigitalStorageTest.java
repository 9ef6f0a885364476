/*
 * Checks that the mod's content is in the game registries once loaded. The advanced hopper block,
 * its block item and its block entity type all sit under the id advanced_inventory_hopper, and the
 * menu sits under digital_storage.
 */
package dev.cyvilin.digitalstorage.forge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cyvilin.digitalstorage.DigitalStorage;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;

import org.junit.jupiter.api.Test;

/** The host has already loaded the mod the way Forge does, before any test class loads. */
class ForgeDigitalStorageTest {
    @Test
    void loadingRegistersTheHopperItsItemItsBlockEntityTypeAndTheMenu() {
        assertInstanceOf(ForgeAdvancedInventoryHopperBlock.class,
                BuiltInRegistries.f_256975_.m_7745_(DigitalStorage.id("advanced_inventory_hopper")));
        assertInstanceOf(BlockItem.class, BuiltInRegistries.f_257033_.m_7745_(DigitalStorage.id("advanced_inventory_hopper")));
        // These checks use assertSame, not equality: the registry must hold the very objects that
        // ForgeDigitalStorage exposes.
        assertSame(ForgeDigitalStorage.ADVANCED_HOPPER_TYPE.get(),
                BuiltInRegistries.f_257049_.m_7745_(DigitalStorage.id("advanced_inventory_hopper")));
        assertTrue(ForgeDigitalStorage.ADVANCED_HOPPER_TYPE.get().m_155262_(ForgeDigitalStorage.ADVANCED_HOPPER.get().m_49966_()));
        assertSame(ForgeDigitalStorage.MENU.get(), BuiltInRegistries.f_256818_.m_7745_(DigitalStorage.id("digital_storage")));
    }
}
