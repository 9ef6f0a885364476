// Stand-in for Minecraft's net.minecraft.world.item.Items: a few plain items, registered under minecraft:.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * Air is a plain Item here; the game's is an AirItem for Blocks.AIR.
     */
    public static final Item AIR = register("air", new Item());
    public static final Item STONE = register("stone", new Item());
    public static final Item DIRT = register("dirt", new Item());
    public static final Item DIAMOND = register("diamond", new Item());

    private Items() {}

    private static Item register(String path, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), item);
    }
}
