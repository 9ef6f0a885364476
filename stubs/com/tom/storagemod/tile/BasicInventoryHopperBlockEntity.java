// Stand-in for the storage mod's basic inventory hopper: moves one item from top to bottom per
// update, then waits 10 ticks.
package com.tom.storagemod.tile;

import com.tom.storagemod.StorageMod;
import com.tom.storagemod.block.BasicInventoryHopperBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;

public class BasicInventoryHopperBlockEntity extends AbstractInventoryHopperBlockEntity {
    private int cooldown;

    public BasicInventoryHopperBlockEntity(BlockPos pos, BlockState state) { super(StorageMod.BASIC_HOPPER_TYPE, pos, state); }

    @Override
    protected void update() {
        if (cooldown > 0) { cooldown--; return; }
        if (!m_58900_().m_61143_(BasicInventoryHopperBlock.ENABLED)) return;
        IItemHandler src = top.orElse(null), dst = bottom.orElse(null);
        if (src == null || dst == null) return;
        for (int slot = 0; slot < src.getSlots(); slot++) {
            ItemStack one = src.extractItem(slot, 1, true);
            if (one.m_41619_()) continue;
            for (int target = 0; target < dst.getSlots(); target++) {
                if (dst.insertItem(target, one, true).m_41619_()) {
                    dst.insertItem(target, src.extractItem(slot, 1, false), false);
                    cooldown = 10;
                    m_6596_();
                    return;
                }
            }
        }
    }

    @Override protected void m_183515_(CompoundTag tag) { tag.m_128405_("Cooldown", cooldown); }

    @Override public void m_142466_(CompoundTag tag) { cooldown = tag.m_128451_("Cooldown"); }
}
