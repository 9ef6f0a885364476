// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind, known by its registry id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Item {
    /**
     * Always 64 here; Minecraft's Item takes its stack limit from the properties it was made with.
     */
    public int m_41459_() { return 64; }

    /** The translation key, e.g. item.minecraft.stone. */
    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }
}
