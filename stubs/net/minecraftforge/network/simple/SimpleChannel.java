// Stand-in for Forge's SimpleChannel. The client and the server run in one process here: a message
// is encoded to bytes, and the handler registered for its class and direction gets the message
// decoded from them, as it would on the other side of a connection.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class SimpleChannel {
    private record Handler(NetworkDirection direction, BiConsumer<Object, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, Object> decoder, BiConsumer<Object, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Handler> handlers = new HashMap<>();
    private final Map<Integer, Class<?>> indexes = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type, index, direction);
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(Class<M> type, int index, NetworkDirection direction) {
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        @SuppressWarnings("unchecked")
        public void add() {
            if (indexes.putIfAbsent(index, type) != null || handlers.containsKey(type))
                throw new IllegalStateException("Message index or class registered twice on " + name);
            handlers.put(type, new Handler(direction, (BiConsumer<Object, FriendlyByteBuf>) (BiConsumer<?, ?>) encoder,
                    (Function<FriendlyByteBuf, Object>) (Function<?, ?>) decoder,
                    (BiConsumer<Object, Supplier<NetworkEvent.Context>>) (BiConsumer<?, ?>) consumer));
        }
    }

    private void deliver(Object message, NetworkDirection direction) {
        Handler handler = handlers.get(message.getClass());
        if (handler == null || handler.direction() != direction)
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " for " + direction + " on " + name);
        // Without an encoder nothing of the message is sent, and without a decoder nothing is rebuilt.
        if (handler.encoder() == null || handler.decoder() == null)
            throw new IllegalStateException("Message " + message.getClass().getName() + " has no encoder or decoder on " + name);
        FriendlyByteBuf bytes = new FriendlyByteBuf();
        handler.encoder().accept(message, bytes);
        Object received = handler.decoder().apply(bytes);
        NetworkEvent.Context context = new NetworkEvent.Context();
        // The consumer runs at once on the caller's thread, before sendToServer or send returns,
        // while Forge queues consumerMainThread handlers onto the receiving side's main thread.
        handler.consumer().accept(received, () -> context);
    }

    public void sendToServer(Object message) { deliver(message, NetworkDirection.PLAY_TO_SERVER); }

    /** The one client of this process is reached only through a player target. */
    public void send(PacketDistributor.PacketTarget target, Object message) {
        // Any other target object is dropped without error, unlike Forge, where each
        // PacketDistributor target sends to its own set of connections.
        if (target.target() instanceof ServerPlayer) deliver(message, NetworkDirection.PLAY_TO_CLIENT);
    }
}
