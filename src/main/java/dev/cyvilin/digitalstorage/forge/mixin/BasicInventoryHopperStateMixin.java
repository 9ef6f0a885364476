/*
 * Adds custody state to the basic inventory hopper: a transfer engine, a custody UUID and raw
 * copies of stored identity or transfer values that could not be read. Load rebuilds these from
 * the DSC keys and marks the engine uncertain when identity is unusable; reconcile then binds them
 * to a ForgeHopperCustody and adopts the id and engine it returns. Save calls
 * ForgeHopperLifecycle.checkpoint and then writes identity, custody id and transfer snapshot,
 * keeping unreadable values as they were. A head hook on update checkpoints until the state is
 * settled and stops update while the engine is blocked.
 */
package dev.cyvilin.digitalstorage.forge.mixin;

import com.tom.storagemod.tile.BasicInventoryHopperBlockEntity;

import dev.cyvilin.digitalstorage.forge.ForgeHopperCustody;
import dev.cyvilin.digitalstorage.forge.ForgeHopperLifecycle;
import dev.cyvilin.digitalstorage.forge.ForgeHopperState;
import dev.cyvilin.digitalstorage.forge.ForgeHopperTransfer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BasicInventoryHopperBlockEntity.class, remap = false)
public abstract class BasicInventoryHopperStateMixin implements ForgeHopperState {
    /**
     * Replaced on load and by the engine a custody binding returns.
     */
    @Unique private ForgeHopperTransfer digitalstorage$transfer = new ForgeHopperTransfer();
    /**
     * Stored transfer value that was not a compound; while set, snapshots return it instead of the
     * engine's state.
     */
    @Unique private Tag digitalstorage$unreadableTag;
    /**
     * Random until load or a binding supplies an id; on load DSCHopperCustodyId wins over
     * DSCHopperId.
     */
    @Unique private UUID digitalstorage$id = UUID.randomUUID();
    /**
     * Raw DSCHopperId value that was present but not read as a UUID; save writes it back
     * unchanged.
     */
    @Unique private Tag digitalstorage$unreadableIdentity;
    @Unique private boolean digitalstorage$missingIdentity;
    /**
     * Load clears resolved and reconcile sets it; journaled records whether the engine was blocked
     * at that reconcile.
     */
    @Unique private boolean digitalstorage$resolved;
    @Unique private boolean digitalstorage$journaled;

