/*
 * Carries a batch id and a list of dimension-plus-chunk keys. encode writes them to a class_2540
 * buffer as a table of distinct dimensions, followed by keys that refer to that table by index.
 * decode reads the same layout back, rejecting more than 512 dimensions, more than MAX_KEYS keys
 * or any index outside the table.
 */
package com.ellevan.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class ClientMissingBatchPacket {
    public static final int MAX_KEYS = 1000;
    private final int batchId;
    private final List<Key> keys;

    public ClientMissingBatchPacket(int batchId, List<Key> keys) {
        this.batchId = batchId;
        this.keys = List.copyOf(keys);
    }

    public int batchId() {
        return batchId;
    }

    public List<Key> keys() {
        return keys;
    }

    public static void encode(ClientMissingBatchPacket packet, class_2540 buf) {
        buf.method_10804(packet.batchId);
        List<Key> keys = packet.keys;
        // Keys past MAX_KEYS are not written: 1500 keys send only the first 1000, and only the
        // dimensions used by those 1000 enter the table.
        int count = Math.min(keys.size(), MAX_KEYS);
        // Dimensions are written once up front and referenced by index per key
        List<class_2960> dims = new ArrayList<>();
        Map<class_2960, Integer> dimIndex = new HashMap<>();
        for (int i = 0; i < count; i++) {
            class_2960 dim = keys.get(i).dimension();
            // computeIfAbsent gives each distinct dimension the next index in first-seen order, so
            // dims and dimIndex stay aligned. For example, dimensions A, B, A get indices 0, 1, 0
            // and a two-entry table.
            dimIndex.computeIfAbsent(dim, d -> {
                dims.add(d);
                return dims.size() - 1;
            });
        }
        buf.method_10804(dims.size());
        for (class_2960 dim : dims) {
            buf.method_10812(dim);
        }
        buf.method_10804(count);
        for (int i = 0; i < count; i++) {
            Key key = keys.get(i);
            // dimIndex holds every dimension among the first count keys, so this lookup cannot
            // return null.
            buf.method_10804(dimIndex.get(key.dimension()));
            buf.method_10804(key.chunkX());
            buf.method_10804(key.chunkZ());
        }
    }

    public static ClientMissingBatchPacket decode(class_2540 buf) {
        int batchId = buf.method_10816();
        int dimCount = buf.method_10816();
        if (dimCount < 0 || dimCount > 512) {
            throw new IllegalArgumentException("Invalid missing dim count: " + dimCount);
        }
        List<class_2960> dims = new ArrayList<>(dimCount);
        for (int i = 0; i < dimCount; i++) {
            dims.add(buf.method_10810());
        }
        int count = buf.method_10816();
        if (count < 0 || count > MAX_KEYS) {
            throw new IllegalArgumentException("Invalid missing key count: " + count);
        }
        List<Key> keys = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int di = buf.method_10816();
            // An index must point into the table just read; anything else means the buffer does
            // not follow the layout encode writes.
            if (di < 0 || di >= dims.size()) {
                throw new IllegalArgumentException("Invalid missing dim index: " + di);
            }
            // Arguments are evaluated left to right, so chunkX is read before chunkZ, as encode
            // wrote them.
            keys.add(new Key(dims.get(di), buf.method_10816(), buf.method_10816()));
        }
        return new ClientMissingBatchPacket(batchId, keys);
    }

    public record Key(class_2960 dimension, int chunkX, int chunkZ) {
    }
}
