/*
 * Checks how using an advanced hopper with an item sets, shows and clears its filter, and what
 * breaking the hopper drops. A plain item is copied into the filter and stays in the hand, while a
 * filter item is taken from the hand. Only a filter item ever comes back: by sneaking with an
 * empty hand, by being replaced, or by breaking the block.
 */
package dev.cyvilin.digitalstorage.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tom.storagemod.StorageMod;
import com.tom.storagemod.item.ItemFilterItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.host.ModHost;

class ForgeAdvancedInventoryHopperBlockTest extends HopperWorldTest {
    private static final BlockPos POS = new BlockPos(0, 1, 0);
    /**
     * Prefix of the storage mod's translation keys. The expected messages are keys with their
     * argument in brackets.
     */
    private static final String TOOLTIP = "tooltip." + StorageMod.MOD_ID + ".";

    private static ForgeAdvancedInventoryHopperBlockEntity hopper(BlockPos pos) {
        return place(pos, advanced(Direction.DOWN), ForgeAdvancedInventoryHopperBlockEntity.class);
    }

    private static String lastMessage() {
        var messages = ModHost.get().player().messages();
        // The most recent message sent to the host's player.
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void heldItemBecomesTheFilter() {
        ForgeAdvancedInventoryHopperBlockEntity hopper = hopper(POS);
        // A stack of five sets the filter to stone, and the hand still holds five.
        assertEquals(InteractionResult.SUCCESS, use(POS, new ItemStack(Items.STONE, 5), false));
        assertSame(Items.STONE, hopper.getFilter().m_41720_());
        assertEquals(5, hand().m_41613_(), "a plain item stays in the hand");
        ItemStack dirtFilter = ItemFilterItem.of(StorageMod.FILTER, Items.DIRT);
        use(POS, dirtFilter, false);
        assertTrue(hand().m_41619_(), "a filter item leaves the hand");
        assertEquals(dirtFilter.m_41783_(), hopper.getFilter().m_41783_());
        // Replacing a plain-item filter with a filter item drops nothing into the world.
        assertTrue(level().items().isEmpty(), "the replaced copy of a plain item is not dropped");
        use(POS, ItemFilterItem.of(StorageMod.FILTER, Items.STONE), false);
        // Replacing one filter item with another drops exactly one entity, the old filter.
        assertEquals(1, level().items().size());
        assertEquals(dirtFilter.m_41783_(), level().items().get(0).m_32055_().m_41783_(), "the replaced filter item is dropped");
    }

    @Test
    void sneakingWithAnEmptyHandClearsTheFilter() {
        ForgeAdvancedInventoryHopperBlockEntity hopper = hopper(POS);
        use(POS, new ItemStack(Items.STONE), false);
        // This sneaking use with an empty hand clears the filter.
        use(POS, ItemStack.f_41583_, true);
        assertTrue(hopper.getFilter().m_41619_());
        assertTrue(hand().m_41619_(), "a copied plain item is not handed out");
        ItemStack filter = ItemFilterItem.of(StorageMod.FILTER, Items.DIRT);
        use(POS, filter, false);
        use(POS, ItemStack.f_41583_, true);
        assertTrue(hopper.getFilter().m_41619_());
        assertEquals(filter.m_41783_(), hand().m_41783_(), "the filter item returns to the hand");
    }

    @Test
    void plainUseShowsTheFilterAndKeepsIt() {
        ForgeAdvancedInventoryHopperBlockEntity hopper = hopper(POS);
        // An empty hand without sneaking only reports the filter, showing the empty key when none
        // is set.
        use(POS, ItemStack.f_41583_, false);
        assertEquals(TOOLTIP + "filter_item[" + TOOLTIP + "empty]", lastMessage());
        use(POS, new ItemStack(Items.STONE), false);
        use(POS, ItemStack.f_41583_, false);
        assertEquals(TOOLTIP + "filter_item[item.minecraft.stone]", lastMessage());
        assertSame(Items.STONE, hopper.getFilter().m_41720_());
    }

    @Test
    void breakingDropsOnlyAFilterItem() {
        BlockPos plain = new BlockPos(4, 1, 0);
        hopper(POS);
        hopper(plain);
        use(POS, ItemFilterItem.of(StorageMod.FILTER, Items.DIRT), false);
        use(plain, new ItemStack(Items.STONE), false);
        // The hopper holding a copied plain item drops nothing when it breaks.
        level().m_46961_(plain, true);
        assertTrue(level().items().isEmpty());
        // The filter-item hopper drops one entity, and that entity is the filter item.
        level().m_46961_(POS, true);
        assertEquals(1, level().items().size());
        assertSame(StorageMod.FILTER, level().items().get(0).m_32055_().m_41720_());
    }
}
