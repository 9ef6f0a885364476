// Stand-in for the storage mod's IItemFilter: an item that makes a filter from its stack.
package com.tom.storagemod.item;

import com.tom.storagemod.util.BlockFace;
import com.tom.storagemod.util.ItemPredicate;

import net.minecraft.world.item.ItemStack;

public interface IItemFilter {
    ItemPredicate createFilter(BlockFace face, ItemStack stack);
}
