// Stand-in for the storage mod's cable connector block entity: offers its storage network's items.
// The network is one handler here.
package com.tom.storagemod.tile;

import com.tom.storagemod.StorageMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class InventoryCableConnectorBlockEntity extends BlockEntity {
    private final ItemStackHandler network = new ItemStackHandler(27);
    private final LazyOptional<IItemHandler> handler = LazyOptional.of(() -> network);

    public InventoryCableConnectorBlockEntity(BlockPos pos, BlockState state) { super(StorageMod.CONNECTOR_TYPE, pos, state); }

    public ItemStackHandler network() { return network; }

    @Override protected void m_183515_(CompoundTag tag) { tag.m_128365_("Items", network.serializeNBT()); }
    @Override public void m_142466_(CompoundTag tag) { network.deserializeNBT(tag.m_128469_("Items")); }

    @Override public void invalidateCaps() { handler.invalidate(); }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return capability == ForgeCapabilities.ITEM_HANDLER ? handler.cast() : super.getCapability(capability, side);
    }
}
