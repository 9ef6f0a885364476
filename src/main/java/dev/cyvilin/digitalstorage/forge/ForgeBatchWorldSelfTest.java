/*
 * Runs an in-world integration check of the batch transfer path on a live Forge server. It places
 * an accessor, a Tom connector and a chest in a row inside one declared test world and binds the
 * accessor to a freshly created volume. It then drives BatchScreenSession self-tests,
 * BatchTransfers routes and BatchTransfer tasks through that layout. run is the only entry point
 * and calls the private checks in a fixed order. The removal checks change the world in the middle
 * of a transfer and then require stored plus dropped plus remaining items to equal what was
 * seeded. scan forces a connector update between steps, and expect turns each failed check into an
 * IllegalStateException.
 */
package dev.cyvilin.digitalstorage.forge;

import com.mojang.authlib.GameProfile;
import com.tom.storagemod.Content;
import com.tom.storagemod.block.InventoryConnectorBlock;
import com.tom.storagemod.tile.InventoryConnectorBlockEntity;
import com.tom.storagemod.util.MultiItemHandler;

import dev.cyvilin.digitalstorage.DigitalStorage;
import dev.cyvilin.digitalstorage.forge.tom.ForgeTomTopology;
import dev.cyvilin.digitalstorage.optimization.BatchTransfer;
import dev.cyvilin.digitalstorage.optimization.BatchTransfers;
import dev.cyvilin.digitalstorage.screen.BatchScreenSession;
import dev.cyvilin.digitalstorage.storage.DigitalStorageRecord;
import dev.cyvilin.digitalstorage.storage.DigitalStorageState;
import dev.cyvilin.digitalstorage.storage.ItemKey;
import dev.cyvilin.digitalstorage.storage.LedgerTransaction;
import dev.cyvilin.digitalstorage.storage.StorageVolume;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/** Isolated real-world batch fast-path and single-chest work conservation check. */
public final class ForgeBatchWorldSelfTest {
    /**
     * Holds only static methods; the private constructor keeps the class from being created
     * elsewhere.
     */
    private ForgeBatchWorldSelfTest() {}

