/*
 * Hopper block that creates a ForgeAdvancedInventoryHopperBlockEntity and lets a player set, swap
 * or take back the filter stored in that entity. m_6227_ changes the filter only while
 * world.f_46443_ is false and then shows the current filter to the player. m_6810_ passes a stored
 * IItemFilter filter to Containers.m_18992_ when the block is replaced by a different block. Only
 * IItemFilter stacks leave the player's hand; any other held stack is stored through m_41777_ and
 * stays in the hand.
 */
package dev.cyvilin.digitalstorage.forge;

import com.tom.storagemod.block.BasicInventoryHopperBlock;
import com.tom.storagemod.item.IItemFilter;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ForgeAdvancedInventoryHopperBlock extends BasicInventoryHopperBlock {
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ForgeAdvancedInventoryHopperBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        var entity = world.m_7702_(pos);
        if (entity instanceof ForgeAdvancedInventoryHopperBlockEntity hopper) {
            if (!world.f_46443_) {
                ItemStack held = player.m_21120_(hand);
                if (!held.m_41619_()) {
                    // An IItemFilter filter already in the hopper goes to m_49840_ at this
                    // position before it is overwritten.
                    if (!hopper.getFilter().m_41619_() && hopper.getFilter().m_41720_() instanceof IItemFilter) {
                        m_49840_(world, pos, hopper.getFilter());
                    }
                    hopper.setFilter(held.m_41777_());
                    if (held.m_41720_() instanceof IItemFilter) player.m_21008_(hand, ItemStack.f_41583_);
                } else if (player.m_6144_()) {
                    if (!hopper.getFilter().m_41619_() && hopper.getFilter().m_41720_() instanceof IItemFilter) {
                        player.m_21008_(hand, hopper.getFilter());
                    }
                    hopper.setFilter(ItemStack.f_41583_);
                }
                ItemStack filter = hopper.getFilter();
                player.m_5661_(Component.m_237110_("tooltip.toms_storage.filter_item", filter.m_41619_() ? Component.m_237115_("tooltip.toms_storage.empty") : filter.m_41786_()), true);
            }
            // Hopper entities return SUCCESS on both sides, even when world.f_46443_ skips the
            // change; other entities fall back to the parent.
            return InteractionResult.SUCCESS;
        }
        return super.m_6227_(state, world, pos, player, hand, hit);
    }

    @Override
    public void m_6810_(BlockState state, Level world, BlockPos pos, BlockState next, boolean moving) {
        if (!state.m_60713_(next.m_60734_()) && world.m_7702_(pos) instanceof ForgeAdvancedInventoryHopperBlockEntity hopper
                && !hopper.getFilter().m_41619_() && hopper.getFilter().m_41720_() instanceof IItemFilter) {
            Containers.m_18992_(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), hopper.getFilter());
        }
        super.m_6810_(state, world, pos, next, moving);
    }
}
