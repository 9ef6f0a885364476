/*
 * Runs a nine-scenario check, one step per server tick, of how an inventory hopper behaves when
 * the block under it is swapped after its first transfer. Static fields carry the state between
 * calls: the scenario index, a phase number from 0 to 4, a per-scenario tick budget, the positions
 * and the hopper block entity. Each scenario places a source container, a block below and the
 * hopper, waits for one item to move, then replaces the block below. Reflected private fields show
 * whether the old endpoint moved items or changed the new block before the hopper refreshed it.
 * Any exception ends the run and removes the blocks it placed.
 */
package dev.cyvilin.digitalstorage.platform.fabric.hopper;

import com.tom.storagemod.Content;
import com.tom.storagemod.block.BasicInventoryHopperBlock;
import com.tom.storagemod.tile.AbstractInventoryHopperBlockEntity;
import com.tom.storagemod.tile.BasicInventoryHopperBlockEntity;

import dev.cyvilin.digitalstorage.DigitalStorageMod;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_3962;
import net.minecraft.server.MinecraftServer;

public final class LegacyHopperTickFixture {
    /**
     * Each field is looked up once when the class loads; a wrong name makes class initialization
     * fail through field().
     */
    private static final Field BOTTOM = field(AbstractInventoryHopperBlockEntity.class, "bottom");
    private static final Field TOP = field(AbstractInventoryHopperBlockEntity.class, "top");
    /**
     * Read with get(null), so this is a static map from a source storage to a weakly referenced
     * cursor.
     */
    private static final Field CURSORS = field(HopperTransferOptimizer.class, "FILTER_CURSORS");
    private static final Field BASIC_COOLDOWN =
            field(BasicInventoryHopperBlockEntity.class, "cooldown");
    private static final Field ADVANCED_COOLDOWN =
            field(FabricAdvancedInventoryHopperBlockEntity.class, "cooldown");
    /**
     * Runs from 0 to 9; the value 9 ends the run.
     */
    private static int scenario;
    private static int phase;
    /**
     * Counts calls within one scenario and is reset when a scenario passes, so each scenario gets
     * 180 ticks.
     */
    private static int ticks;
    /**
     * Count in source slot 0 just before the block below is replaced; phases 2 to 4 compare
     * against it.
     */
    private static int before;
    private static int removedTicks;
    private static class_2338 pos;
    private static class_2338 sourcePos;
    private static class_2586 hopper;
    /**
     * The bottom endpoint seen at the first transfer, compared by identity to detect a refresh.
     */
    private static Storage<?> old;
    /**
     * Holding the cursor strongly keeps its weak-reference entry alive for the phase 2 check.
     */
    private static Object retainedCursor;
    private static boolean done;
    /**
     * Tells the failure path whether the four positions hold blocks this fixture placed.
     */
    private static boolean placed;

