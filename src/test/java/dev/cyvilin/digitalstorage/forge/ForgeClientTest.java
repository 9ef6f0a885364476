/*
 * Runs a server on a fresh temporary world for each test and checks the client side of the storage
 * menu. Opening the menu with a sync id must install a DigitalStorageScreenHandler with a
 * DigitalStorageScreen over it. State updates and batch replies sent over
 * ForgeScreenNetworking.CHANNEL must change only the menu whose sync id they carry, and only while
 * that menu is open.
 */
package dev.cyvilin.digitalstorage.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import dev.cyvilin.digitalstorage.client.screen.DigitalStorageScreen;
import dev.cyvilin.digitalstorage.screen.BatchScreenProtocol;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenHandler;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenProtocol;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ModHost;

class ForgeClientTest {
    private final ModHost host = ModHost.get();
    @TempDir Path world;

    @BeforeEach
    void start() {
        // Each test gets its own world directory from TempDir, so nothing carries over between
        // tests.
        host.startServer(world);
    }

    @AfterEach
    void stop() {
        host.stopServer();
    }

    /** Opens the storage menu on the client the way the game does when the server opens it. */
    private DigitalStorageScreenHandler open(int syncId) {
        // The screen is opened through MenuScreens with the registered menu type. The handler is
        // then read back from the client and must be a DigitalStorageScreenHandler.
        MenuScreens.m_96201_(ForgeDigitalStorage.MENU.get(), Minecraft.m_91087_(), syncId, Component.m_237113_("Storage"));
        return assertInstanceOf(DigitalStorageScreenHandler.class, Minecraft.m_91087_().f_91074_.f_36096_);
    }

    private void sendToClient(Object message) {
        // Sent to the host's player through the mod's channel, as the server would send it.
        ForgeScreenNetworking.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player()), message);
    }

    private static CompoundTag tag(int value) {
        CompoundTag tag = new CompoundTag();
        // A distinct Value per message lets each assertion tell which message was applied.
        tag.m_128405_("Value", value);
        return tag;
    }

    @Test
    void clientSetupRegisteredTheStorageScreen() {
        DigitalStorageScreenHandler menu = open(7);
        DigitalStorageScreen screen = assertInstanceOf(DigitalStorageScreen.class, Minecraft.m_91087_().f_91080_);
        // The screen shown is built on the very handler that open returned.
        assertSame(menu, screen.m_6262_());
    }

    @Test
    void serverMessagesReachOnlyTheOpenMenuWithTheirSyncId() {
        DigitalStorageScreenHandler menu = open(3);
        CompoundTag state = tag(1);
        BatchScreenProtocol.Reply reply = new BatchScreenProtocol.Reply(3, tag(2));
        sendToClient(new DigitalStorageScreenProtocol.StateUpdate(3, state));
        sendToClient(reply);
        // The client gets what the bytes on the wire rebuild, not the server's own objects.
        CompoundTag received = menu.syncedState();
        BatchScreenProtocol.Reply receivedReply = menu.batchReply();
        assertEquals(state, received);
        assertEquals(reply, receivedReply);
        assertNotSame(state, received);
        assertNotSame(reply, receivedReply);

        // Meant for another menu, such as one closed before its messages arrived.
        sendToClient(new DigitalStorageScreenProtocol.StateUpdate(4, tag(3)));
        sendToClient(new BatchScreenProtocol.Reply(4, tag(4)));
        // Sync id 4 does not match the open menu's 3, so the last received values stay in place.
        assertSame(received, menu.syncedState());
        assertSame(receivedReply, menu.batchReply());

        // With the menu closed, even its own sync id finds nothing to apply to.
        Minecraft.m_91087_().f_91074_.f_36096_ = null;
        sendToClient(new DigitalStorageScreenProtocol.StateUpdate(3, tag(5)));
        sendToClient(new BatchScreenProtocol.Reply(3, tag(6)));
        // Sync id 3 now matches nothing, so the values from the first pair remain.
        assertSame(received, menu.syncedState());
        assertSame(receivedReply, menu.batchReply());
    }
}
