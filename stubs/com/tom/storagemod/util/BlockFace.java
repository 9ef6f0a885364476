// Stand-in for the storage mod's BlockFace: the face of the block a filter looks at.
package com.tom.storagemod.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public record BlockFace(Level level, BlockPos pos, Direction side) {
    /** The block that the given side of pos touches, seen from that block. */
    public static BlockFace touching(Level level, BlockPos pos, Direction side) {
        return new BlockFace(level, pos.m_121945_(side), side.m_122424_());
    }
}
