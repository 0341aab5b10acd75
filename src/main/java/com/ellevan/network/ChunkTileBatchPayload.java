/*
 * Carries several chunk tiles in one custom packet, reusing the TileEntry record of the
 * single-tile payload. Encoding writes a varint count, then for each tile its dimension
 * identifier, chunk X and Z as varints, its timestamp as a long and its length-prefixed compressed
 * bytes. Decoding reads the same fields in the same order, so encode and decode must change
 * together.
 */
package com.ellevan.network;

import com.ellevan.util.SnapshotCompression;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChunkTileBatchPayload(List<ChunkTileUpdatePayload.TileEntry> tiles) implements CustomPacketPayload {
    public static final Type<ChunkTileBatchPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ellevan", "chunk_tile_batch"));

    public static final StreamCodec<FriendlyByteBuf, ChunkTileBatchPayload> STREAM_CODEC = StreamCodec.of(
            ChunkTileBatchPayload::encode,
            ChunkTileBatchPayload::decode
    );

    private static void encode(FriendlyByteBuf buf, ChunkTileBatchPayload payload) {
        // The count is written before any tile so decode can size its list up front.
        buf.writeVarInt(payload.tiles.size());
        for (ChunkTileUpdatePayload.TileEntry tile : payload.tiles) {
            buf.writeIdentifier(tile.dimension());
            buf.writeVarInt(tile.chunkX());
            buf.writeVarInt(tile.chunkZ());
            buf.writeLong(tile.timestamp());
            buf.writeByteArray(tile.compressedSnapshot());
        }
    }

    private static ChunkTileBatchPayload decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Every tile takes more than one byte, so a count above the remaining readable bytes
        // cannot be valid. Rejecting it here keeps a bogus count from allocating a huge list.
        if (count < 0 || count > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid tile batch count: " + count);
        }
        List<ChunkTileUpdatePayload.TileEntry> tiles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Constructor arguments are evaluated left to right, which keeps the reads in the
            // write order. The byte-array read fails on any array longer than the compression
            // limit.
            tiles.add(new ChunkTileUpdatePayload.TileEntry(
                    buf.readIdentifier(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readLong(),
                    buf.readByteArray(SnapshotCompression.MAX_COMPRESSED_BYTES)
            ));
        }
        return new ChunkTileBatchPayload(tiles);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
