/*
 * Fixture that exercises BlockStorageGuard and the advanced hopper against a live server world,
 * throwing IllegalStateException at the first failed expectation. Above the world's method_43126()
 * position it places a composter and drives HopperTransferOptimizer.moveFiltered into it. It does
 * so both directly and through a MergedStorage, with batch sizes 1 and 64, checking rollback,
 * commit, replacement and stale-target cases. It then uses a guarded composter as a source, and
 * finally ticks a real FabricAdvancedInventoryHopperBlockEntity. Each finally block resets the
 * blocks it placed to field_10124.
 */
package dev.cyvilin.digitalstorage.platform.fabric.hopper;

import com.tom.storagemod.block.BasicInventoryHopperBlock;
import com.tom.storagemod.block.InventoryCableConnectorBlock;
import com.tom.storagemod.util.MergedStorage;

import dev.cyvilin.digitalstorage.DigitalStorageMod;

import net.fabricmc.fabric.api.transfer.v1.item.InventoryStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3962;
import net.minecraft.class_5268;

public final class BlockStorageGuardSelfTest {
    private BlockStorageGuardSelfTest() {
    }

    public static void run(class_3218 world) {
        class_2338 pos = world.method_43126().method_10086(30);
        world.method_8500(pos);
        // The fixture refuses an occupied position so that it never overwrites a block it did not
        // place.
        if (!world.method_8320(pos).method_26215()) {
            throw new IllegalStateException("Guard fixture location is occupied");
        }
        try {
            // Four rounds: each combination of direct or MergedStorage target with batch 1 or 64;
            // every round places a fresh composter and a new 8-item inventory, and clears the
            // block again at the end.
            for (boolean network : new boolean[]{false, true}) {
                for (int batch : new int[]{1, 64}) {
                    world.method_8501(pos, class_2246.field_17563.method_9564());
                    Storage<ItemVariant> raw = ItemStorage.SIDED.find(world, pos, class_2350.field_11036);
                    if (raw == null) throw new IllegalStateException("Missing composter storage");
                    // blockEntity is passed as null so wrap really guards the storage instead of
                    // returning it unchanged.
                    Storage<ItemVariant> guarded = BlockStorageGuard.wrap(world, pos, null, raw);
                    Storage<ItemVariant> target = guarded;
                    if (network) {
                        var merged = new MergedStorage();
                        merged.add(guarded);
                        target = merged;
                    }
                    class_1277 inventory = new class_1277(new class_1799(class_1802.field_8317, 8));
                    Storage<ItemVariant> source = InventoryStorage.of(inventory, null);

                    // This transaction closes without commit, so the following check expects all 8
                    // items back and the composter property still at 0.
                    try (Transaction tx = Transaction.openOuter()) {
                        expect(HopperTransferOptimizer.moveFiltered(source, target, variant -> true, batch, tx) == 1L, "valid composter insert");
                    }
                    expect(inventory.method_5438(0).method_7947() == 8 && world.method_8320(pos).method_11654(class_3962.field_17565) == 0, "rollback conservation");

                    try (Transaction tx = Transaction.openOuter()) {
                        expect(HopperTransferOptimizer.moveFiltered(source, target, variant -> variant.isOf(class_1802.field_8317), batch, tx) == 1L, "filtered insert");
                        tx.commit();
                    }
                    // After the commit, exactly one item has left the inventory, leaving 7, and
                    // the composter property reads 1.
                    expect(inventory.method_5438(0).method_7947() == 7 && world.method_8320(pos).method_11654(class_3962.field_17565) == 1, "committed conservation");

                    // valid() compares only the block type, which matches again after the
                    // composter is placed back. This case therefore passes only if the
                    // intermediate switch to field_10124 already invalidated the guard, and that
                    // invalidation is permanent.
                    world.method_8501(pos, class_2246.field_10124.method_9564());
                    world.method_8501(pos, class_2246.field_17563.method_9564());
                    try (Transaction tx = Transaction.openOuter()) {
                        expect(HopperTransferOptimizer.moveFiltered(source, target, variant -> true, batch, tx) == 0L,
                                "same-block replacement invalidates old storage");
                    }
                    // A fresh lookup yields a different delegate and the old guard is invalid, so
                    // wrap builds a new guard here.
                    Storage<ItemVariant> replacementStorage = BlockStorageGuard.wrap(world, pos, null,
                            ItemStorage.SIDED.find(world, pos, class_2350.field_11036));
                    try (Transaction tx = Transaction.openOuter()) {
                        // Inside one committed transaction, a rejecting filter moves nothing and
                        // an accepting one moves one item, so 6 remain.
                        expect(HopperTransferOptimizer.moveFiltered(source, replacementStorage, variant -> false, batch, tx) == 0L, "filter rejection");
                        expect(HopperTransferOptimizer.moveFiltered(source, replacementStorage, variant -> true, batch, tx) == 1L,
                                "replacement composter accepts items");
                        tx.commit();
                    }
                    expect(inventory.method_5438(0).method_7947() == 6, "replacement conservation");

                    // The old target must stay dead whatever block follows, including a composter
                    // again: 40 repeated attempts in an uncommitted transaction all move 0 and the
                    // count stays at 6.
                    for (class_2248 replacement : new class_2248[]{class_2246.field_10124, class_2246.field_10034, class_2246.field_17563}) {
                        world.method_8501(pos, replacement.method_9564());
                        try (Transaction tx = Transaction.openOuter()) {
                            for (int tick = 0; tick < 40; tick++) {
                                expect(HopperTransferOptimizer.moveFiltered(source, target, variant -> true, batch, tx) == 0L,
                                        "stale target rejected");
                            }
                        }
                        expect(inventory.method_5438(0).method_7947() == 6, "stale transfer conservation");
                    }
                    world.method_8501(pos, class_2246.field_10124.method_9564());
                }
            }

            // The composter is placed with field_17565 at 8 and is read from side field_11033, so
            // it acts as a source, as the expected single extracted item shows.
            world.method_8501(pos, class_2246.field_17563.method_9564().method_11657(class_3962.field_17565, 8));
            Storage<ItemVariant> source = BlockStorageGuard.wrap(world, pos, null,
                    ItemStorage.SIDED.find(world, pos, class_2350.field_11033));
            class_1277 output = new class_1277(2);
            Storage<ItemVariant> destination = InventoryStorage.of(output, null);
            try (Transaction tx = Transaction.openOuter()) {
                expect(HopperTransferOptimizer.moveFiltered(source, destination, variant -> true, 1L, tx) == 1L, "composter source");
                tx.commit();
            }
            // Once the block is cleared, the guarded source must yield nothing even with batch 64
            // over 40 attempts, so output keeps its single item.
            world.method_8501(pos, class_2246.field_10124.method_9564());
            for (int tick = 0; tick < 40; tick++) {
                try (Transaction tx = Transaction.openOuter()) {
                    expect(HopperTransferOptimizer.moveFiltered(source, destination, variant -> true, 64L, tx) == 0L,
                            "stale source view");
                }
            }
            expect(output.method_5438(0).method_7947() == 1, "source conservation");
            testAdvancedHopper(world, pos.method_10089(4));
            System.out.println("DSC block storage guard fixture passed");
        } finally {
            world.method_8501(pos, class_2246.field_10124.method_9564());
        }
    }

