// Stand-in for Forge's ItemStackHandler: an item handler over an array of stacks.
package net.minecraftforge.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandler {
    protected ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        java.util.Arrays.fill(stacks, ItemStack.f_41583_);
    }

    @Override public int getSlots() { return stacks.length; }
    @Override public ItemStack getStackInSlot(int slot) { return stacks[slot]; }
    @Override public int getSlotLimit(int slot) { return 64; }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
        ItemStack existing = stacks[slot];
        if (!existing.m_41619_() && !ItemStack.m_150942_(existing, stack)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_()) - existing.m_41613_();
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.m_41613_());
        if (!simulate) {
            if (existing.m_41619_()) stacks[slot] = stack.m_255036_(moved);
            else existing.m_41769_(moved);
            onContentsChanged(slot);
        }
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks[slot];
        if (amount <= 0 || existing.m_41619_()) return ItemStack.f_41583_;
        // Forge also caps the amount taken at the stack's maximum size, while this stub caps it
        // only at what the slot holds.
        int taken = Math.min(amount, existing.m_41613_());
        if (!simulate) {
            stacks[slot] = taken == existing.m_41613_() ? ItemStack.f_41583_ : existing.m_255036_(existing.m_41613_() - taken);
            onContentsChanged(slot);
        }
        return existing.m_255036_(taken);
    }

    protected void onContentsChanged(int slot) {}

    public CompoundTag serializeNBT() {
        ListTag items = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot].m_41619_()) continue;
            CompoundTag item = stacks[slot].m_41739_(new CompoundTag());
            item.m_128405_("Slot", slot);
            items.add(item);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", items);
        tag.m_128405_("Size", stacks.length);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        ListTag items = tag.m_128437_("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            int slot = item.m_128451_("Slot");
            // The Size entry is ignored here, and slots missing from the list keep their old
            // stacks, unlike Forge, which resizes to Size (emptying every slot) and then calls
            // onLoad.
            if (slot >= 0 && slot < stacks.length) stacks[slot] = ItemStack.m_41712_(item);
        }
    }
}
