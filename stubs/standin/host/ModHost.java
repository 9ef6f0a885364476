// Stand-in for Forge's mod loader and the Minecraft game around it. Once per JVM it applies the
// mod's Mixin config, loads the storage mod, finds the @Mod class and its @EventBusSubscriber
// classes in the folder or jar that holds META-INF/mods.toml, constructs the mod, fills the
// registries and runs the client setup. It then starts, ticks, saves and stops servers on world
// folders, with one player on the server and its client in this process.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModHost {
    /** The storage mod that this mod depends on, loaded before it. */
    private static final String STORAGE_MOD = "com.tom.storagemod.StorageMod";
    private static ModHost instance;

    private final IEventBus modBus = new IEventBus();
    private MinecraftServer server;
    private ServerPlayer player;

    public static synchronized ModHost get() {
        if (instance == null) instance = new ModHost();
        return instance;
    }

    private ModHost() {
        try {
            Path root = modRoot();
            String toml = Files.readString(root.resolve("META-INF/mods.toml"), StandardCharsets.UTF_8);
            String modId = value(toml, "modId");
            MixinAgent.install(value(toml, "config"));
            Class.forName(STORAGE_MOD);
            MixinAgent.check();
            boolean constructed = false;
            for (Map.Entry<String, String> found : annotated(root).entrySet()) {
                Class<?> type = Class.forName(found.getKey());
                if (found.getValue().equals("Mod") && modId.equals(type.getAnnotation(Mod.class).value())) {
                    FMLJavaModLoadingContext.setCurrent(new FMLJavaModLoadingContext(modBus));
                    try {
                        type.getConstructor().newInstance();
                        constructed = true;
                    } finally {
                        FMLJavaModLoadingContext.setCurrent(null);
                    }
                } else if (found.getValue().equals("EventBusSubscriber")) {
                    // When the annotation leaves modid out it reads as an empty string, so the
                    // class is skipped here, while Forge treats such a subscriber as belonging to
                    // the mod that holds it.
                    Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    // The game runs as a client, which holds the server too.
                    if (modId.equals(subscriber.modid()) && Arrays.asList(subscriber.value()).contains(Dist.CLIENT))
                        (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
                }
            }
            if (!constructed) throw new IllegalStateException("No @Mod class for " + modId + " under " + root);
            // Only these four registries are filled, in this order, while Forge posts
            // RegisterEvent for every registry, so a DeferredRegister for any other registry never
            // gets values here.
            modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
            modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
            modBus.post(new RegisterEvent(ForgeRegistries.BLOCK_ENTITY_TYPES));
            modBus.post(new RegisterEvent(ForgeRegistries.MENU_TYPES));
            // No other lifecycle event is posted here, unlike Forge, which posts
            // FMLCommonSetupEvent before client setup.
            modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException | URISyntaxException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    /** The folder (or the root of the jar) that holds the mod's mods.toml. */
    private static Path modRoot() throws IOException, URISyntaxException {
        URL toml = ModHost.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/mods.toml on the class path");
        if (toml.getProtocol().equals("jar")) return FileSystems.newFileSystem(toml.toURI(), Map.of()).getPath("/");
        return Path.of(toml.toURI()).getParent().getParent();
    }

    private static String value(String toml, String key) {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        if (!matcher.find()) throw new IllegalStateException("mods.toml has no " + key);
        return matcher.group(1);
    }

    /** Class names with @Mod or @Mod.EventBusSubscriber, read from the class files without loading them. */
    private static Map<String, String> annotated(Path root) throws IOException {
        Map<String, String> found = new java.util.LinkedHashMap<>();
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = new ArrayList<>(files.filter(file -> file.toString().endsWith(".class")).sorted().toList());
        }
        for (Path file : classes) {
            try (InputStream in = Files.newInputStream(file)) {
                ClassReader reader = new ClassReader(in.readAllBytes());
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod;")) found.put(reader.getClassName().replace('/', '.'), "Mod");
                        if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;"))
                            found.put(reader.getClassName().replace('/', '.'), "EventBusSubscriber");
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
        return found;
    }

    /** Starts a server on a world folder; its player joins, and the client gets its own player. */
    public MinecraftServer startServer(Path worldFolder) {
        if (server != null) throw new IllegalStateException("A server is running");
        try {
            server = new MinecraftServer(worldFolder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player = new ServerPlayer(server.m_129783_());
        Minecraft.m_91087_().f_91074_ = new LocalPlayer();
        // Only ServerStartedEvent is posted, while Forge posts ServerAboutToStartEvent and
        // ServerStartingEvent before it.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public MinecraftServer server() { return server; }

    /** The server's player, whose client is this process's Minecraft. */
    public ServerPlayer player() { return player; }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
        MixinAgent.check();
    }

    public void save() { server.saveAll(); }

    /** The game posts stopping, then saves the world one last time. */
    public void stopServer() {
        MinecraftServer stopping = server;
        server = null;
        player = null;
        Minecraft.m_91087_().f_91074_ = null;
        Minecraft.m_91087_().m_91152_(null);
        // No ServerStoppedEvent follows here, unlike Forge, which posts it once the server has
        // shut down.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(stopping));
        stopping.saveAll();
    }
}