    /**
     * Performs the whole fixture in one pass: it guards the world, builds the blocks and volume,
     * runs every scenario in order, and in finally empties the chests, returns the four positions
     * to f_50016_ and deletes the volume. It only returns normally once the account and volume
     * counts match the values taken before the volume was created.
     */
    public static void run(MinecraftServer server) {
        // With the property unset this is a logged no-op, so normal servers are untouched.
        String configured = System.getProperty("digitalstorage.integrationTestRoot");
        if (configured == null) {
            DigitalStorage.LOGGER.info("Forge independent batch world self-test skipped: digitalstorage.integrationTestRoot is not set");
            return;
        }
        // The world root must pass all three tests: it must equal the configured path after both
        // are made absolute and normalized, it must contain the fabric-decoupling segment once
        // backslashes become slashes (so a Windows path such as
        // C:\runs\maintenance\work\fabric-decoupling\audit-world matches), and its last name must
        // be audit-world.
        Path root = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        if (!root.equals(Path.of(configured).toAbsolutePath().normalize())
                || !root.toString().replace('\\', '/').contains("/maintenance/work/fabric-decoupling/")
                || !root.getFileName().toString().equals("audit-world")) {
            throw new IllegalStateException("Batch fixture requires declared audit-world");
        }
        ServerLevel world = server.m_129783_();
        // The positions form a chain: the connector is one m_122029_ step from the accessor and
        // the chest one more step, so the connector sits between the accessor and the chest.
        BlockPos accessorPos = world.m_220360_().m_6630_(20), connectorPos = accessorPos.m_122029_(), chestPos = connectorPos.m_122029_();
        BlockState left = Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.LEFT);
        // otherPos is the neighbour that ChestBlock.m_51584_ gives for a LEFT chest state; the
        // double-chest scenarios put the RIGHT half there.
        BlockPos otherPos = chestPos.m_121945_(ChestBlock.m_51584_(left));
        BlockPos[] positions = {accessorPos, connectorPos, chestPos, otherPos};
        for (BlockPos pos : positions) {
            // Each of the four positions must be air with no block entity before anything is
            // placed, so the fixture never overwrites existing blocks.
            world.m_46745_(pos);
            if (!world.m_8055_(pos).m_60795_() || world.m_7702_(pos) != null) throw new IllegalStateException("Batch fixture requires untouched air");
        }
        DigitalStorageState state = DigitalStorageState.get(world);
        // Taken before createVolume so that the check after finally can prove the fixture left no
        // extra account or volume record.
        int accounts = state.accountCount(), volumes = state.volumeCount();
        // A random owner gives the fixture its own account; the fake player, the volume and the
        // binding tag all share this UUID.
        UUID owner = UUID.randomUUID();
        StorageVolume volume = state.createVolume(owner, "Forge batch fixture", 1).orElseThrow();
        ServerPlayer player = new ServerPlayer(server, world, new GameProfile(owner, "DSCBatchFixture"));
        // Declared outside try so that finally can empty whichever chest block entities were
        // actually obtained.
        ChestBlockEntity chest = null, other = null;
        try {
            world.m_46597_(accessorPos, ForgeDigitalStorage.ACCESSOR.get().m_49966_());
            world.m_46597_(connectorPos, Content.connector.get().m_49966_());
            world.m_46597_(chestPos, Blocks.f_50087_.m_49966_());
            ForgeAccessorBlockEntity accessor = (ForgeAccessorBlockEntity) world.m_7702_(accessorPos);
            InventoryConnectorBlockEntity connector = (InventoryConnectorBlockEntity) world.m_7702_(connectorPos);
            chest = (ChestBlockEntity) world.m_7702_(chestPos);
            // The tag names this owner as controller and this volume as the bound volume; it is
            // passed to m_142466_ and then onLoad, so the accessor is bound before any route is
            // opened.
            CompoundTag binding = new CompoundTag();
            binding.m_128362_("ControllerId", owner);
            binding.m_128362_("BoundVolumeId", volume.id());
            accessor.m_142466_(binding);
            accessor.onLoad();
            // The first scan lets the connector see the new chest and accessor before any route is
            // built.
            scan(world, connector);
            try {
                // The pending-recovery gate runs before any items exist, and its IOException is
                // rethrown as IllegalStateException like every other failure.
                runLegacyBatchGateSelfTest(server, player, accessor, owner, volume.id(), root);
            } catch (IOException failure) {
                throw new IllegalStateException("Live+legacy batch gate fixture failed", failure);
            }
            MultiItemHandler aggregate = connector.getInventory().orElseThrow(() -> new IllegalStateException("Missing connector inventory"));
            // The empty braces make this an anonymous subclass rather than a plain
            // ItemStackHandler; it holds eight f_42417_ items, and the check after the
            // recommendation run requires all eight to stay in place.
            ItemStackHandler rejectedHandler = new ItemStackHandler(1) {};
            rejectedHandler.setStackInSlot(0, new ItemStack(Items.f_42417_, 8));
            LazyOptional<IItemHandler> rejectedCapability = LazyOptional.of(() -> rejectedHandler);
            // Slot 0 receives eight f_42647_ items to be recommended and moved; slot 1 receives
            // the single item used as the tools key.
            chest.m_6836_(0, new ItemStack(Items.f_42647_, 8));
            chest.m_6836_(1, new ItemStack(Items.f_42388_));
            // The extra handler joins the connector's aggregate, and refresh makes it visible
            // before the recommendation self-tests run.
            aggregate.add(rejectedCapability);
            aggregate.refresh();
            // Unstackable items are accepted only around the tools recommendation test, and the
            // flag is set back to false before the next test.
            volume.record().setAcceptUnstackableItems(true);
            BatchScreenSession.runToolsRecommendationSelfTest(player, accessor, ItemKey.of(chest.m_8020_(1)));
            volume.record().setAcceptUnstackableItems(false);
            // Emptying slot 1 leaves only the eight f_42647_ items in the chest for the
            // transferable recommendation.
            chest.m_6836_(1, ItemStack.f_41583_);
            BatchScreenSession.runTransferableRecommendationSelfTest(player, accessor, ItemKey.of(Items.f_42647_), ItemKey.of(Items.f_42417_));
            // Passes only if the extra handler still has eight and the chest is empty, meaning the
            // eight moved came from the chest alone.
            expect(rejectedHandler.getStackInSlot(0).m_41613_() == 8 && chest.m_7983_(), "Untrusted recommendation fixture did not conserve source items");
            // The eight moved items are extracted and discarded so that later stone arithmetic
            // starts from an empty volume.
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                volume.record().storage().extract(ItemKey.of(Items.f_42647_), 8L, tx);
                tx.commit();
            }
            scan(world, connector);
            DigitalStorage.LOGGER.info("Forge recommendation route self-test passed: rejected Tom-visible handler excluded; trusted chest moved eight");

