/*
 * Gives each hopper test a running server in a fresh temporary world, plus helpers that place
 * blocks, fill and count chests, advance ticks, make the player use a block, and read or edit what
 * blocks save. The six config values a test may change are copied before the server starts and
 * written back after it stops. The write-back sits in a finally block, so a failing stop still
 * restores them. restart reuses the same world directory, so anything the new server sees went
 * through the saved files.
 */
package dev.cyvilin.digitalstorage.forge;

import com.tom.storagemod.block.InventoryCableConnectorBlock;

import dev.cyvilin.digitalstorage.config.DigitalStorageConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ModHost;

/**
 * A running world for hopper tests. The config is one shared instance, so every field a test may
 * change is put back afterwards.
 */
public abstract class HopperWorldTest {
    @TempDir protected Path world;
    /**
     * One shared instance, so the fields below hold its values from before the current test.
     */
    private final DigitalStorageConfig config = DigitalStorageConfig.get();
    private boolean optimize, stagger;
    private int batch, success, failure, maxFailure;

    @BeforeEach
    protected void startWorld() {
        optimize = config.optimizeTomsHopper; stagger = config.staggerConnectorScans;
        batch = config.hopperBatchSize; success = config.hopperSuccessCooldown;
        failure = config.hopperFailureCooldown; maxFailure = config.maxHopperFailureCooldown;
        ModHost.get().startServer(world);
    }

    @AfterEach
    protected void stopWorld() {
        try {
            // A test may already have stopped the server, or start may have failed, so stopping is
            // skipped when there is none.
            if (ModHost.get().server() != null) ModHost.get().stopServer();
        } finally {
            config.optimizeTomsHopper = optimize; config.staggerConnectorScans = stagger;
            config.hopperBatchSize = batch; config.hopperSuccessCooldown = success;
            config.hopperFailureCooldown = failure; config.maxHopperFailureCooldown = maxFailure;
        }
    }

    protected static ServerLevel level() { return ModHost.get().server().m_129783_(); }

    protected static void tick(int ticks) { ModHost.get().tick(ticks); }

    protected static long time() { return level().m_46467_(); }

    protected void restart() {
        ModHost.get().stopServer();
        ModHost.get().startServer(world);
    }

    protected static BlockState advanced(Direction facing) {
        return ForgeDigitalStorage.ADVANCED_HOPPER.get().m_49966_().m_61124_(InventoryCableConnectorBlock.FACING, facing);
    }

    protected static <T> T place(BlockPos pos, BlockState state, Class<T> entity) {
        level().m_46597_(pos, state);
        // Class.cast throws ClassCastException when the block entity at pos is of another type, so
        // a wrong placement fails right here.
        return entity.cast(level().m_7702_(pos));
    }

    protected static ItemStackHandler chest(BlockPos pos, ItemStack... contents) {
        level().m_46597_(pos, Blocks.CHEST.m_49966_());
        ItemStackHandler items = items(pos);
        // Entries go into slots 0, 1, 2 and so on, in order; an empty contents array leaves the
        // new chest as placed.
        for (int slot = 0; slot < contents.length; slot++) items.setStackInSlot(slot, contents[slot]);
        return items;
    }

    protected static ItemStackHandler items(BlockPos pos) { return ((ChestBlockEntity) level().m_7702_(pos)).items(); }

    protected static int count(IItemHandler handler, Item item) {
        int total = 0;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            // Matches by item alone and adds the counts across all slots, so two slots of 64 stone
            // give 128.
            if (handler.getStackInSlot(slot).m_41720_() == item) total += handler.getStackInSlot(slot).m_41613_();
        }
        return total;
    }

    protected static ItemStack hand() { return ModHost.get().player().m_21120_(InteractionHand.MAIN_HAND); }

    protected static InteractionResult use(BlockPos pos, ItemStack held, boolean sneaking) {
        ServerPlayer player = ModHost.get().player();
        // Both the held item and the sneaking flag are set on the shared player before the block
        // is used.
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.m_20260_(sneaking);
        // The hit is reported on the top face of the block at pos.
        return level().m_8055_(pos).m_60664_(level(), player, InteractionHand.MAIN_HAND, new BlockHitResult(pos, Direction.UP));
    }

    /** What the level would save of the block entity at pos. */
    protected static CompoundTag saved(BlockPos pos) { return level().m_7702_(pos).m_187480_(); }

    /** Items held by a saved transfer state. */
    protected static int held(CompoundTag transfer) {
        int total = 0;
        // Type 10 is the NBT compound tag type, so only compound entries are read, and each
        // entry's Count is added.
        ListTag stacks = transfer.m_128437_("Held", 10);
        for (int i = 0; i < stacks.size(); i++) total += stacks.m_128728_(i).m_128445_("Count");
        return total;
    }

    /** Edits the saved tag of a block entity in the stopped world's blocks.dat. */
    protected void editSaved(BlockPos pos, Consumer<CompoundTag> edit) throws IOException {
        // Reads blocks.dat from the world directory, so it only sees what a stopped server has
        // written. Every entry whose X, Y and Z match pos is edited, then the whole root is
        // written back.
        File file = world.resolve("blocks.dat").toFile();
        CompoundTag root = NbtIo.m_128937_(file);
        ListTag blocks = root.m_128437_("Blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            if (pos.equals(new BlockPos(block.m_128451_("X"), block.m_128451_("Y"), block.m_128451_("Z")))) edit.accept(block.m_128469_("Entity"));
        }
        NbtIo.m_128944_(root, file);
    }
}
