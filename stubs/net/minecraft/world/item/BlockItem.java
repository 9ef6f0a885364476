// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/**
 * This stub places no block; Minecraft's BlockItem places its block when used on one.
 */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) { this.block = block; }
}