            MultiItemHandler measurementNetwork = connector.getInventory().orElseThrow(() -> new IllegalStateException("Missing timing network"));
            ArrayList<LazyOptional<IItemHandler>> timingHandlers = new ArrayList<>();
            // Adds 128 handlers of 27 slots each (3456 slots) with one stone in slot 0 of each,
            // giving the timing test a large network to measure.
            for (int i = 0; i < 128; i++) {
                ItemStackHandler handler = new ItemStackHandler(27);
                handler.setStackInSlot(0, new ItemStack(Items.f_41905_, 1));
                LazyOptional<IItemHandler> capability = LazyOptional.of(() -> handler);
                timingHandlers.add(capability);
                measurementNetwork.add(capability);
            }
            measurementNetwork.refresh();
            // The reset and read hooks of ForgeTomTopology's audit metrics are passed in so the
            // self-test can zero and then read them around its measured run.
            BatchScreenSession.runRecommendationTimingSelfTest(
                    player,
                    accessor,
                    ForgeTomTopology::resetAuditMetrics,
                    ForgeTomTopology::auditMetrics);
            scan(world, connector);
            // The removal checks run in this order: single chest import, single chest export,
            // double chest import, double chest export, then the Sophisticated barrel.
            runRemovedSingleChestCheck(world, player, accessor, connector, chestPos, chest, volume.record());
            // The previous check broke the chest, so a new chest is placed and its new block
            // entity replaces the stale reference before scanning.
            world.m_46597_(chestPos, Blocks.f_50087_.m_49966_());
            chest = (ChestBlockEntity) world.m_7702_(chestPos);
            scan(world, connector);
            runRemovedSingleExportCheck(world, player, accessor, chestPos, chest, volume.record());
            runRemovedDoubleCheck(world, player, accessor, connector, chestPos, otherPos, left, false, volume.record());
            runRemovedDoubleCheck(world, player, accessor, connector, chestPos, otherPos, left, true, volume.record());
            // The Sophisticated barrel check needs that mod's registry entry, so without the mod
            // it is skipped with a log line instead of failing.
            if (ModList.get().isLoaded("sophisticatedstorage")) {
                runRemovedSophCheck(world, player, accessor, connector, chestPos, volume.record());
            } else {
                DigitalStorage.LOGGER.info("BLOCK-01 Sophisticated removal self-test skipped: mod absent");
            }
            // The double and barrel checks leave chestPos without a chest, so a fresh single chest
            // is placed for the subset and capacity tests.
            world.m_46597_(chestPos, Blocks.f_50087_.m_49966_());
            chest = (ChestBlockEntity) world.m_7702_(chestPos);
            scan(world, connector);
            BatchScreenSession.runRecommendedSubsetSelfTest(player, accessor, chest);
            BatchScreenSession.runRecommendedCapacitySelfTest(player, accessor, chest);
            MultiItemHandler network = connector.getInventory().orElseThrow(() -> new IllegalStateException("Missing connector inventory"));
            LazyOptional<IItemHandler> digital = accessor.getCapability(ForgeCapabilities.ITEM_HANDLER);
            // The alias resolves the accessor's own item handler lazily; if that capability is
            // missing, the throw happens when the network resolves the alias, not here.
            LazyOptional<IItemHandler> alias = LazyOptional.of(() -> digital.orElseThrow(() -> new IllegalStateException("Missing digital capability")));
            // Putting the digital storage itself into the connector network sets up the
            // duplicate-target case that the next self-test exercises.
            network.add(alias);
            network.refresh();
            BatchScreenSession.runDuplicateTargetSelfTest(player, accessor);
            scan(world, connector);

