/*
 * Moves items from one handler slot to a destination while keeping every taken stack in its own
 * held list until it lands, and saves that list together with a halt flag and reason. move first
 * settles anything still held, to the destination or else back to the source, and only then takes
 * new items, sized by a simulated fit. Whenever items stay held with nowhere to go the engine
 * halts, and a halted engine refuses every further move. saveState and restore carry the held
 * items, flag and reason through NBT, keeping an unreadable list exactly as found and halting.
 */
package dev.cyvilin.digitalstorage.forge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * Moves items between two handlers through a custody of its own. What was taken from the source
 * and is not yet in the destination is held here and saved with the hopper, so a handler that
 * breaks its promise leaves the items with the engine instead of losing them.
 */
public final class ForgeHopperTransfer {
    /**
     * stopped ends the caller's pass early: after a halt, or once the destination has refused
     * items, trying again in the same pass could only repeat the refusal.
     */
    public record Result(int moved, boolean stopped) {}

    /**
     * Stacks taken from a source and not yet accepted anywhere; empty after a pass in which
     * everything landed.
     */
    private final List<ItemStack> held = new ArrayList<>();
    /**
     * Held items that could not be read back are written out again as they were found, since
     * dropping them would lose items and guessing them could duplicate some.
     */
    private Tag unreadableHeld;
    /**
     * Once set, nothing in this class clears it; only a new engine runs again.
     */
    private boolean blocked;
    /**
     * Empty until the first halt records why.
     */
    private String reason = "";

    /**
     * True while anything is in custody, readable or not.
     */
    public boolean exported() { return !held.isEmpty() || unreadableHeld != null; }

    public boolean blocked() { return blocked; }

    /** The first reason is kept, because later halts usually follow from it. */
    public void halt(String reason) {
        if (!blocked) this.reason = reason;
        blocked = true;
    }

    /**
     * An engine that cannot trust its own record could move items a second time, so it stops like
     * a halted one.
     */
    public void markUncertain(String reason) { halt("uncertain: " + reason); }

    public Result move(IItemHandler src, int slot, IItemHandler dst, int max) {
        // A halted engine reports a stopped pass without touching either handler.
        if (blocked) return new Result(0, true);
        // Items still held from before a load are settled first, so custody never grows from one
        // pass to the next.
        if (exported()) {
            int settled = deliver(dst, 0);
            // Only what the destination left is offered back to the source, starting at the source
            // slot.
            if (exported()) deliver(src, slot);
            if (exported()) halt("held items fit neither end");
            // Reports stopped even when everything was settled, so the caller ends the pass before
            // new items are taken.
            return new Result(settled, true);
        }
        // Simulates first, so nothing leaves the source unless the destination reports room for
        // it.
        ItemStack offered = src.extractItem(slot, max, true);
        if (offered.m_41619_()) return new Result(0, false);
        int room = room(dst, offered);
        // Example: the source offers 64 and the destination reports room for 40, so only 40 are
        // really extracted.
        if (room == 0) return new Result(0, false);
        ItemStack taken = src.extractItem(slot, room, false);
        if (taken.m_41619_()) return new Result(0, false);
        // Put in custody before the insert, so an exception during delivery leaves the taken items
        // held and saved.
        held.add(taken);
        int moved = deliver(dst, 0);
        // Everything landed, so the caller's pass may go on.
        if (!exported()) return new Result(moved, false);
        // The destination refused what its simulation accepted. What the source takes back was
        // never moved, and only what fits nowhere stays held and stops the engine.
        deliver(src, slot);
        if (exported()) halt("destination refused items it had accepted in simulation");
        return new Result(moved, true);
    }

    /** How much of the stack the destination says it would take, slot by slot. */
    private static int room(IItemHandler dst, ItemStack stack) {
        int room = 0;
        // Stops once the whole stack fits. Example: for a 10-item stack where slot 0 would return
        // 4, room becomes 6 and slot 1 is probed with the remaining 4.
        for (int i = 0; i < dst.getSlots() && room < stack.m_41613_(); i++) {
            ItemStack probe = stack.m_255036_(stack.m_41613_() - room);
            room += probe.m_41613_() - dst.insertItem(i, probe, true).m_41613_();
        }
        return room;
    }

    /**
     * Each held stack is replaced by its remainder after every insert, so a handler that throws
     * midway leaves the custody matching what it had not yet taken.
     */
    private int deliver(IItemHandler target, int firstSlot) {
        int delivered = 0;
        int slots = target.getSlots();
        // h advances only past a stack that kept a remainder; removing a delivered stack shifts
        // the next one into index h.
        for (int h = 0; h < held.size(); ) {
            ItemStack stack = held.get(h);
            for (int n = 0; n < slots && !stack.m_41619_(); n++) {
                // Slots are tried from firstSlot onward, wrapping round: with 5 slots and
                // firstSlot 3 the order is 3, 4, 0, 1, 2. With no slots the loop never runs, so
                // the modulo never divides by zero.
                ItemStack rest = target.insertItem((firstSlot + n) % slots, stack, false);
                delivered += stack.m_41613_() - rest.m_41613_();
                stack = rest;
                held.set(h, stack);
            }
            if (stack.m_41619_()) held.remove(h); else h++;
        }
        return delivered;
    }

    public CompoundTag saveState() {
        CompoundTag tag = new CompoundTag();
        if (unreadableHeld != null) {
            // Kept unreadable data is written back exactly as it was read.
            tag.m_128365_("Held", unreadableHeld.m_6426_());
        } else {
            ListTag items = new ListTag();
            // A saved stack stores its count in a byte, so large held stacks are split.
            for (ItemStack stack : held) {
                // Example: a held stack of 150 is saved as 64, 64 and 22.
                for (int left = stack.m_41613_(); left > 0; left -= 64) {
                    items.add(stack.m_255036_(Math.min(64, left)).m_41739_(new CompoundTag()));
                }
            }
            tag.m_128365_("Held", items);
        }
        tag.m_128379_("Blocked", blocked);
        tag.m_128359_("Reason", reason);
        return tag;
    }

    public static ForgeHopperTransfer restore(CompoundTag tag) {
        ForgeHopperTransfer engine = new ForgeHopperTransfer();
        engine.blocked = tag.m_128471_("Blocked");
        engine.reason = tag.m_128461_("Reason");
        Tag saved = tag.m_128423_("Held");
        // No Held tag means nothing was in custody; the flag and reason are still restored.
        if (saved == null) return engine;
        List<ItemStack> read = new ArrayList<>();
        boolean readable = saved instanceof ListTag;
        if (readable) {
            for (Tag entry : (ListTag) saved) {
                // An entry that is not a compound, or whose read stack passes m_41619_, marks the
                // whole list unreadable.
                ItemStack stack = entry instanceof CompoundTag item ? ItemStack.m_41712_(item) : ItemStack.f_41583_;
                if (stack.m_41619_()) { readable = false; break; }
                read.add(stack);
            }
        }
        // One unreadable entry keeps the whole list as found, so no readable part is held twice.
        if (readable) engine.held.addAll(read);
        else {
            engine.unreadableHeld = saved.m_6426_();
            // Halting here keeps an engine whose custody is unknown from ever moving items.
            engine.markUncertain("held items could not be read");
        }
        return engine;
    }
}
