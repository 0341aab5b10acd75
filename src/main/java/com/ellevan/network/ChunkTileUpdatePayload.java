/*
 * Defines the packet for one chunk's compressed snapshot, tagged with dimension, chunk coordinates
 * and timestamp. It also defines the plain TileEntry record with the same fields, which the batch
 * payload lists. The codec writes an identifier, two varints, a long and a length-prefixed byte
 * array, and reads them back in that order.
 */
package com.ellevan.network;

import com.ellevan.util.SnapshotCompression;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChunkTileUpdatePayload(
        Identifier dimension,
        int chunkX,
        int chunkZ,
        long timestamp,
        byte[] compressedSnapshot
) implements CustomPacketPayload {

    public static final Type<ChunkTileUpdatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ellevan", "chunk_tile"));

    public static final StreamCodec<FriendlyByteBuf, ChunkTileUpdatePayload> STREAM_CODEC = StreamCodec.of(
            ChunkTileUpdatePayload::encode,
            ChunkTileUpdatePayload::decode
    );

    private static void encode(FriendlyByteBuf buf, ChunkTileUpdatePayload payload) {
        buf.writeIdentifier(payload.dimension);
        buf.writeVarInt(payload.chunkX);
        buf.writeVarInt(payload.chunkZ);
        buf.writeLong(payload.timestamp);
        buf.writeByteArray(payload.compressedSnapshot);
    }

    /**
     * The record's component order matches the write order, so the arguments read the fields in
     * sequence. The snapshot read is capped at the compression limit.
     */
    private static ChunkTileUpdatePayload decode(FriendlyByteBuf buf) {
        return new ChunkTileUpdatePayload(
                buf.readIdentifier(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readLong(),
                buf.readByteArray(SnapshotCompression.MAX_COMPRESSED_BYTES)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Holds the same fields as the payload but is not a packet itself, so lists of tiles can be
     * encoded inside ChunkTileBatchPayload.
     */
    public record TileEntry(
            Identifier dimension,
            int chunkX,
            int chunkZ,
            long timestamp,
            byte[] compressedSnapshot
    ) {
    }
}
