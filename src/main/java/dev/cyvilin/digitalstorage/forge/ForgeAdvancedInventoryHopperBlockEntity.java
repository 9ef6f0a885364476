/*
 * Block entity for the advanced hopper, moving filter-matching items from the top IItemHandler to
 * the bottom one through a ForgeHopperTransfer engine. Each update() may checkpoint via
 * ForgeHopperLifecycle, waits while the engine is blocked or a cooldown runs, picks a source slot,
 * moves up to a batch budget, then sets the next cooldown. A UUID custody id and the engine are
 * bound or retained through ForgeHopperCustody. Both are persisted with the filter in NBT, and
 * tags that cannot be read are kept raw and written back.
 */
package dev.cyvilin.digitalstorage.forge;

import com.tom.storagemod.block.BasicInventoryHopperBlock;
import com.tom.storagemod.block.InventoryCableConnectorBlock;
import com.tom.storagemod.item.IItemFilter;
import com.tom.storagemod.tile.AbstractInventoryHopperBlockEntity;
import com.tom.storagemod.util.BlockFace;
import com.tom.storagemod.util.ItemPredicate;

import dev.cyvilin.digitalstorage.DigitalStorage;
import dev.cyvilin.digitalstorage.config.DigitalStorageConfig;
import dev.cyvilin.digitalstorage.forge.tom.ForgeScannerTelemetry;
import dev.cyvilin.digitalstorage.hopper.HopperPolicy;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;

public class ForgeAdvancedInventoryHopperBlockEntity extends AbstractInventoryHopperBlockEntity implements ForgeHopperState {
    private ItemStack filter = ItemStack.f_41583_;
    /**
     * setFilter builds this from filter. m_142466_ resets it to null, and update() rebuilds it
     * while filter is set. While it is null, any stack passing the m_41619_ check matches.
     */
    private ItemPredicate filterPred;
    private int cooldown;
    private int failures;
    private int lastItemSlot = -1;

    public ForgeAdvancedInventoryHopperBlockEntity(BlockPos pos, BlockState state) {
        super(ForgeDigitalStorage.ADVANCED_HOPPER_TYPE.get(), pos, state);
    }

    @Override
    public void updateServer() {
        super.updateServer();
        if (f_58857_ != null && !f_58857_.f_46443_ && top != null && top.isPresent() && bottom != null && bottom.isPresent() && !topNet && !bottomNet) update();
    }

    protected void update() {
        // Checkpoints until reconcile has run, while the engine reports exported(), or when it is
        // blocked but reconcile saw it unblocked.
        if (!digitalstorage$resolved || digitalstorage$transfer.exported()
                || digitalstorage$transfer.blocked() && !digitalstorage$journaled) {
            ForgeHopperLifecycle.checkpoint(this);
        }
        ForgeHopperTransfer engine = digitalstorage$transfer;
        if (engine.blocked()) return;
        if (!filter.m_41619_() && filterPred == null) setFilter(filter);
        if (topNet && filterPred == null) return;
        // Each call spends one step: a cooldown of 3 skips three calls and the fourth proceeds.
        if (cooldown > 0) { cooldown--; return; }
        if (!m_58900_().m_61143_(BasicInventoryHopperBlock.ENABLED)) return;
        DigitalStorageConfig cfg = DigitalStorageConfig.get();
        boolean ok = false;
        try {
            IItemHandler src = top == null ? null : top.orElse(null);
            IItemHandler dst = bottom == null ? null : bottom.orElse(null);
            if (src != null && dst != null) {
                int slots = src.getSlots();
                // The cached slot is dropped when it is out of range or no longer matches, for
                // example slot 7 after the source shrinks to 5 slots.
                if (lastItemSlot < 0 || lastItemSlot >= slots || !matches(src.getStackInSlot(lastItemSlot))) lastItemSlot = -1;
                // extractItem with simulate true probes one item without taking it. The scan
                // therefore picks the first matching slot that can really give an item.
                if (lastItemSlot == -1) for (int i = 0; i < slots; i++) {
                    if (matches(src.getStackInSlot(i)) && !src.extractItem(i, 1, true).m_41619_()) { lastItemSlot = i; break; }
                }
                // Without optimizeTomsHopper each update moves one item; otherwise the budget is
                // the int of HopperPolicy.batchLimit.
                int remaining = cfg.optimizeTomsHopper ? (int) HopperPolicy.batchLimit(true, cfg) : 1;
                // Moves repeat from one slot until the budget is spent. With budget 16, a move of
                // 10 and then a move of 6 reach 0. A zero move or a stopped result ends the loop
                // early.
                while (lastItemSlot >= 0 && remaining > 0 && !engine.blocked() && matches(src.getStackInSlot(lastItemSlot))) {
                    ForgeHopperTransfer.Result r = engine.move(src, lastItemSlot, dst, remaining);
                    if (r.moved() > 0) { ok = true; remaining -= r.moved(); }
                    if (r.moved() == 0 || r.stopped()) break;
                }
            }
        } catch (RuntimeException error) {
            // Handler exceptions halt the engine with the exception's class name, and the cooldown
            // code below still runs.
            engine.halt("hopper selection failed: " + error.getClass().getSimpleName());
        }
        failures = ok ? 0 : Math.min(1000, failures + 1);
        // Success waits hopperSuccessCooldown calls and failure waits failureCooldown(failures);
        // otherwise the wait is a fixed 10.
        cooldown = cfg.optimizeTomsHopper ? (ok ? cfg.hopperSuccessCooldown : cfg.failureCooldown(failures)) : 10;
        // If the engine becomes blocked during this update, it is checkpointed at once rather than
        // on the next call.
        if (ok || engine.blocked()) m_6596_();
        if (engine.blocked()) ForgeHopperLifecycle.checkpoint(this);
        if (m_58904_() instanceof ServerLevel serverLevel) {
            try {
                // External handlers may throw here; only the scanner observation is skipped.
                ForgeScannerTelemetry.get(serverLevel.m_7654_()).record(this,
                        top == null ? null : top.orElse(null),
                        bottom == null ? null : bottom.orElse(null),
                        serverLevel.m_7654_().m_129921_(), failures);
            } catch (RuntimeException error) {
                DigitalStorage.LOGGER.debug("Forge scanner observation unavailable: {}", error.toString());
            }
        }
    }

