/*
 * Sets up the mod under Forge: four deferred registers hold the advanced hopper block, its block
 * item, its block entity type and the storage menu type, and the constructor attaches them to the
 * mod event bus. It then registers the screen channel and subscribes this instance to the game
 * event bus, where a server start opens the storage and a server stop closes it. The
 * RegistryObject fields are handles that Forge fills during registration, so their get() may only
 * be called after that.
 */
package dev.cyvilin.digitalstorage.forge;

import dev.cyvilin.digitalstorage.DigitalStorage;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenHandler;
import dev.cyvilin.digitalstorage.storage.DigitalStorageState;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Forge entry point. Registers the advanced hopper and the storage menu, and ties the storage
 * to the server's life.
 */
@Mod(DigitalStorage.MOD_ID)
public final class ForgeDigitalStorage {
    /**
     * All four registers use the mod id as namespace, so each entry's id is that namespace plus
     * the name given to register.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, DigitalStorage.MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, DigitalStorage.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, DigitalStorage.MOD_ID);
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, DigitalStorage.MOD_ID);

    public static final RegistryObject<ForgeAdvancedInventoryHopperBlock> ADVANCED_HOPPER =
            BLOCKS.register("advanced_inventory_hopper", ForgeAdvancedInventoryHopperBlock::new);
    /**
     * The supplier reads ADVANCED_HOPPER only when Forge builds the item, by which time the block
     * has been registered.
     */
    public static final RegistryObject<BlockItem> ADVANCED_HOPPER_ITEM =
            ITEMS.register("advanced_inventory_hopper", () -> new BlockItem(ADVANCED_HOPPER.get()));
    /**
     * Built lazily for the same reason as the item: the block is read inside the supplier, not
     * when the class loads.
     */
    public static final RegistryObject<BlockEntityType<ForgeAdvancedInventoryHopperBlockEntity>> ADVANCED_HOPPER_TYPE =
            BLOCK_ENTITY_TYPES.register("advanced_inventory_hopper", () -> BlockEntityType.Builder
                    .m_155273_(ForgeAdvancedInventoryHopperBlockEntity::new, ADVANCED_HOPPER.get()).m_58966_(null));
    public static final RegistryObject<MenuType<DigitalStorageScreenHandler>> MENU =
            MENUS.register("digital_storage", () -> new MenuType<>(DigitalStorageScreenHandler::new));

    /**
     * Each register must be attached to the mod bus during construction, or its entries never
     * enter the game's registries.
     */
    public ForgeDigitalStorage() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        MENUS.register(modBus);
        ForgeScreenNetworking.register();
        // Registers this instance, not the class, so the non-static @SubscribeEvent methods below
        // receive server events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Runs on every server start, so a server started again in the same process opens its
        // storage again.
        DigitalStorageState.open(event.getServer());
    }

    /**
     * Stopping comes before the server's last world save, so the final snapshot is written while
     * the storage is still whole.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        DigitalStorageState.close(event.getServer());
    }
}
