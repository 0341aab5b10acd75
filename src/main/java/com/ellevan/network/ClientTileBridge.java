/*
 * Holds one static applier, and every received tile snapshot is passed to it through apply.
 * setApplier swaps in a new handler.
 */
package com.ellevan.network;

import net.minecraft.resources.Identifier;

/**
 * Forwards incoming server snapshots to a replaceable applier; does nothing until one is set.
 */
public final class ClientTileBridge {
    @FunctionalInterface
    public interface Applier {
        void apply(Identifier dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot);
    }

    /**
     * Starts as a no-op, so tiles that arrive before setApplier is called are dropped instead of
     * hitting a null reference.
     */
    private static Applier applier = (dimension, chunkX, chunkZ, timestamp, compressedSnapshot) -> {};

    private ClientTileBridge() {
    }

    public static void setApplier(Applier next) {
        // Passing null restores the no-op rather than storing null, so apply never needs a null
        // check.
        applier = next == null ? (dimension, chunkX, chunkZ, timestamp, compressedSnapshot) -> {} : next;
    }

    public static void apply(Identifier dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        applier.apply(dimension, chunkX, chunkZ, timestamp, compressedSnapshot);
    }
}
