// Stand-in for Forge's NetworkEvent: the context a message handler gets.
package net.minecraftforge.network;

public final class NetworkEvent {
    private NetworkEvent() {}

    /** Carries nothing here: the mod's handlers don't read it. */
    public static final class Context {}
}
