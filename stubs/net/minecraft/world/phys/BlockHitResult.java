// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: where a player's use hit a block.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record BlockHitResult(BlockPos pos, Direction face) {}
