/*
 * Builds batch-transfer routes between a Forge digital-storage accessor and the item network
 * behind a neighbouring InventoryConnectorBlockEntity. open picks the first neighbouring connector
 * whose root handler carries a topology version and analyses its topology. It wraps each physical
 * handler, plus any verified Sophisticated handlers, in a Port, and all ports share one session
 * executor. The route carries two staleness checks built from snapshots taken at open: a cheap one
 * on block, volume, owner, root identity and version, and a full one that also rechecks the
 * topology report and the Sophisticated handler list.
 */
package dev.cyvilin.digitalstorage.forge;

import com.tom.storagemod.tile.InventoryConnectorBlockEntity;

import dev.cyvilin.digitalstorage.block.entity.DigitalStorageAccessorBlockEntity;
import dev.cyvilin.digitalstorage.forge.tom.ForgeTomEndpoints;
import dev.cyvilin.digitalstorage.forge.tom.ForgeTomTopology;
import dev.cyvilin.digitalstorage.optimization.BatchTransfer;
import dev.cyvilin.digitalstorage.optimization.BatchTransfers;
import dev.cyvilin.digitalstorage.optimization.InventoryTransferExecutor;
import dev.cyvilin.digitalstorage.storage.DigitalStorageRecord;
import dev.cyvilin.digitalstorage.storage.ItemKey;
import dev.cyvilin.digitalstorage.storage.StorageVolume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

