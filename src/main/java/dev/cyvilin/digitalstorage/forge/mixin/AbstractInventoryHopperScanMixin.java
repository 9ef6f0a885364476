/*
 * Hooks the storage mod's inventory hopper server update to detect rotation, retune its scan clock
 * and rerun update() for the advanced block. At the start of each updateServer call, a facing
 * change since the last call drops the cached top and bottom endpoints and their net flags. During
 * the call, the game-time read goes through a clock that config can stagger per position. At the
 * end, update() runs again under the conditions given in the comment below.
 */
package dev.cyvilin.digitalstorage.forge.mixin;

import com.tom.storagemod.block.InventoryCableConnectorBlock;
import com.tom.storagemod.tile.AbstractInventoryHopperBlockEntity;

import dev.cyvilin.digitalstorage.config.DigitalStorageConfig;
import dev.cyvilin.digitalstorage.forge.ForgeDigitalStorage;
import dev.cyvilin.digitalstorage.hopper.HopperPolicy;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractInventoryHopperBlockEntity.class, remap = false)
public abstract class AbstractInventoryHopperScanMixin {
    /**
     * Shared with the target class: the head hook resets these fields and the return hook reads
     * them.
     */
    @Shadow protected LazyOptional<IItemHandler> top;
    @Shadow protected LazyOptional<IItemHandler> bottom;
    @Shadow protected boolean topNet;
    @Shadow protected boolean bottomNet;
    @Shadow protected abstract void update();

    /**
     * Facing seen at the last server update; null until the first one, so the first update only
     * records it.
     */
    @Unique
    private Direction digitalstorage$previousFacing;

    /**
     * Runs after the original updateServer body, so it sees the fields as that body left them.
     */
    @Inject(method = "updateServer", at = @At("RETURN"))
    private void digitalstorage$updateDirectInventories(CallbackInfo callback) {
        BlockEntity self = (BlockEntity)(Object)this;
        // Null checks come before isPresent() so that endpoints cleared by a facing change do not
        // throw here. Update() reruns only when both endpoints are present and neither is a net
        // link. The advanced type is left out: its own updateServer already reruns update(), so
        // this rerun is for another block entity placed in the advanced block.
        if (self.m_58903_() == ForgeDigitalStorage.ADVANCED_HOPPER_TYPE.get()
                || !self.m_58900_().m_60713_(ForgeDigitalStorage.ADVANCED_HOPPER.get())
                || top == null || !top.isPresent() || bottom == null
                || !bottom.isPresent() || topNet || bottomNet) return;
        update();
    }

    @Inject(method = "updateServer", at = @At("HEAD"))
    private void digitalstorage$invalidateRotatedEndpoints(CallbackInfo callback) {
        BlockEntity self = (BlockEntity)(Object)this;
        Level level = self.m_58904_();
        // Returns when there is no level or its f_46443_ flag is set; previousFacing is then left
        // unchanged.
        if (level == null || level.f_46443_) return;
        var state = level.m_8055_(self.m_58899_());
        var facingProperty = InventoryCableConnectorBlock.FACING;
        // A state without the connector facing property is skipped without recording anything.
        if (!state.m_61138_(facingProperty)) return;
        Direction currentFacing = state.m_61143_(facingProperty);
        // Example: previous NORTH and current EAST clears both endpoints and net flags; a null
        // previous value never clears.
        if (digitalstorage$previousFacing != null
                && currentFacing != digitalstorage$previousFacing) {
            top = null;
            bottom = null;
            topNet = false;
            bottomNet = false;
        }
        digitalstorage$previousFacing = currentFacing;
    }

    /**
     * Both config switches must be on to stagger; staggeredScanTime then gets the game time and
     * the position's hash, otherwise the raw game time passes through.
     */
    @Unique
    private long digitalstorage$clock(Level level) {
        var config = DigitalStorageConfig.get();
        long gameTime = level.m_46467_();
        return config.optimizeTomsHopper && config.staggerConnectorScans
                ? HopperPolicy.staggeredScanTime(gameTime, ((BlockEntity)(Object)this).m_58899_().hashCode())
                : gameTime;
    }

    /**
     * The two redirects target the same clock call under its two names; require = 0 lets either
     * match nothing, while the group's min and max of 1 demand exactly one match overall.
     */
    @Redirect(method = "updateServer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getGameTime()J"),
            require = 0)
    @Group(name = "dscScanClock", min = 1, max = 1)
    private long digitalstorage$mappedClock(Level level) {
        return digitalstorage$clock(level);
    }

    @Redirect(method = "updateServer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;m_46467_()J"),
            require = 0)
    @Group(name = "dscScanClock", min = 1, max = 1)
    private long digitalstorage$runtimeClock(Level level) {
        return digitalstorage$clock(level);
    }
}
