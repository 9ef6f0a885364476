// Stand-in for Minecraft's MenuType: makes the menus of one kind.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }

    private final MenuSupplier<T> factory;

    public MenuType(MenuSupplier<T> factory) { this.factory = factory; }

    public T m_39985_(int containerId, Inventory inventory) { return factory.create(containerId, inventory); }
}
