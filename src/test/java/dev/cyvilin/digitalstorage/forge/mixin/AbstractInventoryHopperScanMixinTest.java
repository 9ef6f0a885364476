/*
 * Drives advanced hoppers in a live world to check when they pick up new ends. Turning a hopper
 * changes where its next batch goes at once. The tick on which a new end is first used follows
 * HopperPolicy.staggeredScanTime only when staggerConnectorScans and optimizeTomsHopper are both
 * on, and plain game time otherwise. A basic hopper entity placed in the advanced block still
 * moves items between plain chests.
 */
package dev.cyvilin.digitalstorage.forge.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.tom.storagemod.StorageMod;
import com.tom.storagemod.tile.BasicInventoryHopperBlockEntity;

import dev.cyvilin.digitalstorage.config.DigitalStorageConfig;
import dev.cyvilin.digitalstorage.forge.HopperWorldTest;
import dev.cyvilin.digitalstorage.hopper.HopperPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class AbstractInventoryHopperScanMixinTest extends HopperWorldTest {
    private static final BlockPos POS = new BlockPos(0, 1, 0);

    @Test
    void turningAHopperTakesItsNewEndsAtOnce() {
        // Unstaggered, so scan ticks follow plain game time.
        DigitalStorageConfig.get().staggerConnectorScans = false;
        ItemStackHandler up = chest(POS.m_121945_(Direction.UP), new ItemStack(Items.STONE, 64), new ItemStack(Items.STONE, 64));
        ItemStackHandler down = chest(POS.m_121945_(Direction.DOWN));
        chest(POS.m_121945_(Direction.WEST), new ItemStack(Items.DIRT, 64));
        ItemStackHandler east = chest(POS.m_121945_(Direction.EAST));
        level().m_46597_(POS, advanced(Direction.DOWN));
        tick(1);
        // Facing east, the last assertions show the hopper now takes the dirt from the west chest,
        // while the 64 stone left above show that only the first tick's batch went down.
        level().m_46597_(POS, advanced(Direction.EAST));
        // The next batch, after the 8-tick cooldown, goes east although the rescan is not due
        // before tick 20.
        tick(9);
        assertEquals(10, time());
        assertEquals(64, count(east, Items.DIRT));
        assertEquals(64, count(down, Items.STONE));
        assertEquals(64, count(up, Items.STONE));
    }

    /**
     * The bottom end appears after the first scan, so items arrive on the next rescan tick. That
     * they arrive on exactly that tick also shows that the missing end cost no failure cooldown.
     */
    private static void assertArrivesOnNextScan(BlockPos pos, boolean staggered) {
        chest(pos.m_121945_(Direction.UP), new ItemStack(Items.STONE, 64));
        level().m_46597_(pos, advanced(Direction.DOWN));
        tick(1);
        ItemStackHandler bottom = chest(pos.m_121945_(Direction.DOWN));
        // Starts from the tick after now and steps until the scan clock is a multiple of
        // SCAN_INTERVAL. For example, at time 1 with the first such tick at 20, it ticks 18 times
        // to reach 19, checks that the chest is still empty, then ticks once more.
        long scan = time() + 1;
        while ((staggered ? HopperPolicy.staggeredScanTime(scan, pos.hashCode()) : scan) % HopperPolicy.SCAN_INTERVAL != 0) scan++;
        tick((int) (scan - time() - 1));
        assertEquals(0, count(bottom, Items.STONE), "before tick " + scan);
        tick(1);
        assertNotEquals(0, count(bottom, Items.STONE), "on tick " + scan);
    }

    @Test
    void scanClockIsStaggeredOnlyWithBothFlags() {
        DigitalStorageConfig config = DigitalStorageConfig.get();
        // The first call uses the default config unchanged and expects staggering. Each call uses
        // its own position four blocks apart, so earlier hoppers and chests share no ends.
        assertArrivesOnNextScan(POS, true);
        config.staggerConnectorScans = false;
        assertArrivesOnNextScan(new BlockPos(4, 1, 0), false);
        config.staggerConnectorScans = true;
        config.optimizeTomsHopper = false;
        assertArrivesOnNextScan(new BlockPos(8, 1, 0), false);
    }

    @Test
    void basicEntityInTheAdvancedBlockRunsBetweenDirectChests() {
        BlockPos basic = new BlockPos(4, 1, 0);
        chest(POS.m_121945_(Direction.UP), new ItemStack(Items.STONE, 64));
        ItemStackHandler below = chest(POS.m_121945_(Direction.DOWN));
        chest(basic.m_121945_(Direction.UP), new ItemStack(Items.STONE, 64));
        ItemStackHandler basicBelow = chest(basic.m_121945_(Direction.DOWN));
        level().m_46597_(POS, advanced(Direction.DOWN));
        // Swaps in the storage mod's basic block entity while the block state stays the advanced
        // hopper.
        level().m_151523_(new BasicInventoryHopperBlockEntity(POS, level().m_8055_(POS)));
        level().m_46597_(basic, StorageMod.BASIC_HOPPER.m_49966_());
        // After 11 ticks one stone is below and one more tick brings two, while the storage mod's
        // own basic hopper at the other position moves nothing.
        tick(11);
        assertEquals(1, count(below, Items.STONE));
        assertEquals(0, count(basicBelow, Items.STONE), "the storage mod's own hopper leaves direct chests alone");
        tick(1);
        assertEquals(2, count(below, Items.STONE));
    }
}
