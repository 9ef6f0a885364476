/*
 * Exercises ForgeHopperTransfer alone, on one-slot ItemStackHandlers with no world around it. Each
 * test rebuilds an engine with restore from a state that carries held items and calls move with a
 * source handler and slot, a destination and a limit of 64. It then checks the returned Result,
 * the slot counts, the exported and blocked flags, and what saveState writes back.
 */
package dev.cyvilin.digitalstorage.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class ForgeHopperTransferTest {
    /**
     * Builds the saved shape these tests pass to restore: a compound with the given entries, in
     * order, under a Held list, which HopperWorldTest.held also totals.
     */
    private static CompoundTag heldState(CompoundTag... entries) {
        ListTag held = new ListTag();
        for (CompoundTag entry : entries) held.add(entry);
        CompoundTag state = new CompoundTag();
        state.m_128365_("Held", held);
        return state;
    }

    private static ItemStackHandler handler(ItemStack stack) {
        ItemStackHandler handler = new ItemStackHandler(1);
        handler.setStackInSlot(0, stack);
        return handler;
    }

    @Test
    void heldItemsGoToTheDestinationFirstThenBackToTheSource() {
        ForgeHopperTransfer engine = ForgeHopperTransfer.restore(heldState(new ItemStack(Items.STONE, 10).m_41739_(new CompoundTag())));
        assertTrue(engine.exported());
        ItemStackHandler src = handler(ItemStack.f_41583_), dst = handler(new ItemStack(Items.STONE, 60));
        ForgeHopperTransfer.Result result = engine.move(src, 0, dst, 64);
        // Worked numbers: 10 stone are held and the destination has 60, so 4 fill it to 64 and the
        // other 6 land in the empty source slot; the Result's first field is those 4.
        assertEquals(new ForgeHopperTransfer.Result(4, true), result);
        assertEquals(64, dst.getStackInSlot(0).m_41613_());
        assertEquals(6, src.getStackInSlot(0).m_41613_());
        assertFalse(engine.exported());
        assertFalse(engine.blocked());
    }

    @Test
    void heldItemsThatFitNeitherEndHaltTheEngine() {
        ForgeHopperTransfer engine = ForgeHopperTransfer.restore(heldState(new ItemStack(Items.STONE, 10).m_41739_(new CompoundTag())));
        ItemStackHandler full = handler(new ItemStack(Items.DIRT, 64));
        // One full dirt handler serves as both ends, so the 10 held stone fit nowhere and all 10
        // stay in the saved state.
        engine.move(full, 0, full, 64);
        assertTrue(engine.blocked());
        assertEquals(10, HopperWorldTest.held(engine.saveState()));
    }

    @Test
    void unreadableHeldItemsAreKeptAsFoundAndStopTheEngine() {
        CompoundTag unknown = new CompoundTag();
        // An id that no registered item uses, placed next to a readable stone entry.
        unknown.m_128359_("id", "gone:item");
        unknown.m_128344_("Count", (byte) 3);
        CompoundTag state = heldState(new ItemStack(Items.STONE, 5).m_41739_(new CompoundTag()), unknown);
        ForgeHopperTransfer engine = ForgeHopperTransfer.restore(state);
        assertTrue(engine.blocked());
        assertTrue(engine.exported());
        ItemStackHandler dst = handler(ItemStack.f_41583_);
        // The destination is empty and the source holds stone, yet nothing moves, and the saved
        // Held list equals the input, so even the readable entry is not split off.
        assertEquals(new ForgeHopperTransfer.Result(0, true), engine.move(handler(new ItemStack(Items.STONE, 64)), 0, dst, 64));
        assertTrue(dst.getStackInSlot(0).m_41619_());
        assertEquals(state.m_128423_("Held"), engine.saveState().m_128423_("Held"));
    }
}