    private boolean matches(ItemStack stack) { return !stack.m_41619_() && (filterPred == null || filterPred.test(stack)); }

    public ItemStack getFilter() { return filter; }

    /**
     * An IItemFilter item builds its own predicate from the BlockFace touching the FACING side.
     * Any other stack matches through ItemStack.m_150942_. The resets make the new filter apply on
     * the next update.
     */
    public void setFilter(ItemStack stack) {
        filter = stack;
        if (stack.m_41619_()) this.filterPred = null;
        else if (stack.m_41720_() instanceof IItemFilter filterItem) this.filterPred = filterItem.createFilter(
                BlockFace.touching(f_58857_, f_58858_, m_58900_().m_61143_(InventoryCableConnectorBlock.FACING)), stack);
        else this.filterPred = candidate -> ItemStack.m_150942_(stack, candidate);
        this.failures = 0; this.cooldown = 0; this.lastItemSlot = -1; m_6596_();
    }

    private ForgeHopperTransfer digitalstorage$transfer = new ForgeHopperTransfer();
    /**
     * Transfer tag that was not a compound. While it is set, snapshots return it instead of the
     * engine state.
     */
    private Tag digitalstorage$unreadableTag;
    private UUID digitalstorage$id = UUID.randomUUID();
    private Tag digitalstorage$unreadableIdentity;
    private boolean digitalstorage$missingIdentity;
    /**
     * resolved stays false until reconcile runs. journaled records whether the engine was blocked
     * at that point, so a later block triggers a checkpoint.
     */
    private boolean digitalstorage$resolved;
    private boolean digitalstorage$journaled;

    @Override public ForgeHopperTransfer digitalstorage$transferState() { return digitalstorage$transfer; }

    private Tag digitalstorage$snapshot() {
        return digitalstorage$unreadableTag == null
                ? digitalstorage$transfer.saveState() : digitalstorage$unreadableTag.m_6426_();
    }

    /**
     * RawIdentity holds either the unreadable tag or the current UUID, and it is left out when the
     * id was missing at load.
     */
    private Tag digitalstorage$identityEvidence() {
        CompoundTag evidence = new CompoundTag();
        evidence.m_128379_("PresentAtLoad", !digitalstorage$missingIdentity);
        if (digitalstorage$unreadableIdentity != null) {
            evidence.m_128365_("RawIdentity", digitalstorage$unreadableIdentity.m_6426_());
        } else if (!digitalstorage$missingIdentity) {
            evidence.m_128362_("RawIdentity", digitalstorage$id);
        }
        return evidence;
    }

