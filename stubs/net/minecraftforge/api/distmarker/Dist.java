// Stand-in for Forge's Dist: which kind of game the mod runs in.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
