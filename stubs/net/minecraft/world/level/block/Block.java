// Stand-in for Minecraft's net.minecraft.world.level.block.Block, with EntityBlock's two methods
// (newBlockEntity, getTicker) folded in: null for blocks without a block entity.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class Block {
    private final StateDefinition definition = new StateDefinition();
    private final BlockState defaultState;

    public Block() {
        m_7926_(definition);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : definition.properties()) values.put(property, property.m_6908_().get(0));
        defaultState = new BlockState(this, values);
    }

    /** Subclasses add their properties here. */
    protected void m_7926_(StateDefinition builder) {}

    public StateDefinition m_49965_() { return definition; }
    public BlockState m_49966_() { return defaultState; }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Called when the block at pos is replaced; drops the block entity when the block changes. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (!state.m_60713_(next.m_60734_())) level.m_46747_(pos);
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; }

    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) { return null; }

    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        // Always drops at the exact block centre, with no checks; Minecraft's popResource adds a
        // small random offset and drops nothing on the client, for an empty stack or when block
        // drops are turned off.
        Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
    }
}
