// Stand-in for the storage mod's inventory hopper block entity. Every SCAN_INTERVAL ticks of the
// game clock, or while an end is unknown, it looks up its ends: top behind the block's FACING,
// bottom in front of it. A cable connector end is a network end. It runs update() itself only for
// network ends; direct inventories are left to subclasses.
package com.tom.storagemod.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import com.tom.storagemod.block.InventoryCableConnectorBlock;

public abstract class AbstractInventoryHopperBlockEntity extends BlockEntity {
    private static final int SCAN_INTERVAL = 20;
    protected LazyOptional<IItemHandler> top;
    protected LazyOptional<IItemHandler> bottom;
    protected boolean topNet;
    protected boolean bottomNet;

    public AbstractInventoryHopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public void updateServer() {
        Level level = f_58857_;
        long time = level.m_46467_();
        if (top == null || bottom == null || time % SCAN_INTERVAL == 0) {
            Direction facing = m_58900_().m_61143_(InventoryCableConnectorBlock.FACING);
            BlockEntity above = level.m_7702_(f_58858_.m_121945_(facing.m_122424_()));
            BlockEntity below = level.m_7702_(f_58858_.m_121945_(facing));
            top = above == null ? LazyOptional.empty() : above.getCapability(ForgeCapabilities.ITEM_HANDLER, facing);
            bottom = below == null ? LazyOptional.empty() : below.getCapability(ForgeCapabilities.ITEM_HANDLER, facing.m_122424_());
            topNet = above instanceof InventoryCableConnectorBlockEntity;
            bottomNet = below instanceof InventoryCableConnectorBlockEntity;
        }
        if ((topNet || bottomNet) && top.isPresent() && bottom.isPresent()) update();
    }

    protected abstract void update();
}
