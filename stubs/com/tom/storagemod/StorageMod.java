// Stand-in for the storage mod's content: its hopper, cable connector and filter item, registered
// under toms_storage.
package com.tom.storagemod;

import com.tom.storagemod.block.BasicInventoryHopperBlock;
import com.tom.storagemod.block.InventoryCableConnectorBlock;
import com.tom.storagemod.item.ItemFilterItem;
import com.tom.storagemod.tile.BasicInventoryHopperBlockEntity;
import com.tom.storagemod.tile.InventoryCableConnectorBlockEntity;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class StorageMod {
    public static final String MOD_ID = "toms_storage";
    public static final Block BASIC_HOPPER = BuiltInRegistries.f_256975_.register(id("inventory_hopper_basic"), new BasicInventoryHopperBlock());
    public static final Block CONNECTOR = BuiltInRegistries.f_256975_.register(id("inventory_cable_connector"), new InventoryCableConnectorBlock());
    public static final BlockEntityType<BasicInventoryHopperBlockEntity> BASIC_HOPPER_TYPE = BuiltInRegistries.f_257049_.register(
            id("inventory_hopper_basic"), new BlockEntityType<>(BasicInventoryHopperBlockEntity::new, Set.of(BASIC_HOPPER)));
    public static final BlockEntityType<InventoryCableConnectorBlockEntity> CONNECTOR_TYPE = BuiltInRegistries.f_257049_.register(
            id("inventory_cable_connector"), new BlockEntityType<>(InventoryCableConnectorBlockEntity::new, Set.of(CONNECTOR)));
    public static final Item FILTER = BuiltInRegistries.f_257033_.register(id("item_filter"), new ItemFilterItem());

    private StorageMod() {}

    private static ResourceLocation id(String path) { return new ResourceLocation(MOD_ID, path); }
}
