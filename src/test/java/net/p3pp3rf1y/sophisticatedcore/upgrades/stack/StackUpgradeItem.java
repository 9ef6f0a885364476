// Test stand-in for Sophisticated Core's stack upgrade item: the guard knows it by this exact class name.
package net.p3pp3rf1y.sophisticatedcore.upgrades.stack;

import net.minecraft.world.item.Item;

/**
 * Adds no members, so in every call it behaves like a plain Item.
 */
public class StackUpgradeItem extends Item {
}
