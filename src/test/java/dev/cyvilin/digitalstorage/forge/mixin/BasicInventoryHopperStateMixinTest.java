/*
 * Checks the state that the storage mod's basic hopper saves with this mod. The id, custody id and
 * transfer compound come back unchanged after a restart. An id that is not a UUID is kept, but it
 * blocks the transfer with a reason starting "uncertain". A hopper loaded with a halted transfer
 * moves nothing while an identical neighbour does.
 */
package dev.cyvilin.digitalstorage.forge.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tom.storagemod.StorageMod;
import com.tom.storagemod.tile.InventoryCableConnectorBlockEntity;

import dev.cyvilin.digitalstorage.forge.ForgeHopperTransfer;
import dev.cyvilin.digitalstorage.forge.HopperWorldTest;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class BasicInventoryHopperStateMixinTest extends HopperWorldTest {
    private static final BlockPos POS = new BlockPos(0, 1, 0);

    /** A basic hopper fed by a network end above, with a chest below. */
    private static ItemStackHandler networkFed(BlockPos pos) {
        // The connector above is the source; its network slot 0 gets 5 stone.
        level().m_46597_(pos.m_121945_(Direction.UP), StorageMod.CONNECTOR.m_49966_());
        ((InventoryCableConnectorBlockEntity) level().m_7702_(pos.m_121945_(Direction.UP))).network().setStackInSlot(0, new ItemStack(Items.STONE, 5));
        level().m_46597_(pos, StorageMod.BASIC_HOPPER.m_49966_());
        return chest(pos.m_121945_(Direction.DOWN));
    }

    @Test
    void idAndTransferSurviveRestart() {
        level().m_46597_(POS, StorageMod.BASIC_HOPPER.m_49966_());
        // One tick first, so the compared tag is what a running hopper writes.
        tick(1);
        CompoundTag before = saved(POS);
        assertTrue(before.m_128403_("DSCHopperId") && before.m_128403_("DSCHopperCustodyId") && before.m_128441_("DSCHopperTransfer"));
        restart();
        assertEquals(before, saved(POS));
    }

    @Test
    void nonUuidIdMarksTheTransferUncertain() {
        level().m_46597_(POS, StorageMod.BASIC_HOPPER.m_49966_());
        CompoundTag loaded = new CompoundTag();
        loaded.m_128405_("DSCHopperId", 7);
        // Loaded straight into the live block entity, with no restart.
        level().m_7702_(POS).m_142466_(loaded);
        CompoundTag saved = saved(POS);
        // The int id is written back as found rather than replaced.
        assertEquals(7, saved.m_128451_("DSCHopperId"));
        assertTrue(saved.m_128469_("DSCHopperTransfer").m_128471_("Blocked"));
        assertTrue(saved.m_128469_("DSCHopperTransfer").m_128461_("Reason").startsWith("uncertain"));
    }

    @Test
    void blockedTransferCancelsUpdate() {
        BlockPos stopped = new BlockPos(4, 1, 0);
        ItemStackHandler running = networkFed(POS);
        ItemStackHandler held = networkFed(stopped);
        ForgeHopperTransfer halted = new ForgeHopperTransfer();
        halted.halt("test");
        CompoundTag loaded = new CompoundTag();
        // A proper UUID, so only the halted transfer can stop this hopper and not the uncertain-id
        // path.
        loaded.m_128362_("DSCHopperId", UUID.randomUUID());
        loaded.m_128365_("DSCHopperTransfer", halted.saveState());
        level().m_7702_(stopped).m_142466_(loaded);
        tick(11);
        // After 11 ticks the running hopper has moved 1 of its 5 stone and the stopped one none.
        assertEquals(1, count(running, Items.STONE));
        assertEquals(0, count(held, Items.STONE));
    }
}
