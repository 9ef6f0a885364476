// Stand-in for Minecraft's ServerLevel: ticks its block entities through their blocks' tickers,
// and keeps its blocks and block entities in the world folder's blocks.dat.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final File blocksFile;

    public ServerLevel(MinecraftServer server, Path worldRoot) {
        super(false, new ResourceLocation("minecraft", "overworld"));
        this.server = server;
        this.dataStorage = new DimensionDataStorage(worldRoot.resolve("data").toFile());
        this.blocksFile = worldRoot.resolve("blocks.dat").toFile();
    }

    public MinecraftServer m_7654_() { return server; }
    public DimensionDataStorage m_8895_() { return dataStorage; }

    public void tick() {
        gameTime++;
        for (BlockEntity entity : new ArrayList<>(blockEntities.values())) {
            if (entity.m_58901_()) continue;
            BlockState state = entity.m_58900_();
            // The ticker is asked for again on every tick here; Minecraft fetches it when the
            // block entity is added or its state changes.
            tick(state.m_60734_().m_142354_(this, state, entity.m_58903_()), entity, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> void tick(BlockEntityTicker<T> ticker, BlockEntity entity, BlockState state) {
        if (ticker != null) ticker.m_155252_(entity.m_58904_(), entity.m_58899_(), state, (T) entity);
    }

    /**
     * Writes every block to one gzip file, blocks.dat; Minecraft saves chunks into region files
     * instead.
     */
    public void save() {
        CompoundTag root = new CompoundTag();
        root.m_128356_("Time", gameTime);
        ListTag blocks = new ListTag();
        states.forEach((pos, state) -> {
            CompoundTag block = new CompoundTag();
            block.m_128405_("X", pos.m_123341_());
            block.m_128405_("Y", pos.m_123342_());
            block.m_128405_("Z", pos.m_123343_());
            block.m_128359_("Block", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
            CompoundTag properties = new CompoundTag();
            state.m_61148_().forEach((property, value) -> properties.m_128359_(property.m_61708_(), name(property, value)));
            block.m_128365_("Properties", properties);
            BlockEntity entity = blockEntities.get(pos);
            if (entity != null) {
                block.m_128365_("Entity", entity.m_187480_());
            }
            blocks.add(block);
        });
        root.m_128365_("Blocks", blocks);
        try {
            blocksFile.getParentFile().mkdirs();
            NbtIo.m_128944_(root, blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataStorage.m_78151_();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) { return property.valueName(value); }

    /** Puts back what save wrote; block entities load from their saved tags. */
    public void load() throws IOException {
        if (!blocksFile.exists()) return;
        CompoundTag root = NbtIo.m_128937_(blocksFile);
        gameTime = root.m_128454_("Time");
        ListTag blocks = root.m_128437_("Blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            Block kind = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(block.m_128461_("Block")));
            if (kind == null) continue;
            BlockState state = kind.m_49966_();
            CompoundTag properties = block.m_128469_("Properties");
            for (String key : properties.m_128431_()) state = with(state, kind.m_49965_().m_61081_(key), properties.m_128461_(key));
            BlockPos pos = new BlockPos(block.m_128451_("X"), block.m_128451_("Y"), block.m_128451_("Z"));
            states.put(pos, state);
            BlockEntity entity = kind.m_142194_(pos, state);
            if (entity != null) {
                // The level is set before the saved tag loads; Minecraft loads the tag first, so
                // its block entities have no level while loading.
                entity.m_142339_(this);
                entity.m_142466_(block.m_128469_("Entity"));
                blockEntities.put(pos, entity);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState state, Property property, String value) {
        if (property == null) return state;
        return (BlockState) property.m_6215_(value).map(v -> state.m_61124_(property, (Comparable) v)).orElse(state);
    }
}
