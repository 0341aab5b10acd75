/*
 * Serializes a list of TileEntry records into a class_2540 buffer as a count followed by each
 * entry's fields, and decode rebuilds the list from that same layout. The per-entry field order in
 * encode and decode must stay in step, and it matches ChunkTileUpdatePacket.
 */
package com.ellevan.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

public final class ChunkTileBatchPacket {
    private final List<ChunkTileUpdatePacket.TileEntry> tiles;

    public ChunkTileBatchPacket(List<ChunkTileUpdatePacket.TileEntry> tiles) {
        // List.copyOf makes the held list unmodifiable and throws on null elements, so neither
        // caller-built nor decoded batches can change after construction.
        this.tiles = List.copyOf(tiles);
    }

    public List<ChunkTileUpdatePacket.TileEntry> tiles() {
        return tiles;
    }

    public static void encode(ChunkTileBatchPacket packet, class_2540 buf) {
        buf.method_10804(packet.tiles.size());
        for (ChunkTileUpdatePacket.TileEntry tile : packet.tiles) {
            buf.method_10812(tile.dimension());
            buf.method_10804(tile.chunkX());
            buf.method_10804(tile.chunkZ());
            buf.writeLong(tile.timestamp());
            buf.method_10813(tile.compressedSnapshot());
        }
    }

    public static ChunkTileBatchPacket decode(class_2540 buf) {
        int count = buf.method_10816();
        // The count is bounded by readableBytes before it sizes the ArrayList, so a negative or
        // oversized count fails here rather than at allocation.
        if (count < 0 || count > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid tile count: " + count);
        }
        List<ChunkTileUpdatePacket.TileEntry> tiles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            tiles.add(new ChunkTileUpdatePacket.TileEntry(
                    buf.method_10810(),
                    buf.method_10816(),
                    buf.method_10816(),
                    buf.readLong(),
                    buf.method_10803(524288)
            ));
        }
        return new ChunkTileBatchPacket(tiles);
    }
}
