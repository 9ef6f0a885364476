// Stand-in for Minecraft's Inventory: the player's inventory, as handed to menus and screens.
package net.minecraft.world.entity.player;

public final class Inventory {
    public final Player f_35978_;

    public Inventory(Player player) { this.f_35978_ = player; }
}
