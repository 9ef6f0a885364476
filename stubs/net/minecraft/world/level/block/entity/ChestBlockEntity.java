// Stand-in for Minecraft's ChestBlockEntity: 27 slots, offered to Forge as an item handler from every side.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class ChestBlockEntity extends BlockEntity {
    /**
     * Lists no valid blocks, unlike Minecraft's chest type.
     */
    public static final BlockEntityType<ChestBlockEntity> TYPE = new BlockEntityType<>(ChestBlockEntity::new, Set.of());

    private final ItemStackHandler items = new ItemStackHandler(27) {
        @Override protected void onContentsChanged(int slot) { m_6596_(); }
    };
    private final LazyOptional<IItemHandler> handler = LazyOptional.of(() -> items);

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public ItemStackHandler items() { return items; }

    /**
     * Writes the handler's compound under Items, where Minecraft's chest writes a list of slotted
     * stacks.
     */
    @Override protected void m_183515_(CompoundTag tag) { tag.m_128365_("Items", items.serializeNBT()); }
    @Override public void m_142466_(CompoundTag tag) { items.deserializeNBT(tag.m_128469_("Items")); }

    @Override public void invalidateCaps() { handler.invalidate(); }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return capability == ForgeCapabilities.ITEM_HANDLER ? handler.cast() : super.getCapability(capability, side);
    }
}
