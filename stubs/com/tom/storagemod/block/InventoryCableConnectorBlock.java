// Stand-in for the storage mod's inventory cable connector: a facing block whose block entity is an
// endpoint of a storage network.
package com.tom.storagemod.block;

import com.tom.storagemod.tile.InventoryCableConnectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class InventoryCableConnectorBlock extends Block {
    public static final DirectionProperty FACING = new DirectionProperty("facing", Direction.values());

    @Override protected void m_7926_(StateDefinition builder) { builder.add(FACING); }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new InventoryCableConnectorBlockEntity(pos, state); }
}
