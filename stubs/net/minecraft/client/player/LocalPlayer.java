// Stand-in for Minecraft's LocalPlayer: the client's own player (it has no client level here).
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {}
