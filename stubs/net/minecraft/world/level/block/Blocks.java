// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: air and a chest.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    /**
     * Plain Block here; the game's air is an AirBlock.
     */
    public static final Block AIR = BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", "air"), new Block());
    public static final Block CHEST = BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", "chest"), new ChestBlock());

    private Blocks() {}
}
