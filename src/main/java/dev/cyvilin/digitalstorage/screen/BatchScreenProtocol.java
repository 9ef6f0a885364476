/*
 * Defines the two records of a batch transfer from the screen: a request carrying a batch tag, and
 * a reply carrying a result tag for a given menu.
 */
package dev.cyvilin.digitalstorage.screen;

import net.minecraft.nbt.CompoundTag;

/**
 * A batch transfer asked for from the storage screen, and the server's answer to it.
 */
public final class BatchScreenProtocol {
    private BatchScreenProtocol() {}

    public record Request(CompoundTag batch) {}

    /**
     * Carries the menu's sync id for the same reason as a state update: the answer may arrive
     * after its menu was closed.
     */
    public record Reply(int syncId, CompoundTag result) {}
}
