// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack lying in a level.
package net.minecraft.world.entity.item;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ItemEntity {
    private final ItemStack stack;
    public final double x, y, z;

    /**
     * The level is ignored; Minecraft's entity keeps it.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.stack = stack;
    }

    public ItemStack m_32055_() { return stack; }
}
