// Stand-in for Minecraft's Player: two hands, sneaking, an open menu and the messages shown to it.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public abstract class Player {
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final Inventory inventory = new Inventory(this);
    private final List<Component> messages = new ArrayList<>();
    private boolean sneaking;
    public AbstractContainerMenu f_36096_;

    public Inventory m_150109_() { return inventory; }
    public ItemStack m_21120_(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.f_41583_); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }
    public boolean m_6144_() { return sneaking; }
    public void m_20260_(boolean sneaking) { this.sneaking = sneaking; }
    /**
     * The action-bar flag is ignored and the message is only recorded; Minecraft shows it in chat
     * or on the action bar.
     */
    public void m_5661_(Component message, boolean actionBar) { messages.add(message); }

    /** What was shown to the player, oldest first. */
    public List<Component> messages() { return messages; }
}