    @Override public ForgeHopperTransfer digitalstorage$transferState() { return digitalstorage$transfer; }
    @Unique private Tag digitalstorage$snapshot() { return digitalstorage$unreadableTag == null ? digitalstorage$transfer.saveState() : digitalstorage$unreadableTag.m_6426_(); }
    /**
     * PresentAtLoad tells whether the key existed; RawIdentity holds the raw value if unreadable,
     * else the UUID, and is absent when the key was missing.
     */
    @Unique private Tag digitalstorage$identityEvidence() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("PresentAtLoad", !digitalstorage$missingIdentity);
        if (digitalstorage$unreadableIdentity != null) tag.m_128365_("RawIdentity", digitalstorage$unreadableIdentity.m_6426_());
        else if (!digitalstorage$missingIdentity) tag.m_128362_("RawIdentity", digitalstorage$id);
        return tag;
    }

    @Override
    public void digitalstorage$reconcile(ForgeHopperCustody custody, String dimension, BlockPos pos) {
        Tag identityEvidence = digitalstorage$identityEvidence();
        // Snapshot and evidence are passed as suppliers, so each is produced only when custody
        // calls them.
        ForgeHopperCustody.Binding binding = custody.bind(
                digitalstorage$id, dimension, pos, digitalstorage$transfer,
                this::digitalstorage$snapshot, identityEvidence::m_6426_);
        digitalstorage$id = binding.id();
        digitalstorage$transfer = binding.engine();
        // Identity problems are cleared only when custody returned a state and the engine it gave
        // is not blocked.
        if (binding.state() != null && !digitalstorage$transfer.blocked()) {
            digitalstorage$unreadableIdentity = null;
            digitalstorage$missingIdentity = false;
        }
        // A bound state that is not a compound is kept as an opaque copy.
        if (binding.state() != null) {
            digitalstorage$unreadableTag = binding.state() instanceof CompoundTag
                    ? null : binding.state().m_6426_();
        }
        // Because journaled matches blocked here, a hopper already blocked at binding does not
        // trip the guard's blocked-but-not-journaled checkpoint.
        digitalstorage$resolved = true; digitalstorage$journaled = digitalstorage$transfer.blocked();
    }
    /**
     * Hands the same id, engine and suppliers to custody.retain but, unlike reconcile, adopts
     * nothing back.
     */
    @Override public void digitalstorage$retain(
            ForgeHopperCustody custody, String dimension, BlockPos pos) {
        Tag identityEvidence = digitalstorage$identityEvidence();
        custody.retain(digitalstorage$id, dimension, pos, digitalstorage$transfer,
                this::digitalstorage$snapshot, identityEvidence::m_6426_);
    }

    @Inject(method = {"saveAdditional", "m_183515_"}, at = @At("RETURN"))
    private void digitalstorage$save(CompoundTag tag, CallbackInfo ci) {
        ForgeHopperLifecycle.checkpoint((BlockEntity)(Object)this);
        // An unreadable identity is written back raw so the stored value survives;
        // DSCHopperCustodyId always carries the current UUID.
        if (digitalstorage$unreadableIdentity != null) tag.m_128365_("DSCHopperId", digitalstorage$unreadableIdentity.m_6426_()); else tag.m_128362_("DSCHopperId", digitalstorage$id);
        tag.m_128362_("DSCHopperCustodyId", digitalstorage$id); tag.m_128365_("DSCHopperTransfer", digitalstorage$snapshot());
    }

    @Inject(method = {"load", "m_142466_"}, at = @At("RETURN"))
    private void digitalstorage$load(CompoundTag tag, CallbackInfo ci) {
        // A blocked engine ignores the incoming tag entirely, keeping its in-memory state and
        // flags.
        if (digitalstorage$transfer.blocked()) return;
        digitalstorage$resolved = false; digitalstorage$journaled = false; digitalstorage$unreadableIdentity = null; digitalstorage$missingIdentity = !tag.m_128441_("DSCHopperId");
        // A UUID DSCHopperId becomes the id; a present value of another form is kept raw and the
        // current id stays.
        if (tag.m_128403_("DSCHopperId")) digitalstorage$id = tag.m_128342_("DSCHopperId");
        else if (tag.m_128441_("DSCHopperId")) digitalstorage$unreadableIdentity = tag.m_128423_("DSCHopperId").m_6426_();
        if (tag.m_128403_("DSCHopperCustodyId")) digitalstorage$id = tag.m_128342_("DSCHopperCustodyId");
        digitalstorage$unreadableTag = null;
        // A missing transfer gives a fresh engine; type 10, an NBT compound, is restored; any
        // other value is kept raw beside an engine restored from an empty compound.
        if (!tag.m_128441_("DSCHopperTransfer")) digitalstorage$transfer = new ForgeHopperTransfer();
        else if (tag.m_128425_("DSCHopperTransfer", 10)) digitalstorage$transfer = ForgeHopperTransfer.restore(tag.m_128469_("DSCHopperTransfer"));
        else {
            digitalstorage$unreadableTag = tag.m_128423_("DSCHopperTransfer").m_6426_();
            digitalstorage$transfer = ForgeHopperTransfer.restore(new CompoundTag());
        }
        // An unreadable identity always marks the engine uncertain; otherwise a blocked engine
        // without a UUID DSCHopperId is marked as lacking a stable identity.
        if (digitalstorage$unreadableIdentity != null) digitalstorage$transfer.markUncertain("invalid hopper custody identity");
        else if (!tag.m_128403_("DSCHopperId") && digitalstorage$transfer.blocked()) digitalstorage$transfer.markUncertain("stopped legacy hopper has no stable custody identity");
    }

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void digitalstorage$guard(CallbackInfo ci) {
        // Checkpoints while not yet reconciled, while exported, or while blocked without having
        // been blocked at the last reconcile.
        if (!digitalstorage$resolved || digitalstorage$transfer.exported() || (digitalstorage$transfer.blocked() && !digitalstorage$journaled))
            ForgeHopperLifecycle.checkpoint((BlockEntity)(Object)this);
        // A blocked engine cancels the original update entirely.
        if (digitalstorage$transfer.blocked()) ci.cancel();
    }
}