public final class ForgeBatchNetwork implements BatchTransfers.Backend {
    @Override public BatchTransfer.Route open(net.minecraft.server.level.ServerPlayer player, DigitalStorageAccessorBlockEntity accessor) {
        if(!(accessor instanceof ForgeAccessorBlockEntity))return null;
        StorageVolume volume = accessor.getVolume();
        ForgeTransferSessions.Session session = ForgeTransferSessions.get(player.m_20194_());
        // When the session has no recovery available, open throws recovery_required instead of
        // returning null, before any neighbour is examined.
        if(!session.recoveryAvailable())throw new IllegalStateException("recovery_required");
        // Directions are tried in Direction.values() order and the first connector that qualifies
        // wins; later neighbours are never considered.
        for(Direction dir : Direction.values()) {
            BlockPos position = accessor.m_58899_().m_121945_(dir);
            if(!accessor.m_58904_().m_46805_(position))continue;
            net.minecraft.world.level.block.entity.BlockEntity neighbor = accessor.m_58904_().m_7702_(position);
            if(!(neighbor instanceof InventoryConnectorBlockEntity connector))continue;
            // Re-resolves the root handler on every call and yields null once the connector is
            // m_58901_, its position fails m_46805_, or a different block entity sits there; the
            // staleness checks compare its result by identity with root.
            Supplier<IItemHandler> current = () -> connector.m_58901_() || !connector.m_58904_().m_46805_(position) || connector.m_58904_().m_7702_(position)!=connector ? null : connector.getInventory().orElse(null);
            IItemHandler root = current.get();
            // Only roots exposing a topology version are usable, because the version is
            // snapshotted below and compared later; any other connector is skipped and the loop
            // moves on.
            if(root==null || !(root instanceof ForgeTomEndpoints.TopologyVersion versioned))continue;
            dev.cyvilin.digitalstorage.optimization.NetworkAnalysis.Report report = ForgeTomTopology.analyze(volume.record(), current);
            ForgeInventoryTransferExecutor.Origin origin = new ForgeInventoryTransferExecutor.Origin(true, player.m_284548_().m_46472_().m_135782_().toString(), accessor.m_58899_().m_121878_(), position.m_121878_());
            ForgeInventoryTransferExecutor executor = session.executorAllowingPending(player.m_20148_(), volume.id(), origin);
            // Every port gets the same executor, recovery and flush action, so imports on any port
            // go through the one session executor.
            ArrayList<BatchTransfer.Port> ports = new ArrayList<>(ForgeTomTopology.physicalHandlers(root).stream().map(physical -> new Port(physical, player.m_20148_(), volume.id(), session.recovery(), () -> dev.cyvilin.digitalstorage.storage.DigitalStorageState.get(player.m_284548_()).flushNow(), executor)).toList());
            // Null means no Sophisticated handlers qualified or they could not all be verified,
            // and then only the physical ports are used.
            List<IItemHandler> soph = safeDirectSoph(connector, root);
            if(soph != null)for(IItemHandler handler : soph)ports.add(new Port(handler, player.m_20148_(), volume.id(), session.recovery(), () -> dev.cyvilin.digitalstorage.storage.DigitalStorageState.get(player.m_284548_()).flushNow(), executor));
            // Snapshot of the topology version, compared again by fastCurrent on each check.
            long version = versioned.digitalstorage$topologyVersion();
            // Cheap validity check: the accessor is still in place and in the player's level, it
            // still holds this exact volume owned by the player, and the connector still resolves
            // to the same root at the same version.
            BooleanSupplier fastCurrent = () -> !accessor.m_58901_() && player.m_284548_()==accessor.m_58904_() &&
                    accessor.m_58904_().m_46805_(accessor.m_58899_()) && accessor.m_58904_().m_7702_(accessor.m_58899_())==accessor && accessor.getVolume()==volume && volume.ownerId().equals(player.m_20148_()) &&
                    current.get()==root && versioned.digitalstorage$topologyVersion()==version;
            // The full check adds the report's own freshness and, when Sophisticated ports were
            // added, re-runs safeDirectSoph and requires the identical handlers in the same order;
            // a null from that re-run makes the route stale.
            return new BatchTransfer.Route(ports, () -> fastCurrent.getAsBoolean() && report.topology().isCurrent() && (soph==null || sameSoph(soph, safeDirectSoph(connector, current.get()))), fastCurrent, position.m_123344_(), report);
        }
        // Reached when no neighbouring connector qualified.
        return null;
    }
    /**
     * Order-sensitive identity comparison: [h1,h2] against [h2,h1] is false, and a null second
     * list is always false.
     */
    private static boolean sameSoph(List<IItemHandler> a, List<IItemHandler> b){
        if(b==null || a.size()!=b.size())return false;
        for(int i=0;i<a.size();i++)if(a.get(i)!=b.get(i))return false;
        return true;
    }
    // Direct Sophisticated handlers behind the connector, or null when they cannot all be verified.
    static List<IItemHandler> safeDirectSoph(InventoryConnectorBlockEntity connector, IItemHandler root){
        if(root==null || connector.m_58901_())return null;
        List<IItemHandler> parts = ForgeTomTopology.allPhysicalHandlers(root);
        // Cache handlers are recognised by exact class name, so subclasses of that class are not
        // picked up.
        List<IItemHandler> cache = parts.stream().filter(x->x.getClass().getName().equals("net.p3pp3rf1y.sophisticatedcore.inventory.CachedFailedInsertInventoryHandler")).toList();
        // With no cache handlers there is nothing to offer; a supported Sophisticated block next
        // to the connector is first reported as HANDLER_UNSUPPORTED, but the result is null either
        // way.
        if(cache.isEmpty()){
            net.minecraft.world.level.Level level = connector.m_58904_();
            if(level!=null)for(Direction dir : Direction.values()){
                BlockPos position = connector.m_58899_().m_121945_(dir);
                if(level.m_46805_(position) && dev.cyvilin.digitalstorage.optimization.SophisticatedEndpointGuard.isSupportedBlock(level.m_7702_(position))){
                    dev.cyvilin.digitalstorage.optimization.SophisticatedEndpointGuard.report("HANDLER_UNSUPPORTED","forge");
                    return null;
                }
            }
            return null;
        }
        // Every handler that is not a cache handler must pass trustedPhysical; a single failure
        // returns null for the whole list.
        for(IItemHandler part : parts)if(cache.stream().noneMatch(x->part==x) && !ForgeTomTopology.trustedPhysical(part))return null;
        net.minecraft.world.level.Level level = connector.m_58904_();
        if(level==null)return null;
        IdentityHashMap<IItemHandler,BlockPos> matched = new IdentityHashMap<>();
        Set<IItemHandler> allowed = Collections.newSetFromMap(new IdentityHashMap<>()), denied = Collections.newSetFromMap(new IdentityHashMap<>());
        // Containers reachable from the connector within tomRange are checked one by one against
        // the cache handlers.
        for(net.minecraft.world.level.block.entity.BlockEntity block : dev.cyvilin.digitalstorage.optimization.SophisticatedEndpointGuard.connectedContainers(connector, tomRange())){
            BlockPos pos = block.m_58899_();
            net.minecraftforge.fml.ModList mods = net.minecraftforge.fml.ModList.get();
            // Reads the installed sophisticatedstorage and sophisticatedcore versions, with a
            // default when a mod is absent, to decide whether the legacy upgrade lookup is
            // verified; the negation is passed to upgradeInventory.
            boolean verifiedLegacy = dev.cyvilin.digitalstorage.optimization.SophisticatedEndpointGuard.knownLegacy(mods.getModContainerById("sophisticatedstorage").map(c -> c.getModInfo().getVersion().toString()).orElse(""), mods.getModContainerById("sophisticatedcore").map(c -> c.getModInfo().getVersion().toString()).orElse(""), false, block.getClass().getClassLoader());
            Object upgrades = dev.cyvilin.digitalstorage.optimization.SophisticatedEndpointGuard.upgradeInventory(block, !verifiedLegacy);
            // A container is eligible only if its upgrade inventory is an IItemHandler and every
            // non-empty slot holds a stack upgrade; the first other upgrade is reported and ends
            // the scan.
            boolean eligible = upgrades instanceof IItemHandler;
            if(upgrades instanceof IItemHandler upgradeHandler)for(int i=0;i<upgradeHandler.getSlots();i++){
                ItemStack upgrade = upgradeHandler.getStackInSlot(i);
                if(!upgrade.m_41619_() && !dev.cyvilin.digitalstorage.optimization.SophisticatedEndpointGuard.isStackUpgrade(upgrade.m_41720_())){
                    dev.cyvilin.digitalstorage.optimization.SophisticatedEndpointGuard.report("UPGRADE_NOT_ALLOWED", block.getClass().getName());
                    eligible = false;
                    break;
                }
            }
            if(block == null)continue;
            for(Direction direction : Direction.values()){
                IItemHandler direct = block.getCapability(ForgeCapabilities.ITEM_HANDLER, direction).orElse(null);
                for(IItemHandler candidate : cache)if(direct==candidate){
                    // putIfAbsent keeps the first position; a handler seen again at a different
                    // position is accepted only when both positions form the same double chest,
                    // otherwise the whole result is null.
                    BlockPos prior = matched.putIfAbsent(candidate, pos);
                    if(prior!=null && !prior.equals(pos) && !dev.cyvilin.digitalstorage.optimization.SophisticatedEndpointGuard.sameDoubleChest(level.m_7702_(prior), block)){
                        return null;
                    }
                    // Denial is sticky: once any matching container is ineligible, the handler
                    // stays out even if a later matching container is eligible.
                    if(!eligible){ denied.add(candidate); allowed.remove(candidate); } else if(!denied.contains(candidate)) allowed.add(candidate);
                }
            }
        }
        // Every cache handler must be matched, each at a distinct position; two handlers both
        // first matched at one position give 1 distinct position against 2, so the lookup fails.
        if(matched.size()!=cache.size() || new HashSet<>(matched.values()).size()!=cache.size()){
            dev.cyvilin.digitalstorage.optimization.SophisticatedEndpointGuard.report("HANDLER_MISMATCH","forge");
            return null;
        }
        // Keeps cache order so sameSoph sees the same sequence on later calls; an empty result
        // becomes null.
        List<IItemHandler> result = cache.stream().filter(allowed::contains).toList();
        return result.isEmpty() ? null : result;
    }
    /**
     * Range is read from the config on every call.
     */
    private static int tomRange(){return com.tom.storagemod.Config.get().invRange;}
    /**
     * Transfer endpoint over one item handler: exports go through ForgeBatchExport with the owner,
     * volume, recovery and flush, and imports go through the shared executor.
     */
    static final class Port implements BatchTransfer.Port {
        private final IItemHandler handler;private final java.util.UUID owner,volume;private final ForgeTransferRecovery recovery;private final Runnable flush;private final ForgeInventoryTransferExecutor importer;
        Port(IItemHandler handler, java.util.UUID owner, java.util.UUID volume, ForgeTransferRecovery recovery, Runnable flush, ForgeInventoryTransferExecutor importer){this.handler=handler;this.owner=owner;this.volume=volume;this.recovery=recovery;this.flush=flush;this.importer=importer;}
        /**
         * Snapshot of the non-empty slots as key and count.
         */
        @Override public Iterable<BatchTransfer.Entry> contents(){
            List<BatchTransfer.Entry> result = new ArrayList<>();
            for(int i=0;i<handler.getSlots();i++){ ItemStack stack=handler.getStackInSlot(i); if(!stack.m_41619_())result.add(new BatchTransfer.Entry(ItemKey.of(stack),stack.m_41613_())); }
            return result;
        }
        @Override public BatchTransfer.Cursor cursor(boolean exporting){
            return new BatchTransfer.Cursor(){
                // Each cursor walks slots from zero, and hasNext re-reads the slot count each
                // time, so it follows changes in handler size.
                int slot;@Override public boolean hasNext(){return slot<handler.getSlots();}
                @Override public BatchTransfer.Result next(DigitalStorageRecord record, ItemKey key, long maximum){
                    BatchTransfer.Result result;
                    // On import, any stop detail from the executor is reported as
                    // recovery_required.
                    if(exporting)result=ForgeBatchExport.move(record,key,maximum,handler,slot,owner,volume,recovery,flush);
                    else{ InventoryTransferExecutor.MoveResult moved=importer.move(new ForgeInventoryEndpoint.View(handler,slot),record.storage(),key,maximum); result=new BatchTransfer.Result(moved.moved(),moved.stopDetail().isEmpty()?"":"recovery_required"); }
                    // The cursor stays on a slot while moves succeed and advances only after a
                    // move of zero, so moves of 64, 64 and 0 all use the same slot before it moves
                    // on.
                    if(result.moved()==0)slot++;
                    return result;
                }
            };
        }
    }
}
