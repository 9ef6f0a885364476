// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: names a level (dimension).
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) { this.location = location; }

    public ResourceLocation m_135782_() { return location; }

    /**
     * Gives just the location; Minecraft's form also names the registry.
     */
    @Override public String toString() { return location.toString(); }
}
