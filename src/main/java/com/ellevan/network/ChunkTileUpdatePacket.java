/*
 * Holds one chunk tile (dimension, chunk coordinates, timestamp and a byte array) and writes it to
 * or reads it from a class_2540 buffer. It uses the same field order that ChunkTileBatchPacket
 * writes per entry, and TileEntry is the record form of those same fields.
 */
package com.ellevan.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class ChunkTileUpdatePacket {
    private final class_2960 dimension;
    private final int chunkX;
    private final int chunkZ;
    private final long timestamp;
    /**
     * The array is stored and returned exactly as given, with no copy, so the caller and this
     * object share one array.
     */
    private final byte[] compressedSnapshot;

    public ChunkTileUpdatePacket(class_2960 dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        this.dimension = dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.timestamp = timestamp;
        this.compressedSnapshot = compressedSnapshot;
    }

    public class_2960 dimension() {
        return dimension;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public long timestamp() {
        return timestamp;
    }

    public byte[] compressedSnapshot() {
        return compressedSnapshot;
    }

    public static void encode(ChunkTileUpdatePacket packet, class_2540 buf) {
        buf.method_10812(packet.dimension);
        buf.method_10804(packet.chunkX);
        buf.method_10804(packet.chunkZ);
        buf.writeLong(packet.timestamp);
        buf.method_10813(packet.compressedSnapshot);
    }

    /**
     * Java evaluates arguments left to right, so the reads happen in the order encode wrote them:
     * dimension, chunkX, chunkZ, timestamp, then the snapshot.
     */
    public static ChunkTileUpdatePacket decode(class_2540 buf) {
        return new ChunkTileUpdatePacket(
                buf.method_10810(),
                buf.method_10816(),
                buf.method_10816(),
                buf.readLong(),
                buf.method_10803(524288)
        );
    }

    public record TileEntry(class_2960 dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
    }
}
