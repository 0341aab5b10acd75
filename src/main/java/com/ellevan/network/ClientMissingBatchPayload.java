/*
 * Carries a numbered list of chunk keys from client to server, where the handler passes it on to
 * the catch-up queue. To save space, encode first builds a table of the distinct dimensions in
 * first-seen order. It then writes each key as an index into that table plus its chunk
 * coordinates. Decode reads the table and then the keys, checking the table size, the key count
 * and every index before use.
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

public record ClientMissingBatchPayload(
        int batchId,
        List<ClientMissingBatchPayload.Key> keys
) implements CustomPacketPayload {

    public static final Type<ClientMissingBatchPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ellevan", "missing_batch"));
    public static final int MAX_KEYS = 1000;

    public static final StreamCodec<FriendlyByteBuf, ClientMissingBatchPayload> STREAM_CODEC = StreamCodec.of(
            ClientMissingBatchPayload::encode,
            ClientMissingBatchPayload::decode
    );

    private static void encode(FriendlyByteBuf buf, ClientMissingBatchPayload payload) {
        buf.writeVarInt(payload.batchId);
        List<Key> keys = payload.keys;
        // Keys past MAX_KEYS are dropped without error, so this encoder never produces a count
        // that decode would reject.
        int count = Math.min(keys.size(), MAX_KEYS);
        List<Identifier> dims = new ArrayList<>();
        Map<Identifier, Integer> dimIndex = new HashMap<>();
        for (int i = 0; i < count; i++) {
            Identifier dim = keys.get(i).dimension();
            // A dimension is added to dims only the first time it appears, so its map value equals
            // its position in the list. For keys in dimensions A, B, A the table is [A, B] and the
            // written indexes are 0, 1, 0.
            dimIndex.computeIfAbsent(dim, d -> {
                dims.add(d);
                return dims.size() - 1;
            });
        }
        buf.writeVarInt(dims.size());
        for (Identifier dim : dims) buf.writeIdentifier(dim);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Key key = keys.get(i);
            // The map holds every dimension among the first count keys, so this lookup always
            // finds a value.
            buf.writeVarInt(dimIndex.get(key.dimension()));
            buf.writeVarInt(key.chunkX());
            buf.writeVarInt(key.chunkZ());
        }
    }

    private static ClientMissingBatchPayload decode(FriendlyByteBuf buf) {
        int batchId = buf.readVarInt();
        int dimCount = buf.readVarInt();
        // The dimension table is capped at 512 so a bad count cannot drive a large allocation or a
        // long read loop.
        if (dimCount < 0 || dimCount > 512) {
            throw new IllegalArgumentException("Invalid missing dim count: " + dimCount);
        }
        List<Identifier> dims = new ArrayList<>(dimCount);
        for (int i = 0; i < dimCount; i++) {
            dims.add(buf.readIdentifier());
        }
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_KEYS) {
            throw new IllegalArgumentException("Invalid missing key count: " + count);
        }
        List<Key> keys = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int di = buf.readVarInt();
            // An out-of-range index would otherwise fail inside List.get; checking here rejects
            // the packet with a clear message.
            if (di < 0 || di >= dims.size()) {
                throw new IllegalArgumentException("Invalid missing dim index: " + di);
            }
            // Chunk X is read before chunk Z, matching encode.
            keys.add(new Key(dims.get(di), buf.readVarInt(), buf.readVarInt()));
        }
        return new ClientMissingBatchPayload(batchId, keys);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Key(Identifier dimension, int chunkX, int chunkZ) {
    }
}
