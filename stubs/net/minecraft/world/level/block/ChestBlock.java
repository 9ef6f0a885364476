// Stand-in for Minecraft's ChestBlock: a block whose block entity holds 27 slots of items.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No properties and no menu here, unlike Minecraft's chest.
 */
public class ChestBlock extends Block {
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
}