    private static Field field(Class<?> owner, String name) {
        try {
            var f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Scenarios 0-5 use the advanced hopper, 6-8 the basic hopper behind a connector.
    // scenario % 3 picks how the composter below is replaced: air, stone, or a fresh composter.
    public static void tick(MinecraftServer server) {
        if (done) { return; }
        var world = server.method_30002();
        try {
            if (pos == null) {
                // The position is chosen once for the run. The chunk at pos (block x 100 gives
                // chunk 6) is toggled with true here and with false after scenario 8 or a failure.
                pos = world.method_43126().method_10086(40).method_10089(16);
                world.method_17988(pos.method_10263() >> 4, pos.method_10260() >> 4, true);
            }
            // The limit also bounds phases that only wait, such as phase 1 before any transfer or
            // phase 4 before a refresh.
            if (++ticks > 180) {
                throw new IllegalStateException("tick fixture timeout scenario=" + scenario + " phase=" + phase);
            }
            if (phase == 0) {
                // From scenario 6 the source sits one step sideways, and the connector takes the
                // spot directly above the hopper.
                sourcePos = scenario >= 6 ? pos.method_10084().method_10078() : pos.method_10084();
                // Checked before placed is set, so an occupied spot fails without the cleanup
                // clearing blocks it did not place.
                if (!world.method_22347(pos) || !world.method_22347(pos.method_10074())
                        || !world.method_22347(pos.method_10084()) || !world.method_22347(sourcePos)) {
                    throw new IllegalStateException("fixture location occupied");
                }
                // Set before the first placement so that a failure in any later placement still
                // triggers cleanup.
                placed = true;
                world.method_8501(sourcePos, class_2246.field_10034.method_9564());
                if (scenario >= 6) {
                    world.method_8501(pos.method_10084(), Content.connector.get().method_9564());
                }
                world.method_8501(pos.method_10074(), class_2246.field_17563.method_9564());
                world.method_8501(pos, (scenario >= 6 ? Content.invHopperBasic.get()
                        : DigitalStorageMod.ADVANCED_INVENTORY_HOPPER).method_9564()
                        .method_11657(BasicInventoryHopperBlock.FACING, class_2350.field_11033)
                        .method_11657(BasicInventoryHopperBlock.ENABLED, true));
                if (scenario < 3) {
                    // Round-trip a basic hopper's saved NBT through the block entity loader.
                    var legacy = new BasicInventoryHopperBlockEntity(pos, world.method_8320(pos));
                    var nbt = legacy.method_38242();
                    var restored = class_2586.method_11005(pos, world.method_8320(pos), nbt);
                    if (!(restored instanceof BasicInventoryHopperBlockEntity)) {
                        throw new IllegalStateException("legacy NBT did not load");
                    }
                    // The freshly placed entity is removed first so that the restored one takes
                    // its place at pos.
                    world.method_8544(pos);
                    world.method_8438(restored);
                }
                // Kept for all later phases; in scenarios 0-2 this is the entity restored from
                // NBT.
                hopper = world.method_8321(pos);
                if (scenario >= 6) {
                    ((BasicInventoryHopperBlockEntity) hopper).setFilter(new class_1799(class_1802.field_8741));
                }
                ((class_1263) world.method_8321(sourcePos)).method_5447(0, new class_1799(class_1802.field_8741, 32));
                phase = 1;
            } else if (phase == 1) {
                var bottom = (Storage<?>) BOTTOM.get(hopper);
                var chest = (class_1263) world.method_8321(sourcePos);
                // Phase 1 repeats until the hopper holds a BlockStorageGuard bottom and slot 0 has
                // dropped below 32.
                if (bottom instanceof BlockStorageGuard && chest.method_5438(0).method_7947() < 32) {
                    // Exactly one item must have moved: slot 0 goes from 32 to 31 and the block
                    // below reads 1.
                    if (chest.method_5438(0).method_7947() != 31 ||
                            world.method_8320(pos.method_10074()).method_11654(class_3962.field_17565) != 1) {
                        throw new IllegalStateException("initial transfer did not conserve the compostable item");
                    }
                    old = bottom;
                    // Only the advanced hopper scenarios 0-5 cache a cursor for the source view.
                    if (scenario < 6) {
                        var source = (Storage<?>) TOP.get(hopper);
                        var cursors = (Map<Object, WeakReference<?>>) CURSORS.get(null);
                        var reference = cursors.get(source);
                        retainedCursor = reference == null ? null : reference.get();
                        if (retainedCursor == null) {
                            throw new IllegalStateException("successful transfer did not cache source view");
                        }
                        // In scenarios 1 and 4 the cursor is dropped, so the stale tick runs
                        // without a cached view.
                        if (scenario % 3 == 1) {
                            cursors.remove(source);
                            retainedCursor = null;
                        }
                    }
                    before = chest.method_5438(0).method_7947();
                    // For scenario % 3 equal to 0 the block becomes field_10124, for 1
                    // field_10340, and for 2 field_10124 and then a new block at 130, so its state
                    // starts over.
                    world.method_8501(pos.method_10074(), (scenario % 3 == 1 ? class_2246.field_10340 : class_2246.field_10124).method_9564());
                    if (scenario % 3 == 2) {
                        world.method_8501(pos.method_10074(), class_2246.field_17563.method_9564());
                    }
                    var cooldown = hopper instanceof BasicInventoryHopperBlockEntity ? BASIC_COOLDOWN : ADVANCED_COOLDOWN;
                    // A zero cooldown makes the very next tick try a transfer through the stale
                    // endpoint.
                    cooldown.setInt(hopper, 0);
                    phase = 2;
                }
            } else if (phase == 2) {
                // If the bottom was already replaced, the stale path never ran and the scenario
                // proves nothing.
                if (BOTTOM.get(hopper) != old) {
                    throw new IllegalStateException("endpoint refreshed before stale tick; fixture inconclusive");
                }
                if (((class_1263) world.method_8321(sourcePos)).method_5438(0).method_7947() != before) {
                    throw new IllegalStateException("stale endpoint consumed items");
                }
                var cooldown = hopper instanceof BasicInventoryHopperBlockEntity ? BASIC_COOLDOWN : ADVANCED_COOLDOWN;
                // The hopper sets a positive cooldown after an attempt, so zero here means it did
                // not run.
                if (cooldown.getInt(hopper) <= 0) {
                    throw new IllegalStateException("hopper did not attempt the stale transfer on its scheduled tick");
                }
                // An attempt through a retained cursor should have removed the source's entry from
                // the map.
                if (scenario < 6 && retainedCursor != null
                        && ((Map<?, WeakReference<?>>) CURSORS.get(null)).containsKey(TOP.get(hopper))) {
                    throw new IllegalStateException("stale cached source view was not attempted");
                }
                if (scenario % 3 == 2 && world.method_8320(pos.method_10074()).method_11654(class_3962.field_17565) != 0) {
                    throw new IllegalStateException("stale endpoint modified the replacement composter");
                }
                // A block already stands below in these scenarios, so the 40-tick wait without a
                // target is skipped.
                if (scenario % 3 == 2) {
                    phase = 4;
                } else {
                    removedTicks = 0;
                    phase = 3;
                }
            } else if (phase == 3) {
                // On each of the 40 ticks the count must stay at before while nothing stands
                // below.
                if (((class_1263) world.method_8321(sourcePos)).method_5438(0).method_7947() != before) {
                    throw new IllegalStateException("item lost during ticks after removal");
                }
                if (++removedTicks == 40) {
                    world.method_8501(pos.method_10074(), class_2246.field_17563.method_9564());
                    phase = 4;
                }
            } else if (phase == 4 && BOTTOM.get(hopper) != old && BOTTOM.get(hopper) instanceof BlockStorageGuard
                    && ((class_1263) world.method_8321(sourcePos)).method_5438(0).method_7947() < before) {
                System.out.println("DSC natural hopper stale endpoint case passed " + scenario);
                world.method_8501(pos, class_2246.field_10124.method_9564());
                world.method_8501(pos.method_10084(), class_2246.field_10124.method_9564());
                world.method_8501(sourcePos, class_2246.field_10124.method_9564());
                world.method_8501(pos.method_10074(), class_2246.field_10124.method_9564());
                placed = false;
                // pos stays fixed, so the next scenario reuses the same spot.
                phase = 0;
                ticks = 0;
                // The chunk is released only once, after the ninth scenario passes.
                if (++scenario == 9) {
                    world.method_17988(pos.method_10263() >> 4, pos.method_10260() >> 4, false);
                    done = true;
                    System.out.println("DSC natural legacy hopper fixture passed");
                }
            }
        } catch (Exception e) {
            // One failure stops all remaining scenarios. The blocks this scenario placed are
            // cleared and the chunk released, so a later run finds the spot as it was.
            done = true;
            // sourcePos and pos may be stale from the scenario that failed, which is still where
            // its blocks stand.
            if (placed) {
                world.method_8501(pos, class_2246.field_10124.method_9564());
                world.method_8501(pos.method_10084(), class_2246.field_10124.method_9564());
                world.method_8501(sourcePos, class_2246.field_10124.method_9564());
                world.method_8501(pos.method_10074(), class_2246.field_10124.method_9564());
            }
            // Null only when the failure came before the position was chosen, so nothing was
            // toggled.
            if (pos != null) {
                world.method_17988(pos.method_10263() >> 4, pos.method_10260() >> 4, false);
            }
            e.printStackTrace();
            System.out.println("DSC natural legacy hopper fixture FAILED: " + e);
        }
    }
}
