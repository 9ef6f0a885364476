// Stand-in for Forge's FMLJavaModLoadingContext: hands the mod being constructed its mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public final class FMLJavaModLoadingContext {
    /**
     * One static slot shared by all threads, unlike Forge's thread-local loading context.
     */
    private static FMLJavaModLoadingContext current;
    private final IEventBus modBus;

    public FMLJavaModLoadingContext(IEventBus modBus) { this.modBus = modBus; }

    /** Set by the loader while it constructs a mod. */
    public static void setCurrent(FMLJavaModLoadingContext context) { current = context; }

    public static FMLJavaModLoadingContext get() { return current; }

    public IEventBus getModEventBus() { return modBus; }
}
