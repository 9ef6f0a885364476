// Stand-in for Minecraft's net.minecraft.world.level.Level: a map of block states and block
// entities, a game clock and the items dropped in it. Every position counts as loaded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public final boolean f_46443_;
    protected final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<ItemEntity> entities = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    protected long gameTime;

    protected Level(boolean clientSide, ResourceLocation dimension) {
        this.f_46443_ = clientSide;
        this.dimension = new ResourceKey<>(dimension);
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public long m_46467_() { return gameTime; }
    public boolean m_46805_(BlockPos pos) { return true; }
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }
    public BlockState m_8055_(BlockPos pos) { return states.getOrDefault(pos, Blocks.AIR.m_49966_()); }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /**
     * Sets the state, then lets the old block react to its removal, then keeps or makes the block
     * entity, in the order that a chunk does it.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here, so no neighbour updates or client updates follow;
        // Minecraft's setBlock uses them to choose both.
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        if (state.m_60713_(Blocks.AIR)) states.remove(pos); else states.put(pos, state);
        old.m_60734_().m_6810_(old, this, pos, state, false);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null) existing.m_155250_(state);
        else {
            BlockEntity created = state.m_60734_().m_142194_(pos, state);
            if (created != null) m_151523_(created);
        }
        return true;
    }

    /** Breaking a block: air takes its place. */
    public boolean m_46961_(BlockPos pos, boolean drop) { return m_7731_(pos, Blocks.AIR.m_49966_(), 3); }

    /**
     * The entity's removed flag stays as it was; Minecraft's chunk clears it when it adds a block
     * entity.
     */
    public void m_151523_(BlockEntity entity) {
        entity.m_142339_(this);
        BlockEntity previous = blockEntities.put(entity.m_58899_(), entity);
        if (previous != null && previous != entity) previous.m_7651_();
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.m_7651_();
    }

    public boolean m_7967_(ItemEntity entity) { return entities.add(entity); }

    /** The items lying in the level. */
    public List<ItemEntity> items() { return entities; }
}