            ItemKey stone = ItemKey.of(Items.f_41905_);
            // 96 stone is loaded straight into storage as the source for the export of 20.
            volume.record().storage().load(stone, 96L);
            BatchTransfer.Route route = BatchTransfers.open(player, accessor);
            expect(route.fastCurrent().getAsBoolean(), "Fresh batch route fast path was not current");
            scan(world, connector);
            // A scan with the same topology must leave the route's fast check true; only a real
            // change may invalidate it.
            expect(route.fastCurrent().getAsBoolean(), "Periodic Tom rebuild with unchanged topology invalidated the batch fast path");
            BatchTransfer output = new BatchTransfer(volume.record(), route, List.of(new BatchTransfer.Entry(stone, 20L)), true);
            // At most 40 ticks of budget 4 (160 in all) are allowed, and the loop ends early once
            // the task is no longer active.
            for (int i = 0; i < 40 && output.active(); i++) output.tick(4);
            expect(output.moved() == 20L && chest.m_8020_(0).m_41613_() == 20, "Batch export did not conserve items");

            BatchTransfer input = new BatchTransfer(volume.record(), route, List.of(new BatchTransfer.Entry(stone, 19L)), false);
            for (int i = 0; i < 40 && input.active(); i++) input.tick(4);
            // After the import of 19, the chest keeps 20 − 19 = 1 stone and storage holds 96 − 20
            // + 19 = 95.
            expect(input.moved() == 19L && chest.m_8020_(0).m_41613_() == 1 && volume.record().storage().amountOf(stone) == 95L, "Batch import did not conserve items");