    /**
     * Builds a source inventory block, an enabled hopper facing field_11033 and a composter
     * destination around hopperPos. It then calls updateServer directly 40 times, expecting some
     * of the 8 items to move. After the composter is removed, it expects 40 more calls to move
     * nothing.
     */
    private static void testAdvancedHopper(class_3218 world, class_2338 hopperPos) {
        class_2338 sourcePos = hopperPos.method_10084();
        class_2338 destinationPos = hopperPos.method_10074();
        if (!world.method_8320(hopperPos).method_26215() || !world.method_8320(sourcePos).method_26215() || !world.method_8320(destinationPos).method_26215()) {
            throw new IllegalStateException("Hopper fixture location is occupied");
        }

        class_5268 data = world.method_8503().method_27728().method_27859();
        // The world's stored time is moved forward on each call and restored in finally, so the
        // test leaves the clock as it found it.
        long originalTime = data.method_188();
        try {
            world.method_8501(sourcePos, class_2246.field_10034.method_9564());
            world.method_8501(destinationPos, class_2246.field_17563.method_9564());
            world.method_8501(hopperPos, DigitalStorageMod.ADVANCED_INVENTORY_HOPPER.method_9564()
                    .method_11657(InventoryCableConnectorBlock.FACING, class_2350.field_11033)
                    .method_11657(BasicInventoryHopperBlock.ENABLED, true));
            class_1263 chest = (class_1263) world.method_8321(sourcePos);
            chest.method_5447(0, new class_1799(class_1802.field_8317, 8));
            FabricAdvancedInventoryHopperBlockEntity hopper = (FabricAdvancedInventoryHopperBlockEntity) world.method_8321(hopperPos);

            for (int tick = 0; tick < 40; tick++) {
                // Each updateServer call sees a new time value; 40 calls allow the hopper's
                // per-call cooldown to elapse between transfer attempts.
                data.method_29034(originalTime + tick);
                hopper.updateServer();
            }
            expect(chest.method_5438(0).method_7947() < 8, "advanced hopper acquired composter and transferred");
            int remaining = chest.method_5438(0).method_7947();

            world.method_8501(destinationPos, class_2246.field_10124.method_9564());
            for (int tick = 40; tick < 80; tick++) {
                data.method_29034(originalTime + tick);
                hopper.updateServer();
            }
            // The hopper still holds the old destination storage, so an unchanged count shows that
            // ticking against a destroyed target moves nothing.
            expect(chest.method_5438(0).method_7947() == remaining, "advanced hopper ticks after destruction");
        } finally {
            data.method_29034(originalTime);
            world.method_8501(hopperPos, class_2246.field_10124.method_9564());
            world.method_8501(sourcePos, class_2246.field_10124.method_9564());
            world.method_8501(destinationPos, class_2246.field_10124.method_9564());
        }
    }

    /**
     * Every message is prefixed so a failure is clearly attributed to this fixture; the throw
     * aborts the rest of the run while the finally blocks still clean up.
     */
    private static void expect(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("Block storage guard: " + message);
    }
}
