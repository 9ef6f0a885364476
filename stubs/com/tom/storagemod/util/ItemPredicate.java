// Stand-in for the storage mod's ItemPredicate: which stacks a filter lets through.
package com.tom.storagemod.util;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemPredicate {
    boolean test(ItemStack stack);
}
