// Stand-in for Minecraft's AbstractContainerMenu: an open menu, known to both sides by its id.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int f_38840_;

    /**
     * The type is ignored; Minecraft keeps it.
     */
    protected AbstractContainerMenu(MenuType<?> type, int containerId) {
        this.f_38840_ = containerId;
    }
}
