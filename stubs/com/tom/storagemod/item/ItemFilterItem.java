// Stand-in for the storage mod's filter item: its stack's tag lists the item ids it lets through.
package com.tom.storagemod.item;

import com.tom.storagemod.util.BlockFace;
import com.tom.storagemod.util.ItemPredicate;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.ValueTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemFilterItem extends Item implements IItemFilter {
    @Override public int m_41459_() { return 1; }

    /** A filter stack that lets the given items through. */
    public static ItemStack of(Item filterItem, Item... allowed) {
        ItemStack stack = new ItemStack(filterItem);
        ListTag ids = new ListTag();
        for (Item item : allowed) ids.add(new ValueTag(Tag.TAG_STRING, BuiltInRegistries.f_257033_.m_7981_(item).toString()));
        stack.m_41784_().m_128365_("Items", ids);
        return stack;
    }

    @Override public ItemPredicate createFilter(BlockFace face, ItemStack stack) {
        Set<ResourceLocation> allowed = new HashSet<>();
        if (stack.m_41783_() != null) {
            for (Tag id : stack.m_41783_().m_128437_("Items", Tag.TAG_STRING)) allowed.add(new ResourceLocation(id.toString()));
        }
        return candidate -> allowed.contains(BuiltInRegistries.f_257033_.m_7981_(candidate.m_41720_()));
    }
}
