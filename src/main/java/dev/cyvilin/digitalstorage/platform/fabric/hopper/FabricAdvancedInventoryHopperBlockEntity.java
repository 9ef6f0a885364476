/*
 * Server-side inventory hopper that, after the inherited update, moves items from its top storage
 * to its bottom storage when both are set and neither topNet nor bottomNet is set. Each attempt
 * runs in one outer transaction that is committed only if something moved. It uses plain
 * StorageUtil.move or HopperTransferOptimizer depending on config, then sets a cooldown from the
 * outcome and the run of failures. The filter stack is saved under "Filter", and its predicate is
 * rebuilt lazily.
 */
package dev.cyvilin.digitalstorage.platform.fabric.hopper;

import com.tom.storagemod.block.BasicInventoryHopperBlock;
import com.tom.storagemod.block.InventoryCableConnectorBlock;
import com.tom.storagemod.item.IItemFilter;
import com.tom.storagemod.tile.AbstractInventoryHopperBlockEntity;
import com.tom.storagemod.util.BlockFace;
import com.tom.storagemod.util.ItemPredicate;

import dev.cyvilin.digitalstorage.DigitalStorageMod;
import dev.cyvilin.digitalstorage.config.DigitalStorageConfig;
import dev.cyvilin.digitalstorage.platform.fabric.tom.TomScannerTelemetry;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;

public final class FabricAdvancedInventoryHopperBlockEntity extends AbstractInventoryHopperBlockEntity {

    /**
     * An empty stack means no filter; filterPredicate is null either then or until it is rebuilt
     * from a non-empty filter.
     */
    private class_1799 filter = class_1799.field_8037;
    private ItemPredicate filterPredicate;
    /**
     * cooldown counts update() calls still to skip; failures counts consecutive attempts that
     * moved nothing.
     */
    private int cooldown;
    private int failures;

    public FabricAdvancedInventoryHopperBlockEntity(class_2338 pos, class_2680 state) {
        super(DigitalStorageMod.ADVANCED_HOPPER_BLOCK_ENTITY, pos, state);
    }

    @Override
    public void updateServer() {
        super.updateServer();
        if (field_11863 != null && !field_11863.field_9236 && top != null && bottom != null && !topNet && !bottomNet) {
            update();
        }
    }

    protected void update() {
        // After a load the predicate is null, so it is rebuilt here; setFilter also resets
        // cooldown and failures, so the first tick after loading attempts a move.
        if (!filter.method_7960() && filterPredicate == null) setFilter(filter);
        if (topNet && filterPredicate == null) return;

        if (cooldown > 0) {
            cooldown--;
            return;
        }

        // Checked after the cooldown, so a disabled hopper sits at zero cooldown and tries on its
        // first enabled call.
        if (!method_11010().method_11654(BasicInventoryHopperBlock.ENABLED)) return;

        DigitalStorageConfig config = DigitalStorageConfig.get();
        long moved;
        try (Transaction transaction = Transaction.openOuter()) {
            if (!config.optimizeTomsHopper) {
                moved = filterPredicate == null ? StorageUtil.move(top, bottom, variant -> true, 1L, transaction)
                        : StorageUtil.move(top, bottom, filterPredicate, 1L, transaction);
            } else if (filter.method_7960() || filter.method_7909() instanceof IItemFilter) {
                moved = HopperTransferOptimizer.moveFiltered(top, bottom,
                        filterPredicate == null ? variant -> true : filterPredicate,
                        HopperTransferOptimizer.batchLimit(this), transaction);
            } else {
                moved = HopperTransferOptimizer.moveExact(top, bottom, ItemVariant.of(filter),
                        HopperTransferOptimizer.batchLimit(this), transaction);
            }
            // Without commit the transaction aborts, undoing any partial change.
            if (moved > 0L) transaction.commit();
        }
        // For example, three failed calls in a row give failures 3 and cooldown
        // config.failureCooldown(3); one success resets failures to 0 and uses
        // hopperSuccessCooldown.
        failures = moved > 0L ? 0 : failures + 1;
        cooldown = !config.optimizeTomsHopper ? (moved > 0L ? 10 : 5)
                : (moved > 0L ? config.hopperSuccessCooldown : config.failureCooldown(failures));
        TomScannerTelemetry.record(this, top, bottom, failures);
    }

    public class_1799 getFilter() {
        return filter;
    }

    public void setFilter(class_1799 filter) {
        this.filter = filter;
        if (filter.method_7960()) {
            filterPredicate = null;
        } else if (filter.method_7909() instanceof IItemFilter itemFilter) {
            // An IItemFilter builds its predicate from the block face touching this hopper in its
            // FACING direction, together with the filter stack.
            filterPredicate = itemFilter.createFilter(
                    BlockFace.touching(field_11863, field_11867, method_11010().method_11654(InventoryCableConnectorBlock.FACING)),
                    filter);
        } else {
            ItemVariant variant = ItemVariant.of(filter);
            filterPredicate = variant::equals;
        }
        // Resetting here makes a changed filter take effect on the next update() call instead of
        // after a leftover cooldown.
        cooldown = 0;
        failures = 0;
        method_5431();
    }

    @Override
    public void method_11007(class_2487 tag) {
        super.method_11007(tag);
        tag.method_10566("Filter", filter.method_7953(new class_2487()));
    }

    @Override
    public void method_11014(class_2487 tag) {
        super.method_11014(tag);
        // The predicate is left null, not rebuilt, because update() rebuilds it on the next tick.
        filter = class_1799.method_7915(tag.method_10562("Filter"));
        filterPredicate = null;
    }
}
