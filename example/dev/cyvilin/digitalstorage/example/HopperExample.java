/*
 * Plays the mod through from a fresh world: a chest above an advanced hopper above a second chest,
 * a player using the hopper with stone, ticks, a save and restart, then the storage menu opened
 * and fed a state from the server. Each step prints what it reads back from the level, the player
 * or the saved files, so the printed lines show the game's actual results. The world folder is
 * kept for the whole run, so the restart in step 6 loads what step 5 saved, and step 8 reads the
 * storage file left by the last stop.
 */
package dev.cyvilin.digitalstorage.example;

import dev.cyvilin.digitalstorage.forge.ForgeDigitalStorage;
import dev.cyvilin.digitalstorage.forge.ForgeScreenNetworking;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenHandler;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenProtocol;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.PacketDistributor;

import standin.host.ModHost;

/**
 * Runs the mod the way a player meets it: a chest, an advanced hopper under it with a filter, a
 * chest under that, a restart, and the storage menu. Each line it prints is read back from the
 * game, not from what the example meant to do.
 */
public final class HopperExample {
    /**
     * One column: TOP and BOTTOM are chests at y 65 and 63, and the hopper sits between them at y
     * 64.
     */
    private static final BlockPos TOP = new BlockPos(0, 65, 0), HOPPER = new BlockPos(0, 64, 0), BOTTOM = new BlockPos(0, 63, 0);

    public static void main(String[] args) throws IOException {
        Path world = Path.of("target", "example-world");
        // Removes any world left by an earlier run, so no saved storage or hopper journal from it
        // is loaded.
        delete(world);
        ModHost host = ModHost.get();
        say("1. loaded the mod: " + ForgeDigitalStorage.ADVANCED_HOPPER.getId() + ", menu " + ForgeDigitalStorage.MENU.getId());

        ServerLevel level = host.startServer(world).m_129783_();
        level.m_46597_(TOP, Blocks.CHEST.m_49966_());
        level.m_46597_(BOTTOM, Blocks.CHEST.m_49966_());
        // The top chest starts with 5 stone in slot 0 and 3 dirt in slot 1; step 6 later adds 2
        // stone in slot 2.
        chest(level, TOP).setStackInSlot(0, new ItemStack(Items.STONE, 5));
        chest(level, TOP).setStackInSlot(1, new ItemStack(Items.DIRT, 3));
        level.m_46597_(HOPPER, ForgeDigitalStorage.ADVANCED_HOPPER.get().m_49966_());
        say("2. placed: top chest " + items(level, TOP) + ", hopper at " + HOPPER + ", bottom chest " + items(level, BOTTOM));

        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        level.m_8055_(HOPPER).m_60664_(level, host.player(), InteractionHand.MAIN_HAND, new BlockHitResult(HOPPER, Direction.UP));
        List<Component> messages = host.player().messages();
        // Reads the newest message the player received; with no messages, get(size - 1) throws, so
        // this step needs the hopper use to have sent one.
        say("3. player used the hopper with stone: \"" + messages.get(messages.size() - 1).getString() + "\", hand keeps " + host.player().m_21120_(InteractionHand.MAIN_HAND));

        host.tick(40);
        say("4. after 40 ticks: top chest " + items(level, TOP) + ", bottom chest " + items(level, BOTTOM));

        host.save();
        say("5. saved; the hopper's saved keys: " + level.m_7702_(HOPPER).m_187480_().m_128431_());
        host.stopServer();
        // The level is taken again from the restarted server, so later reads see the reloaded
        // world and not the level of the stopped server.
        level = host.startServer(world).m_129783_();
        chest(level, TOP).setStackInSlot(2, new ItemStack(Items.STONE, 2));
        host.tick(40);
        say("6. restarted, added 2 stone, 40 ticks: top chest " + items(level, TOP) + ", bottom chest " + items(level, BOTTOM));

        MenuScreens.m_96201_(ForgeDigitalStorage.MENU.get(), Minecraft.m_91087_(), 1, Component.m_237113_("Digital Storage"));
        // The cast throws ClassCastException if the menu found here is not a
        // DigitalStorageScreenHandler.
        DigitalStorageScreenHandler menu = (DigitalStorageScreenHandler) Minecraft.m_91087_().f_91074_.f_36096_;
        CompoundTag state = new CompoundTag();
        state.m_128405_("BottomChestItems", count(chest(level, BOTTOM)));
        // The update carries the menu's sync id, so the client can match it to this menu; the
        // state holds only the bottom chest's item total.
        ForgeScreenNetworking.CHANNEL.send(PacketDistributor.PLAYER.with(host::player),
                new DigitalStorageScreenProtocol.StateUpdate(menu.f_38840_, state));
        say("7. client opened the storage menu (sync id " + menu.f_38840_ + ", screen " + Minecraft.m_91087_().f_91080_.getClass().getSimpleName()
                + "); the server sent it a state; the menu holds " + menu.syncedState());

        host.stopServer();
        Path storage = world.resolve("data").resolve("digitalstorage.dat");
        // Reads the file back from disk after the stop and prints only its data compound.
        say("8. stopped; " + storage + " is " + Files.size(storage) + " bytes, holding " + NbtIo.m_128937_(storage.toFile()).m_128469_("data"));
    }

    /**
     * Every helper below assumes a chest block entity at pos; any other entity fails the cast.
     */
    private static ItemStackHandler chest(ServerLevel level, BlockPos pos) { return ((ChestBlockEntity) level.m_7702_(pos)).items(); }

    private static List<ItemStack> items(ServerLevel level, BlockPos pos) {
        List<ItemStack> stacks = new ArrayList<>();
        IItemHandler items = chest(level, pos);
        // Skips slots whose stack passes m_41619_, so the list holds only the remaining stacks, in
        // slot order.
        for (int slot = 0; slot < items.getSlots(); slot++) if (!items.getStackInSlot(slot).m_41619_()) stacks.add(items.getStackInSlot(slot));
        return stacks;
    }

    private static int count(IItemHandler items) {
        int count = 0;
        // Sums m_41613_ over every slot; slots holding 5 and 2 give 7.
        for (int slot = 0; slot < items.getSlots(); slot++) count += items.getStackInSlot(slot).m_41613_();
        return count;
    }

    private static void say(String line) { System.out.println(line); }

    private static void delete(Path folder) throws IOException {
        if (!Files.exists(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse path order puts every file before the folder holding it, since a child path
            // sorts after its parent, so each folder is already empty when it is deleted.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }
}
