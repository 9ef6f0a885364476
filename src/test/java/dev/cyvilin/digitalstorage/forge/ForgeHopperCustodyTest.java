/*
 * Checks what an advanced hopper keeps across saves and restarts: its DSCHopperId,
 * DSCHopperCustodyId and DSCHopperTransfer tags, the blocked state an unreadable id causes, and
 * any items it is left holding when neither end accepts them. Refusing gives an inventory that
 * passes simulated inserts but refuses real ones, so a planned transfer cannot finish. Held items
 * also go into a ForgeHopperCustody journal in the world's data folder. The journal is keyed by
 * custody id and restores a hopper's lost transfer tag, so a copied hopper gets a new id and holds
 * nothing.
 */
package dev.cyvilin.digitalstorage.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tom.storagemod.StorageMod;
import com.tom.storagemod.item.ItemFilterItem;

import java.io.IOException;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

import standin.host.ModHost;

class ForgeHopperCustodyTest extends HopperWorldTest {
    private static final BlockPos POS = new BlockPos(0, 1, 0);

    /** An inventory that says yes to a simulated insert and then refuses the real one. */
    static final class Refusing extends BlockEntity {
        private final ItemStackHandler items = new ItemStackHandler(1) {
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                return simulate ? super.insertItem(slot, stack, true) : stack;
            }
        };
        private final LazyOptional<ItemStackHandler> handler = LazyOptional.of(() -> items);

