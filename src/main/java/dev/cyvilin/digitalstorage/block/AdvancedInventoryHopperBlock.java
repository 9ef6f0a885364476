/*
 * A hopper block whose block entity holds an item filter that players set by using the block.
 * Using it with a held stack stores a copy of that stack as the filter and swaps out any previous
 * filter item. Sneaking with an empty hand takes the filter back, and an empty hand alone just
 * reports the filter. IItemFilter items really move between hand, hopper and world, while any
 * other item only leaves a copy behind, so only IItemFilter filters are dropped when the block is
 * replaced.
 */
package dev.cyvilin.digitalstorage.block;

import com.tom.storagemod.block.BasicInventoryHopperBlock;
import com.tom.storagemod.item.IItemFilter;

import dev.cyvilin.digitalstorage.platform.fabric.hopper.FabricAdvancedInventoryHopperBlockEntity;

import net.minecraft.class_1264;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3965;

public final class AdvancedInventoryHopperBlock extends BasicInventoryHopperBlock {
    /**
     * Supplies the Fabric block entity that carries the filter, and the use and replace logic
     * below acts only when that type is found at the position.
     */
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new FabricAdvancedInventoryHopperBlockEntity(pos, state);
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        if (level.method_8321(pos) instanceof FabricAdvancedInventoryHopperBlockEntity hopper) {
            // Filter changes and messages run only when level.field_9236 is false, but the success
            // result is returned either way, so the interaction counts as handled.
            if (!level.field_9236) {
                class_1799 stack = player.method_5998(hand);
                if (!stack.method_7960()) {
                    class_1799 oldFilter = hopper.getFilter();
                    // A previous IItemFilter came out of a player's hand, so it is dropped at the
                    // hopper rather than lost; a plain item filter is only a copy and is simply
                    // overwritten.
                    if (!oldFilter.method_7960() && oldFilter.method_7909() instanceof IItemFilter) {
                        method_9577(level, pos, oldFilter);
                    }
                    hopper.setFilter(stack.method_7972());
                    // An IItemFilter moves into the hopper and leaves the hand empty, whereas any
                    // other held item stays in hand and the hopper keeps only a copy.
                    if (stack.method_7909() instanceof IItemFilter) player.method_6122(hand, class_1799.field_8037);
                    class_1799 currentFilter = hopper.getFilter();
                    player.method_7353(class_2561.method_43469(
                        "tooltip.toms_storage.filter_item",
                        currentFilter.method_7964()
                    ), true);
                } else if (player.method_5715()) {
                    class_1799 oldFilter = hopper.getFilter();
                    if (!oldFilter.method_7960() && oldFilter.method_7909() instanceof IItemFilter) {
                        player.method_6122(hand, oldFilter);
                    }
                    hopper.setFilter(class_1799.field_8037);
                    player.method_7353(class_2561.method_43469(
                        "tooltip.toms_storage.filter_item",
                        class_2561.method_43471("tooltip.toms_storage.empty")
                    ), true);
                } else {
                    class_1799 currentFilter = hopper.getFilter();
                    player.method_7353(class_2561.method_43469(
                        "tooltip.toms_storage.filter_item",
                        currentFilter.method_7960()
                            ? class_2561.method_43471("tooltip.toms_storage.empty")
                            : currentFilter.method_7964()
                    ), true);
                }
            }
            return class_1269.field_5812;
        }
        return super.method_9534(state, level, pos, player, hand, hit);
    }

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean moved) {
        // The filter is dropped only when the block becomes a different block, not when the same
        // block changes state, and this runs before the super call so the block entity is read
        // first.
        if (!state.method_27852(newState.method_26204())
            && level.method_8321(pos) instanceof FabricAdvancedInventoryHopperBlockEntity hopper) {
            class_1799 filter = hopper.getFilter();
            if (!filter.method_7960() && filter.method_7909() instanceof IItemFilter) {
                class_1264.method_5449(
                    level,
                    pos.method_10263(),
                    pos.method_10264(),
                    pos.method_10260(),
                    filter
                );
            }
        }
        super.method_9536(state, level, pos, newState, moved);
    }
}
