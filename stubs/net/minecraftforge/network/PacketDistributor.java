// Stand-in for Forge's PacketDistributor: which client a message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /**
     * Only PLAYER here, while Forge also has ALL and others.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public record PacketTarget(Object target) {}

    private PacketDistributor() {}

    public PacketTarget with(Supplier<T> target) { return new PacketTarget(target.get()); }
}