        Refusing(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

        /**
         * The slot is saved and loaded with the block entity, so its contents survive a restart.
         */
        @Override protected void m_183515_(CompoundTag tag) { tag.m_128365_("Items", items.serializeNBT()); }
        @Override public void m_142466_(CompoundTag tag) { items.deserializeNBT(tag.m_128469_("Items")); }

        @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            // Only the item handler capability is answered here, on every side; any other
            // capability goes to the base class.
            return capability == ForgeCapabilities.ITEM_HANDLER ? handler.cast() : super.getCapability(capability, side);
        }
    }

    // Registered so that the world can save and load the block.
    static final Block REFUSING = BuiltInRegistries.f_256975_.register(new ResourceLocation("digitalstorage_test", "refusing"), new Block() {
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new Refusing(pos, state); }
    });
    /**
     * REFUSING is initialized first, so the type's block set holds the registered block.
     * Refusing's constructor reads TYPE only when a block entity is made later.
     */
    static final BlockEntityType<Refusing> TYPE = new BlockEntityType<>(Refusing::new, Set.of(REFUSING));

    /**
     * Reads the live handler of the Refusing at pos, not a saved copy.
     */
    private static ItemStackHandler refusing(BlockPos pos) { return ((Refusing) level().m_7702_(pos)).items; }

    @Test
    void filterIdAndTransferSurviveRestart() {
        chest(POS.m_121945_(Direction.UP), new ItemStack(Items.STONE, 64), new ItemStack(Items.DIRT, 64), new ItemStack(Items.DIRT, 64));
        chest(POS.m_121945_(Direction.DOWN));
        level().m_46597_(POS, advanced(Direction.DOWN));
        use(POS, ItemFilterItem.of(StorageMod.FILTER, Items.DIRT), false);
        tick(1);
        CompoundTag before = saved(POS);
        // After one pass, the hopper has written both ids and a transfer tag.
        assertTrue(before.m_128403_("DSCHopperId") && before.m_128403_("DSCHopperCustodyId") && before.m_128441_("DSCHopperTransfer"));
        restart();
        // Reloading and saving again gives back exactly the same tag, ids and transfer included.
        assertEquals(before, saved(POS));
        tick(20);
        // Within 20 ticks after the restart, the second dirt stack moves as well.
        assertEquals(128, count(items(POS.m_121945_(Direction.DOWN)), Items.DIRT), "the loaded filter still applies");
        assertEquals(64, count(items(POS.m_121945_(Direction.UP)), Items.STONE));
    }

    @Test
    void unreadableIdStopsTheHopper() {
        chest(POS.m_121945_(Direction.UP), new ItemStack(Items.STONE, 64));
        chest(POS.m_121945_(Direction.DOWN));
        level().m_46597_(POS, advanced(Direction.DOWN));
        CompoundTag loaded = new CompoundTag();
        loaded.m_128359_("DSCHopperId", "not-a-uuid");
        // Loading an id that does not parse leaves the hopper blocked, with a reason starting
        // "uncertain", before any pass runs.
        level().m_7702_(POS).m_142466_(loaded);
        tick(30);
        // Thirty ticks move none of the 64 stone.
        assertEquals(0, count(items(POS.m_121945_(Direction.DOWN)), Items.STONE));
        CompoundTag saved = saved(POS);
        assertEquals("not-a-uuid", saved.m_128461_("DSCHopperId"), "the unreadable id is written back as found");
        assertTrue(saved.m_128469_("DSCHopperTransfer").m_128471_("Blocked"));
        assertTrue(saved.m_128469_("DSCHopperTransfer").m_128461_("Reason").startsWith("uncertain"));
    }

    @Test
    void refusedItemsAreHeldJournaledAndNeverCopied() throws IOException {
        BlockPos top = POS.m_121945_(Direction.UP), bottom = POS.m_121945_(Direction.DOWN);
        level().m_46597_(top, REFUSING.m_49966_());
        level().m_46597_(bottom, REFUSING.m_49966_());
        refusing(top).setStackInSlot(0, new ItemStack(Items.STONE, 10));
        level().m_46597_(POS, advanced(Direction.DOWN));
        // All 10 stone leave the top. Both ends refuse real inserts, so the hopper keeps the stone
        // instead of losing it.
        tick(1);
        // Neither end takes the items, so the engine keeps them and stops.
        CompoundTag transfer = saved(POS).m_128469_("DSCHopperTransfer");
        assertEquals(10, held(transfer));
        assertTrue(transfer.m_128471_("Blocked"));
        assertEquals(0, count(refusing(top), Items.STONE) + count(refusing(bottom), Items.STONE));
        tick(30);
        // Once blocked, the hopper tries nothing more: thirty ticks leave its transfer tag as it
        // was.
        assertEquals(transfer, saved(POS).m_128469_("DSCHopperTransfer"));

        ModHost.get().save();
        CompoundTag journal = NbtIo.m_128937_(world.resolve("data/" + ForgeHopperCustody.NAME + ".dat").toFile()).m_128469_("data");
        ListTag entries = journal.m_128437_("Hoppers", 10);
        // One journal entry, keyed by the hopper's custody id and holding its transfer state.
        assertEquals(1, entries.size());
        assertEquals(saved(POS).m_128342_("DSCHopperCustodyId"), entries.m_128728_(0).m_128342_("Id"));
        assertEquals(transfer, entries.m_128728_(0).m_128469_("State"));

        // The hopper loses its own transfer tag; the journal still holds the halt and its items.
        ModHost.get().stopServer();
        editSaved(POS, tag -> tag.m_128473_("DSCHopperTransfer"));
        ModHost.get().startServer(world);
        // The hopper comes back without its transfer tag, and one tick restores the tag from the
        // journal.
        tick(1);
        CompoundTag restored = saved(POS);
        assertEquals(transfer, restored.m_128469_("DSCHopperTransfer"));

        // A copy of the hopper elsewhere gets its own id and none of the held items.
        BlockPos copyPos = new BlockPos(4, 1, 0);
        level().m_46597_(copyPos, advanced(Direction.DOWN));
        // The restored tag, loaded into a second hopper, carries the same custody id as the
        // original.
        level().m_7702_(copyPos).m_142466_(restored);
        tick(1);
        CompoundTag copy = saved(copyPos);
        // The copy gets a new custody id, holds 0 items and is not blocked, while the original
        // still holds its 10, so the items are never doubled.
        assertNotEquals(restored.m_128342_("DSCHopperCustodyId"), copy.m_128342_("DSCHopperCustodyId"));
        assertEquals(0, held(copy.m_128469_("DSCHopperTransfer")));
        assertFalse(copy.m_128469_("DSCHopperTransfer").m_128471_("Blocked"));
        assertEquals(10, held(saved(POS).m_128469_("DSCHopperTransfer")));
    }
}
