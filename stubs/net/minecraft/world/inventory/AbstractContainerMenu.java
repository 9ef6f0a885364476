// Stand-in for Minecraft's AbstractContainerMenu: an open menu, known to both sides by its id.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    private final MenuType<?> type;
    public final int f_38840_;

    protected AbstractContainerMenu(MenuType<?> type, int containerId) {
        this.type = type;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() { return type; }
}
