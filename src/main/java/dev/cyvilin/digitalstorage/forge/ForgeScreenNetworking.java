/*
 * Creates the mod's network channel and registers its two server-to-client messages: a full state
 * update for the storage menu and a batch reply. Each message writes the menu's sync id and then a
 * compound tag, and its decoder reads them back in that order before the client applies it on the
 * main thread.
 */
package dev.cyvilin.digitalstorage.forge;

import dev.cyvilin.digitalstorage.DigitalStorage;
import dev.cyvilin.digitalstorage.screen.BatchScreenProtocol;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenProtocol;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The channel between the storage screen and the server.
 */
public final class ForgeScreenNetworking {
    /**
     * Both sides must run the same protocol, since the messages carry no version of their own.
     */
    private static final String VERSION = "1";
    /**
     * The three version suppliers let the channel connect only when both sides report exactly
     * VERSION.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(DigitalStorage.id("screen"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    private ForgeScreenNetworking() {}

    /**
     * The handlers call ForgeClient only inside their lambdas, so a dedicated server, which never
     * receives client-bound messages, never loads that client-only class.
     */
    public static void register() {
        // Discriminators 0 and 1 name the messages on the wire, so each must stay unique within
        // the channel and match on both sides.
        CHANNEL.messageBuilder(DigitalStorageScreenProtocol.StateUpdate.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((update, buf) -> buf.m_130130_(update.syncId()).m_130079_(update.state()))
                .decoder(buf -> new DigitalStorageScreenProtocol.StateUpdate(buf.m_130242_(), buf.m_130260_()))
                .consumerMainThread((update, context) -> ForgeClient.apply(update))
                .add();
        CHANNEL.messageBuilder(BatchScreenProtocol.Reply.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((reply, buf) -> buf.m_130130_(reply.syncId()).m_130079_(reply.result()))
                .decoder(buf -> new BatchScreenProtocol.Reply(buf.m_130242_(), buf.m_130260_()))
                .consumerMainThread((reply, context) -> ForgeClient.applyBatch(reply))
                .add();
    }
}
