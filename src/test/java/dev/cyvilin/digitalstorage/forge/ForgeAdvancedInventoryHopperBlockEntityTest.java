/*
 * Drives an advanced inventory hopper in a test world, tick by tick, and checks what reaches the
 * chests placed around it. It covers filtered batches along the hopper's facing, the cooldowns
 * after a success or a failure, the unoptimized path, a broken end, the enabled state and a
 * network source. Each test places chests through the inherited helpers, sets the hopper's block
 * state at POS, and counts items after a set number of ticks.
 */
package dev.cyvilin.digitalstorage.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tom.storagemod.StorageMod;
import com.tom.storagemod.block.BasicInventoryHopperBlock;
import com.tom.storagemod.item.ItemFilterItem;
import com.tom.storagemod.tile.InventoryCableConnectorBlockEntity;

import dev.cyvilin.digitalstorage.config.DigitalStorageConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class ForgeAdvancedInventoryHopperBlockEntityTest extends HopperWorldTest {
    private static final BlockPos POS = new BlockPos(0, 1, 0);

    @Test
    void movesFilteredItemsAlongItsFacingABatchPerPass() {
        // Facing east, items come from the west and go east; the chests above and below are not ends.
        ItemStackHandler west = chest(POS.m_121945_(Direction.WEST), new ItemStack(Items.STONE, 64),
                new ItemStack(Items.DIRT, 64), new ItemStack(Items.DIRT, 64));
        ItemStackHandler east = chest(POS.m_121945_(Direction.EAST));
        ItemStackHandler above = chest(POS.m_121945_(Direction.UP), new ItemStack(Items.DIRT, 64));
        ItemStackHandler below = chest(POS.m_121945_(Direction.DOWN));
        level().m_46597_(POS, advanced(Direction.EAST));
        use(POS, ItemFilterItem.of(StorageMod.FILTER, Items.DIRT), false);
        // The first pass takes one whole stack of the filtered dirt and leaves the stone.
        tick(1);
        assertEquals(64, count(east, Items.DIRT));
        assertEquals(0, count(east, Items.STONE));
        // The success cooldown holds the next batch back for 8 ticks.
        tick(8);
        assertEquals(64, count(east, Items.DIRT));
        tick(1);
        assertEquals(128, count(east, Items.DIRT));
        // Stone is outside the filter and the chest above is not an end, so both keep their items
        // and the chest below gets none.
        assertEquals(64, count(west, Items.STONE));
        assertEquals(64, count(above, Items.DIRT));
        assertEquals(0, count(below, Items.DIRT));
    }

    @Test
    void unoptimizedMovesOneItemEveryTenTicks() {
        DigitalStorageConfig.get().optimizeTomsHopper = false;
        chest(POS.m_121945_(Direction.UP), new ItemStack(Items.STONE, 64));
        ItemStackHandler bottom = chest(POS.m_121945_(Direction.DOWN));
        level().m_46597_(POS, advanced(Direction.DOWN));
        // With the option off, eleven ticks move a single stone and the twelfth moves one more,
        // instead of whole stacks.
        tick(11);
        assertEquals(1, count(bottom, Items.STONE));
        tick(1);
        assertEquals(2, count(bottom, Items.STONE));
    }

    @Test
    void failedPassesBackOff() {
        ItemStackHandler top = chest(POS.m_121945_(Direction.UP));
        ItemStackHandler bottom = chest(POS.m_121945_(Direction.DOWN));
        level().m_46597_(POS, advanced(Direction.DOWN));
        // This pass finds the top chest empty and fails, which starts the back-off.
        tick(1);
        top.setStackInSlot(0, new ItemStack(Items.STONE, 64));
        // The first failure waits hopperFailureCooldown (10) ticks.
        tick(10);
        assertEquals(0, count(bottom, Items.STONE));
        tick(1);
        // Stone added after the failed pass still waits out the ten ticks; the whole stack arrives
        // on the twelfth tick.
        assertEquals(64, count(bottom, Items.STONE));
    }

    @Test
    void brokenBottomChestStopsTheHopperAtOnce() {
        // Unstaggered, the ends are next scanned at game time 20.
        DigitalStorageConfig.get().staggerConnectorScans = false;
        ItemStackHandler top = chest(POS.m_121945_(Direction.UP), new ItemStack(Items.STONE, 64),
                new ItemStack(Items.STONE, 64), new ItemStack(Items.STONE, 64));
        ItemStackHandler bottom = chest(POS.m_121945_(Direction.DOWN));
        level().m_46597_(POS, advanced(Direction.DOWN));
        tick(1);
        // One of the three stacks has moved: 192 minus 64.
        assertEquals(128, count(top, Items.STONE));
        level().m_46961_(POS.m_121945_(Direction.DOWN), false);
        // The next batch is due after the success cooldown, before the next end scan.
        tick(20);
        assertEquals(128, count(top, Items.STONE));
        // The broken chest's handler still counts the first stack. The sum shows that no item was
        // lost or copied when the next batch found no end.
        assertEquals(192, count(top, Items.STONE) + count(bottom, Items.STONE));
    }

    @Test
    void switchedOffHopperMovesNothingUntilEnabled() {
        ItemStackHandler top = chest(POS.m_121945_(Direction.UP), new ItemStack(Items.STONE, 64));
        ItemStackHandler bottom = chest(POS.m_121945_(Direction.DOWN));
        level().m_46597_(POS, advanced(Direction.DOWN).m_61124_(BasicInventoryHopperBlock.ENABLED, false));
        // Thirty ticks with ENABLED false move nothing.
        tick(30);
        assertEquals(64, count(top, Items.STONE));
        level().m_46597_(POS, advanced(Direction.DOWN));
        // Setting the plain state again lets the very next tick move the stack.
        tick(1);
        assertEquals(64, count(bottom, Items.STONE));
    }

    @Test
    void networkSourceIsNotDrainedWithoutAFilter() {
        level().m_46597_(POS.m_121945_(Direction.UP), StorageMod.CONNECTOR.m_49966_());
        ItemStackHandler network = ((InventoryCableConnectorBlockEntity) level().m_7702_(POS.m_121945_(Direction.UP))).network();
        network.setStackInSlot(0, new ItemStack(Items.STONE, 64));
        ItemStackHandler bottom = chest(POS.m_121945_(Direction.DOWN));
        level().m_46597_(POS, advanced(Direction.DOWN));
        // Without a filter, thirty ticks take nothing out of the connector's network.
        tick(30);
        assertEquals(0, count(bottom, Items.STONE));
        // With a filter the storage mod's own network pass drives the hopper.
        use(POS, new ItemStack(Items.STONE), false);
        tick(1);
        assertEquals(64, count(bottom, Items.STONE));
    }
}