            // The leftover stone is cleared from the chest rather than imported, so storage stays
            // at 95.
            chest.m_6211_();
            // Setting chestPos to the LEFT state and otherPos to the RIGHT state turns the single
            // chest into a double chest, a topology change the old route must detect.
            world.m_7731_(chestPos, left, 2);
            world.m_7731_(otherPos, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51479_, ChestType.RIGHT), 2);
            other = (ChestBlockEntity) world.m_7702_(otherPos);
            chest.m_6836_(0, new ItemStack(Items.f_41905_, 64));
            other.m_6836_(0, new ItemStack(Items.f_41905_, 32));
            scan(world, connector);
            expect(!route.fastCurrent().getAsBoolean(), "Changed topology failed to invalidate the old route");
            route = BatchTransfers.open(player, accessor);
            BatchTransfer doubleInput = new BatchTransfer(volume.record(), route, List.of(new BatchTransfer.Entry(stone, 96L)), false);
            for (int i = 0; i < 40 && doubleInput.active(); i++) doubleInput.tick(4);
            // Both halves must end empty, and storage must reach 95 + 64 + 32 = 191.
            expect(doubleInput.moved() == 96L && chest.m_7983_() && other.m_7983_()
                    && volume.record().storage().amountOf(stone) == 191L, "Double chest batch import did not conserve items");

            // Each half gets 64 again, so the next import of 128 could empty both.
            chest.m_6836_(0, new ItemStack(Items.f_41905_, 64));
            other.m_6836_(0, new ItemStack(Items.f_41905_, 64));
            BatchTransfer.Route currentRoute = BatchTransfers.open(player, accessor);
            int[] calls = {0};
            // Each port is wrapped so that every cursor step counts itself, performs the real
            // move, then clears the network and requires the route to report stale at once.
            List<BatchTransfer.Port> changingPorts = currentRoute.ports().stream().<BatchTransfer.Port>map(port -> new BatchTransfer.Port() {
                @Override public Iterable<BatchTransfer.Entry> contents() { return port.contents(); }
                @Override public BatchTransfer.Cursor cursor(boolean exporting) {
                    BatchTransfer.Cursor delegate = port.cursor(exporting);
                    return new BatchTransfer.Cursor() {
                        @Override public boolean hasNext() { return delegate.hasNext(); }
                        @Override public BatchTransfer.Result next(DigitalStorageRecord record, ItemKey key, long maximum) {
                            calls[0]++;
                            BatchTransfer.Result result = delegate.next(record, key, maximum);
                            network.clear();
                            expect(!currentRoute.fastCurrent().getAsBoolean(), "Clear did not immediately invalidate the route");
                            return result;
                        }
                    };
                }
            }).toList();
            // The new route keeps currentRoute's current, fastCurrent and location checks, so the
            // clear done inside the cursor invalidates exactly the check the task consults.
            BatchTransfer changed = new BatchTransfer(volume.record(), new BatchTransfer.Route(changingPorts, currentRoute.current(), currentRoute.fastCurrent(), currentRoute.location()), List.of(new BatchTransfer.Entry(stone, 128L)), false);
            // One tick with budget 128 would empty both halves if nothing stopped it; the task
            // must stop after the first cursor step.
            changed.tick(128);
            // The task must stop with network_changed after exactly one step, and moved plus slot
            // 0 of each half must still be 128 with storage at 191 plus moved.
            expect(changed.state().equals("STOPPED") && changed.detail().equals("network_changed") && calls[0] == 1
                            && changed.moved() + chest.m_8020_(0).m_41613_() + other.m_8020_(0).m_41613_() == 128L
                            && volume.record().storage().amountOf(stone) == 191L + changed.moved(),
                    "Mid-step Tom rebuild did not stop or conserve items");
        } finally {
            // Chests are emptied before the blocks are replaced, so stone left in them is not
            // dropped into the world.
            if (chest != null) chest.m_6211_();
            if (other != null) other.m_6211_();
            for (BlockPos pos : positions) world.m_46597_(pos, Blocks.f_50016_.m_49966_());
            // Drains all stone and the recommendation fixture's eight items, which an earlier
            // failure can leave behind, so the volume is empty. deleteEmptyVolume is expected to
            // succeed only on an empty volume here.
            try (LedgerTransaction tx = LedgerTransaction.open()) {
                volume.record().storage().extract(ItemKey.of(Items.f_41905_), Long.MAX_VALUE, tx);
                volume.record().storage().extract(ItemKey.of(Items.f_42647_), Long.MAX_VALUE, tx);
                tx.commit();
            }
            // deleteEmptyVolume must return true, and flushNow writes the removal out before the
            // count check that follows.
            expect(state.deleteEmptyVolume(owner, volume.id()), "Batch fixture volume could not be removed");
            state.flushNow();
        }
        // Placed after finally, so it runs only when no scenario threw.
        expect(state.accountCount() == accounts && state.volumeCount() == volumes, "Batch fixture left volume records");
        DigitalStorage.LOGGER.info("Forge independent batch world self-test passed: recommendation subsets, duplicate target, equivalent and changed topology, mid-step clear limited to one move, single and double chest conservation");
    }

    /**
     * Imports 128 stone from two full chest slots, breaks the chest after one tick of budget 1
     * without any scan, then lets the task run on. It passes only if every stone is either in
     * storage or in a dropped item entity near the chest, so a removal neither loses nor
     * duplicates items.
     */
    private static void runRemovedSingleChestCheck(
            ServerLevel world, ServerPlayer player, ForgeAccessorBlockEntity accessor,
            InventoryConnectorBlockEntity connector, BlockPos position, ChestBlockEntity chest, DigitalStorageRecord record) {
        ItemKey key = ItemKey.of(Items.f_41905_);
        chest.m_6836_(0, new ItemStack(Items.f_41905_, 64));
        chest.m_6836_(1, new ItemStack(Items.f_41905_, 64));
        BatchTransfer.Route route = BatchTransfers.open(player, accessor);
        BatchTransfer task = new BatchTransfer(record, route, List.of(new BatchTransfer.Entry(key, 128L)), false);
        // Budget 1 must start the move without finishing it, so the break happens while the task
        // is active and has moved between 1 and 127 stone.
        task.tick(1);
        expect(task.active() && task.moved() > 0L && task.moved() < 128L,
                "BLOCK-01 single chest fixture did not begin before removal");
        // Drops are searched in the chest's box widened by 4.0, matching only stone stacks.
        AABB bounds = new AABB(position).m_82400_(4.0);
        expect(world.m_46961_(position, true), "BLOCK-01 could not break single chest");
        List<ItemEntity> drops = world.m_6443_(
                ItemEntity.class, bounds, entity -> entity.m_32055_().m_150930_(Items.f_41905_));
        long dropped = drops.stream().mapToLong(entity -> entity.m_32055_().m_41613_()).sum();
        // Read before the next tick and only logged, to show whether the route already noticed the
        // removal.
        boolean currentBefore = route.fastCurrent().getAsBoolean();
        task.tick(128);
        long stored = record.storage().amountOf(key);
        // With 128 seeded, any split works, for example 40 stored + 88 dropped = 128.
        long total = stored + dropped;
        DigitalStorage.LOGGER.info(
                "BLOCK-01 single chest removed without Tom scan: beforeTickCurrent={}, moved={}, stored={}, drops={}, total={}, expected=128, state={}",
                currentBefore, task.moved(), stored, dropped, total, task.state());
        // Drops are discarded before the check, so a failure leaves none in the world, and
        // storage is drained so the next check starts from zero stone.
        drops.forEach(Entity::m_146870_);
        if (total != 128L) {
            throw new IllegalStateException("BLOCK-01 single chest removal conservation failed: stored="
                    + stored + ", drops=" + dropped + ", total=" + total + ", expected=128");
        }
        // Draining storage lets the following export check load exactly 128 from zero.
        try (LedgerTransaction tx = LedgerTransaction.open()) {
            record.storage().extract(key, Long.MAX_VALUE, tx);
            tx.commit();
        }
    }

    /**
     * The export mirror of the single chest check: 128 stone goes from storage into the chest, and
     * the chest is broken after the first partial tick. Stone already in the chest drops and the
     * rest stays in storage, so stored plus dropped must be 128.
     */
    private static void runRemovedSingleExportCheck(
            ServerLevel world, ServerPlayer player, ForgeAccessorBlockEntity accessor,
            BlockPos position, ChestBlockEntity chest, DigitalStorageRecord record) {
        ItemKey key = ItemKey.of(Items.f_41905_);
        record.storage().load(key, 128L);
        BatchTransfer.Route route = BatchTransfers.open(player, accessor);
        BatchTransfer task = new BatchTransfer(record, route, List.of(new BatchTransfer.Entry(key, 128L)), true);
        task.tick(1);
        expect(task.active() && task.moved() > 0L && task.moved() < 128L, "BLOCK-01 single export did not begin before removal");
        expect(world.m_46961_(position, true), "BLOCK-01 could not break export chest");
        List<ItemEntity> drops = world.m_6443_(ItemEntity.class, new AABB(position).m_82400_(4.0), e -> e.m_32055_().m_150930_(Items.f_41905_));
        long dropped = drops.stream().mapToLong(e -> e.m_32055_().m_41613_()).sum();
        boolean fast = route.fastCurrent().getAsBoolean();
        task.tick(128);
        long stored = record.storage().amountOf(key);
        long total = stored + dropped;
        DigitalStorage.LOGGER.info("BLOCK-01 single chest export removed without Tom scan: beforeTickCurrent={}, moved={}, stored={}, drops={}, total={}, expected=128, state={}", fast, task.moved(), stored, dropped, total, task.state());
        drops.forEach(Entity::m_146870_);
        if (total != 128L) throw new IllegalStateException("BLOCK-01 single chest export conservation failed: stored=" + stored + ", drops=" + dropped + ", total=" + total + ", expected=128");
        try (LedgerTransaction tx = LedgerTransaction.open()) { record.storage().extract(key, Long.MAX_VALUE, tx); tx.commit(); }
    }

    /**
     * Builds a double chest at position and otherPosition, seeds 128 stone in the direction given
     * by exporting, and breaks only the half at position after one partial tick. The other half
     * stays in place, so its stone counts toward the total together with storage and drops.
     */
    private static void runRemovedDoubleCheck(
            ServerLevel world, ServerPlayer player, ForgeAccessorBlockEntity accessor,
            InventoryConnectorBlockEntity connector, BlockPos position, BlockPos otherPosition,
            BlockState left, boolean exporting, DigitalStorageRecord record) {
        world.m_7731_(position, left, 2);
        world.m_7731_(otherPosition, Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51479_, ChestType.RIGHT), 2);
        ChestBlockEntity first = (ChestBlockEntity) world.m_7702_(position);
        ChestBlockEntity other = (ChestBlockEntity) world.m_7702_(otherPosition);
        ItemKey key = ItemKey.of(Items.f_41905_);
        if (exporting) {
            // For export, storage holds all 128; for import, slot 0 of each half holds 64.
            record.storage().load(key, 128L);
        } else {
            first.m_6836_(0, new ItemStack(Items.f_41905_, 64));
            other.m_6836_(0, new ItemStack(Items.f_41905_, 64));
        }
        // Scanning after building the double chest makes the route open on the two-half topology.
        scan(world, connector);
        BatchTransfer.Route route = BatchTransfers.open(player, accessor);
        BatchTransfer task = new BatchTransfer(record, route, List.of(new BatchTransfer.Entry(key, 128L)), exporting);
        task.tick(1);
        expect(task.active() && task.moved() > 0L && task.moved() < 128L, "BLOCK-01 double chest fixture did not begin before removal");
        expect(world.m_46961_(position, true), "BLOCK-01 could not break double chest");
        List<ItemEntity> drops = world.m_6443_(ItemEntity.class, new AABB(position).m_82400_(4.0), e -> e.m_32055_().m_150930_(Items.f_41905_));
        long dropped = drops.stream().mapToLong(e -> e.m_32055_().m_41613_()).sum();
        boolean fast = route.fastCurrent().getAsBoolean();
        task.tick(128);
        long surviving = 0L;
        // Counts stone in every slot of the surviving half, because an export may have put it in
        // any slot.
        for (int i = 0; i < other.m_6643_(); i++) if (other.m_8020_(i).m_150930_(Items.f_41905_)) surviving += other.m_8020_(i).m_41613_();
        long stored = record.storage().amountOf(key);
        long total = stored + dropped + surviving;
        DigitalStorage.LOGGER.info("BLOCK-01 double chest {} removed without Tom scan: beforeTickCurrent={}, moved={}, stored={}, drops={}, other={}, total={}, expected=128, state={}", exporting ? "export" : "import", fast, task.moved(), stored, dropped, surviving, total, task.state());
        // Drops are discarded and the surviving half is emptied before the check, so a failure
        // leaves no stone in the world when the run's cleanup clears otherPosition.
        drops.forEach(Entity::m_146870_);
        other.m_6211_();
        if (total != 128L) throw new IllegalStateException("BLOCK-01 double chest " + (exporting ? "export" : "import") + " conservation failed: stored=" + stored + ", drops=" + dropped + ", other=" + surviving + ", total=" + total + ", expected=128");
        // The surviving half is removed, and storage is drained, leaving position and
        // otherPosition ready for the next scenario.
        world.m_7471_(otherPosition, false);
        try (LedgerTransaction tx = LedgerTransaction.open()) { record.storage().extract(key, Long.MAX_VALUE, tx); tx.commit(); }
    }

    /**
     * Repeats the removal check with a Sophisticated Storage barrel, seeding 64 stone into each of
     * two slots through the handler on the UP side. The failure message asks for inspection rather
     * than naming a loss.
     */
    private static void runRemovedSophCheck(
            ServerLevel world, ServerPlayer player, ForgeAccessorBlockEntity accessor,
            InventoryConnectorBlockEntity connector, BlockPos position, DigitalStorageRecord record) {
        // A null lookup fails the check with a clear message instead of a later null dereference.
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("sophisticatedstorage", "barrel"));
        expect(block != null, "BLOCK-01 Sophisticated barrel unavailable");
        world.m_46597_(position, block.m_49966_());
        BlockEntity entity = world.m_7702_(position);
        expect(entity != null, "BLOCK-01 Sophisticated block entity unavailable");
        IItemHandler handler = entity.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP)
                .orElseThrow(() -> new IllegalStateException("BLOCK-01 Sophisticated item handler unavailable"));
        // Each insert must return a remainder for which m_41619_ is true, so the barrel holds the
        // full 128 before the task starts.
        expect(handler.insertItem(0, new ItemStack(Items.f_41905_, 64), false).m_41619_()
                && handler.insertItem(1, new ItemStack(Items.f_41905_, 64), false).m_41619_(),
                "BLOCK-01 Sophisticated seed failed");
        scan(world, connector);
        ItemKey key = ItemKey.of(Items.f_41905_);
        BatchTransfer.Route route = BatchTransfers.open(player, accessor);
        BatchTransfer task = new BatchTransfer(record, route, List.of(new BatchTransfer.Entry(key, 128L)), false);
        task.tick(1);
        expect(task.active() && task.moved() > 0L && task.moved() < 128L, "BLOCK-01 Sophisticated task did not begin");
        expect(world.m_46961_(position, true), "BLOCK-01 Sophisticated removal failed");
        // All item entities in the box are collected so that every drop is logged and discarded,
        // but only stone counts toward the total.
        List<ItemEntity> allDrops = world.m_45976_(ItemEntity.class, new AABB(position).m_82400_(4.0));
        long dropped = allDrops.stream().filter(e -> e.m_32055_().m_150930_(Items.f_41905_)).mapToLong(e -> e.m_32055_().m_41613_()).sum();
        boolean fast = route.fastCurrent().getAsBoolean();
        task.tick(128);
        long stored = record.storage().amountOf(key);
        long total = stored + dropped;
        DigitalStorage.LOGGER.info("BLOCK-01 Sophisticated barrel removed without Tom scan: beforeTickCurrent={}, moved={}, stored={}, stoneDrops={}, allDrops={}, total={}, expected=128, state={}", fast, task.moved(), stored, dropped, allDrops.stream().map(e -> e.m_32055_().toString()).toList(), total, task.state());
        allDrops.forEach(Entity::m_146870_);
        if (total != 128L) throw new IllegalStateException("BLOCK-01 Sophisticated barrel conservation requires inspection: stored=" + stored + ", stoneDrops=" + dropped + ", total=" + total + ", expected=128");
        try (LedgerTransaction tx = LedgerTransaction.open()) { record.storage().extract(key, Long.MAX_VALUE, tx); tx.commit(); }
    }

    /**
     * Writes a pending recovery hold into a legacy directory under the world root, then requires
     * the session to report recovery unavailable and BatchTransfers.open to be refused with
     * recovery_required. Afterwards it deletes that directory and requires availability to return.
     */
    private static void runLegacyBatchGateSelfTest(
            MinecraftServer server, ServerPlayer player, ForgeAccessorBlockEntity accessor,
            UUID owner, UUID volume, Path worldRoot) throws IOException {
        Path legacy = worldRoot.resolve("digitalstorage-legacy-batch-gate");
        try {
            // The hold covers one stone for this owner and volume, which is enough to leave a
            // recovery pending.
            new ForgeTransferRecovery(legacy.resolve("forge-transfer/recovery")).hold(
                    owner, volume, ItemKey.of(Items.f_41905_), 1L, "batch gate fixture");
            ForgeTransferSessions.Session session = ForgeTransferSessions.get(server);
            // refreshLegacy makes the session pick up the hold just written before availability is
            // checked.
            session.refreshLegacy();
            expect(!session.recoveryAvailable(), "Live+legacy pending recovery was not fenced");
            boolean rejected = false;
            try {
                BatchTransfers.open(player, accessor);
            } catch (IllegalStateException expected) {
                rejected = "recovery_required".equals(expected.getMessage());
            }
            expect(rejected, "Batch entry did not reject live+legacy pending recovery");
        } finally {
            if (Files.exists(legacy)) {
                try (Stream<Path> paths = Files.walk(legacy)) {
                    // Reverse order visits children before their parents, so every directory is
                    // already empty when it is deleted.
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
                }
            }
            // Refreshing again in finally clears the fence even when a check above threw.
            ForgeTransferSessions.get(server).refreshLegacy();
        }
        expect(ForgeTransferSessions.get(server).recoveryAvailable(),
                "Batch entry stayed fenced after legacy cleanup");
        DigitalStorage.LOGGER.info("Forge live+legacy batch entry self-test passed: pending recovery rejected with recovery_required, cleanup restored availability");
    }

    /**
     * Runs connector.updateServer while the level data is given the current value of
     * world.m_46467_ rounded down to a multiple of 20, then restores the original value. For
     * example, 1234 becomes 1220 during the update, and the messages elsewhere treat this forced
     * update as the periodic Tom rebuild.
     */
    private static void scan(ServerLevel world, InventoryConnectorBlockEntity connector) {
        ServerLevelData data = world.m_7654_().m_129910_().m_5996_();
        long old = world.m_46467_();
        try {
            data.m_6253_(old - Math.floorMod(old, 20));
            connector.updateServer();
        } finally {
            // The original value is restored in finally, so a failing update does not leave the
            // world's value shifted.
            data.m_6253_(old);
        }
    }

    /**
     * Throws an IllegalStateException with the given message, which stops the current scenario and
     * passes through run's finally.
     */
    private static void expect(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