    /**
     * Adopts the id and the engine chosen by custody.bind, which receives the snapshot and the
     * evidence as suppliers.
     */
    @Override public void digitalstorage$reconcile(ForgeHopperCustody custody, String dimension, BlockPos pos) {
        Tag evidence = digitalstorage$identityEvidence();
        ForgeHopperCustody.Binding binding = custody.bind(digitalstorage$id, dimension, pos,
                digitalstorage$transfer, this::digitalstorage$snapshot, evidence::m_6426_);
        digitalstorage$id = binding.id();
        digitalstorage$transfer = binding.engine();
        // A bound state with an unblocked engine clears the load-time identity problems.
        if (binding.state() != null && !digitalstorage$transfer.blocked()) {
            digitalstorage$unreadableIdentity = null; digitalstorage$missingIdentity = false;
        }
        if (binding.state() != null) digitalstorage$unreadableTag =
                binding.state() instanceof CompoundTag ? null : binding.state().m_6426_();
        digitalstorage$resolved = true;
        digitalstorage$journaled = digitalstorage$transfer.blocked();
    }

    @Override public void digitalstorage$retain(ForgeHopperCustody custody, String dimension, BlockPos pos) {
        Tag evidence = digitalstorage$identityEvidence();
        custody.retain(digitalstorage$id, dimension, pos, digitalstorage$transfer,
                this::digitalstorage$snapshot, evidence::m_6426_);
    }

    /**
     * Checkpointing first makes the written transfer snapshot match the lifecycle state.
     * DSCHopperId keeps any unreadable raw id, while DSCHopperCustodyId always holds the working
     * UUID.
     */
    @Override public void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Filter", filter.m_41739_(new CompoundTag()));
        ForgeHopperLifecycle.checkpoint(this);
        if (digitalstorage$unreadableIdentity != null)
            tag.m_128365_("DSCHopperId", digitalstorage$unreadableIdentity.m_6426_());
        else tag.m_128362_("DSCHopperId", digitalstorage$id);
        tag.m_128362_("DSCHopperCustodyId", digitalstorage$id);
        tag.m_128365_("DSCHopperTransfer", digitalstorage$snapshot());
    }

    /**
     * The filter is always reloaded. Identity and engine are reloaded only when the in-memory
     * engine is not blocked.
     */
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.filter = ItemStack.m_41712_(tag.m_128469_("Filter"));
        this.filterPred = null;
        // A blocked in-memory custody is kept instead of being reloaded.
        if (digitalstorage$transfer.blocked()) return;
        digitalstorage$resolved = false; digitalstorage$journaled = false;
        digitalstorage$unreadableIdentity = null;
        digitalstorage$missingIdentity = !tag.m_128441_("DSCHopperId");
        if (tag.m_128403_("DSCHopperId")) {
            digitalstorage$id = tag.m_128342_("DSCHopperId");
        } else if (tag.m_128441_("DSCHopperId")) {
            digitalstorage$unreadableIdentity = tag.m_128423_("DSCHopperId").m_6426_();
        }
        // A readable custody id overrides DSCHopperId, for example after a bind replaced an id
        // that DSCHopperId still holds unreadable.
        if (tag.m_128403_("DSCHopperCustodyId")) {
            digitalstorage$id = tag.m_128342_("DSCHopperCustodyId");
        }
        digitalstorage$unreadableTag = null;
        // A missing tag gives a fresh engine, and tag type 10, a compound, is restored. Any other
        // type is kept raw while the engine restores from an empty compound.
        if (!tag.m_128441_("DSCHopperTransfer")) digitalstorage$transfer = new ForgeHopperTransfer();
        else if (tag.m_128425_("DSCHopperTransfer", 10))
            digitalstorage$transfer = ForgeHopperTransfer.restore(tag.m_128469_("DSCHopperTransfer"));
        else { digitalstorage$unreadableTag = tag.m_128423_("DSCHopperTransfer").m_6426_();
            digitalstorage$transfer = ForgeHopperTransfer.restore(new CompoundTag()); }
        // An unreadable id, or a missing id on a blocked transfer, marks the custody uncertain.
        if (digitalstorage$unreadableIdentity != null)
            digitalstorage$transfer.markUncertain("invalid hopper custody identity");
        else if (!tag.m_128403_("DSCHopperId") && digitalstorage$transfer.blocked())
            digitalstorage$transfer.markUncertain("stopped legacy hopper has no stable custody identity");
    }
}
