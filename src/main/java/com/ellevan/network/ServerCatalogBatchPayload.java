/*
 * Encode writes the batch number and final-page flag before the entries. Like the missing-key
 * payload, it then writes a table of distinct dimensions in first-seen order, followed by each
 * entry as an index into that table plus coordinates and timestamp. Decode validates the table
 * size, the entry count and every index, and the client receiver hands decoded batches to
 * CatalogSync.
 */
package com.ellevan.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -> client catalog/presence payload. No tile bodies, only metadata entries.
 */
public record ServerCatalogBatchPayload(
        int batchId,
        boolean last,
        List<ServerCatalogBatchPayload.Entry> entries
) implements CustomPacketPayload {

    public static final Type<ServerCatalogBatchPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ellevan", "catalog_batch"));
    public static final int MAX_ENTRIES = 1000;

    public static final StreamCodec<FriendlyByteBuf, ServerCatalogBatchPayload> STREAM_CODEC = StreamCodec.of(
            ServerCatalogBatchPayload::encode,
            ServerCatalogBatchPayload::decode
    );

    private static void encode(FriendlyByteBuf buf, ServerCatalogBatchPayload payload) {
        buf.writeVarInt(payload.batchId);
        buf.writeBoolean(payload.last);
        List<Entry> entries = payload.entries;
        // Entries beyond MAX_ENTRIES are dropped, so a list of 1500 puts 1000 on the wire, with
        // the last flag still as given.
        int count = Math.min(entries.size(), MAX_ENTRIES);
        List<Identifier> dims = new ArrayList<>();
        Map<Identifier, Integer> dimIndex = new HashMap<>();
        for (int i = 0; i < count; i++) {
            Identifier dim = entries.get(i).dimension();
            // The table is built only from the entries actually sent, so a dimension that appears
            // only past the cap is not written.
            dimIndex.computeIfAbsent(dim, d -> {
                dims.add(d);
                return dims.size() - 1;
            });
        }
        buf.writeVarInt(dims.size());
        for (Identifier dim : dims) buf.writeIdentifier(dim);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Entry entry = entries.get(i);
            // dimIndex holds every dimension among the first count entries, so this lookup always
            // finds a value.
            buf.writeVarInt(dimIndex.get(entry.dimension()));
            buf.writeVarInt(entry.chunkX());
            buf.writeVarInt(entry.chunkZ());
            buf.writeLong(entry.timestamp());
        }
    }

    private static ServerCatalogBatchPayload decode(FriendlyByteBuf buf) {
        int batchId = buf.readVarInt();
        boolean last = buf.readBoolean();
        int dimCount = buf.readVarInt();
        // Uses the same 512 cap on dimensions as the missing-batch payload.
        if (dimCount < 0 || dimCount > 512) {
            throw new IllegalArgumentException("Invalid catalog dim count: " + dimCount);
        }
        List<Identifier> dims = new ArrayList<>(dimCount);
        for (int i = 0; i < dimCount; i++) {
            dims.add(buf.readIdentifier());
        }
        int count = buf.readVarInt();
        // This count limit matches the MAX_ENTRIES cap that encode applies.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid catalog entry count: " + count);
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int di = buf.readVarInt();
            // Rejects indexes outside the decoded table before List.get is reached.
            if (di < 0 || di >= dims.size()) {
                throw new IllegalArgumentException("Invalid catalog dim index: " + di);
            }
            // Fields are read as X, Z, then timestamp, matching encode.
            entries.add(new Entry(
                    dims.get(di),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readLong()
            ));
        }
        return new ServerCatalogBatchPayload(batchId, last, entries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(Identifier dimension, int chunkX, int chunkZ, long timestamp) {
    }
}
