// Stand-in for the storage mod's inventory hopper block: it faces where items go, can be switched
// off, and ticks its block entity on the server.
package com.tom.storagemod.block;

import com.tom.storagemod.tile.AbstractInventoryHopperBlockEntity;
import com.tom.storagemod.tile.BasicInventoryHopperBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class BasicInventoryHopperBlock extends Block {
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");

    @Override protected void m_7926_(StateDefinition builder) { builder.add(InventoryCableConnectorBlock.FACING, ENABLED); }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BasicInventoryHopperBlockEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return level.f_46443_ ? null : (world, pos, blockState, entity) -> ((AbstractInventoryHopperBlockEntity) entity).updateServer();
    }
}
