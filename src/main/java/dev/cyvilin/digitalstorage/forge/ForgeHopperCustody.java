/*
 * Keeps a saved journal, one per server, of each advanced hopper's transfer state keyed by UUID,
 * with its dimension, position and an evidence tag. A hopper calls bind once per block entity to
 * reconcile its own state with the journal, and retain afterwards to keep its entry current; both
 * write through put, which marks the data dirty only on a change. m_7176_ writes the entries as a
 * list under Hoppers and load reads that list back, so the journal outlives restarts on its own.
 */
package dev.cyvilin.digitalstorage.forge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server's journal of hopper transfer states by hopper id. It is saved apart from the hoppers,
 * so a halt still holds when a hopper's own tag is lost or replaced.
 */
public final class ForgeHopperCustody extends SavedData {
    static final String NAME = "digitalstorage_hopper_custody";

    /** The hopper takes both its id and its engine from here, since binding may replace either. */
    public record Binding(UUID id, ForgeHopperTransfer engine, Tag state) {}

    /**
     * Record equality compares all four fields, which is what lets put skip unchanged writes.
     */
    private record Entry(String dimension, BlockPos pos, Tag state, Tag evidence) {
        boolean at(String dimension, BlockPos pos) { return this.dimension.equals(dimension) && this.pos.equals(pos); }
    }

    /**
     * Linked, so entries are saved in the order their ids were first added.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    /** Kept by the overworld, so every dimension's hoppers share one journal. */
    static ForgeHopperCustody get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ForgeHopperCustody::load, ForgeHopperCustody::new, NAME);
    }

    /**
     * Returns one of three outcomes: an id already journaled at another position yields a fresh
     * empty engine under a new id; a journaled halted state is restored over a hopper engine that
     * is not blocked; otherwise the hopper's own snapshot is journaled and its engine kept.
     * Evidence is read anew in every case.
     */
    public Binding bind(UUID id, String dimension, BlockPos pos, ForgeHopperTransfer engine,
                        Supplier<Tag> snapshot, Supplier<Tag> evidence) {
        Entry known = entries.get(id);
        if (known != null && !known.at(dimension, pos)) {
            // Another hopper already stands under this id, so this one is a copy. What it holds is
            // in the original's custody, so it starts empty under an id of its own.
            UUID copy;
            // Draws random ids until one is not in the journal, so the copy never takes over an
            // existing entry.
            do copy = UUID.randomUUID(); while (entries.containsKey(copy));
            ForgeHopperTransfer fresh = new ForgeHopperTransfer();
            Tag state = fresh.saveState();
            put(copy, new Entry(dimension, pos, state, evidence.get()));
            return new Binding(copy, fresh, state.m_6426_());
        }
        // Only a compound journal state can be restored; any other tag type falls through to the
        // hopper's snapshot.
        if (known != null && !engine.blocked() && known.state() instanceof CompoundTag journaled) {
            // The hopper forgot a halt that the journal remembers, e.g. its tag was lost; the halt
            // wins, since running on could move items that are already held.
            ForgeHopperTransfer restored = ForgeHopperTransfer.restore(journaled);
            // A journaled state that is not blocked does not override the hopper; the code falls
            // through and the hopper's snapshot replaces it.
            if (restored.blocked()) {
                put(id, new Entry(dimension, pos, journaled, evidence.get()));
                return new Binding(id, restored, journaled.m_6426_());
            }
        }
        Tag state = snapshot.get();
        put(id, new Entry(dimension, pos, state, evidence.get()));
        return new Binding(id, engine, state.m_6426_());
    }

    /**
     * An id journaled at another position belongs to that hopper, so a stray retain does not take
     * it over.
     */
    public void retain(UUID id, String dimension, BlockPos pos, ForgeHopperTransfer engine,
                       Supplier<Tag> snapshot, Supplier<Tag> evidence) {
        Entry known = entries.get(id);
        // An id not yet journaled is created here, so retain can also add an entry on its own.
        if (known != null && !known.at(dimension, pos)) return;
        put(id, new Entry(dimension, pos, snapshot.get(), evidence.get()));
    }

    /** Only a real change marks the journal dirty, so an idle world does not rewrite it. */
    private void put(UUID id, Entry entry) {
        // entries.put returns the previous entry; a first insert returns null, which never equals
        // the new record, so it always marks the data dirty.
        if (entry.equals(entries.put(id, entry))) return;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag hoppers = new ListTag();
        entries.forEach((id, entry) -> {
            CompoundTag hopper = new CompoundTag();
            hopper.m_128362_("Id", id);
            hopper.m_128359_("Dimension", entry.dimension());
            hopper.m_128405_("X", entry.pos().m_123341_());
            hopper.m_128405_("Y", entry.pos().m_123342_());
            hopper.m_128405_("Z", entry.pos().m_123343_());
            hopper.m_128365_("State", entry.state().m_6426_());
            hopper.m_128365_("Evidence", entry.evidence().m_6426_());
            hoppers.add(hopper);
        });
        tag.m_128365_("Hoppers", hoppers);
        return tag;
    }

    static ForgeHopperCustody load(CompoundTag tag) {
        ForgeHopperCustody custody = new ForgeHopperCustody();
        ListTag hoppers = tag.m_128437_("Hoppers", Tag.TAG_COMPOUND);
        for (int i = 0; i < hoppers.size(); i++) {
            CompoundTag hopper = hoppers.m_128728_(i);
            // Entries without an Id or a State are dropped on load; a missing Evidence becomes an
            // empty compound.
            if (!hopper.m_128403_("Id") || !hopper.m_128441_("State")) continue;
            BlockPos pos = new BlockPos(hopper.m_128451_("X"), hopper.m_128451_("Y"), hopper.m_128451_("Z"));
            Tag evidence = hopper.m_128441_("Evidence") ? hopper.m_128423_("Evidence") : new CompoundTag();
            custody.entries.put(hopper.m_128342_("Id"),
                    new Entry(hopper.m_128461_("Dimension"), pos, hopper.m_128423_("State"), evidence));
        }
        return custody;
    }
}
