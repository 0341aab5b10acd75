/*
 * Carries one batch of entries with a batch id and the boolean last, each entry being a dimension,
 * chunk coordinates and a timestamp. encode writes the id, then last, then a table of the distinct
 * dimensions used, then each entry with its dimension given as an index into that table. decode
 * reads in that same order and checks the table size, the entry count and every index. The layout
 * mirrors ClientMissingBatchPacket, with the added flag and a timestamp per entry.
 */
package com.ellevan.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class ServerCatalogBatchPacket {
    public static final int MAX_ENTRIES = 1000;
    private final int batchId;
    private final boolean last;
    private final List<Entry> entries;

    public ServerCatalogBatchPacket(int batchId, boolean last, List<Entry> entries) {
        this.batchId = batchId;
        this.last = last;
        this.entries = List.copyOf(entries);
    }

    public int batchId() {
        return batchId;
    }

    public boolean last() {
        return last;
    }

    public List<Entry> entries() {
        return entries;
    }

    public static void encode(ServerCatalogBatchPacket packet, class_2540 buf) {
        buf.method_10804(packet.batchId);
        // last sits between the id and the dimension table, so decode must read it in that exact
        // position.
        buf.writeBoolean(packet.last);
        List<Entry> entries = packet.entries;
        // At most MAX_ENTRIES entries are written: 2500 entries send only the first 1000, and last
        // is written unchanged whether or not entries were dropped.
        int count = Math.min(entries.size(), MAX_ENTRIES);
        // Dimensions are written once up front and referenced by index per entry
        List<class_2960> dims = new ArrayList<>();
        Map<class_2960, Integer> dimIndex = new HashMap<>();
        for (int i = 0; i < count; i++) {
            class_2960 dim = entries.get(i).dimension();
            // Indices follow first-seen order, so entries in dimensions A, B, A write indices 0,
            // 1, 0 against a two-entry table.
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
            Entry entry = entries.get(i);
            // dimIndex holds every dimension among the first count entries, so this lookup cannot
            // return null.
            buf.method_10804(dimIndex.get(entry.dimension()));
            buf.method_10804(entry.chunkX());
            buf.method_10804(entry.chunkZ());
            buf.writeLong(entry.timestamp());
        }
    }

    public static ServerCatalogBatchPacket decode(class_2540 buf) {
        int batchId = buf.method_10816();
        boolean last = buf.readBoolean();
        int dimCount = buf.method_10816();
        // A negative count or one above 512 is rejected before any dimension is read or any list
        // is sized.
        if (dimCount < 0 || dimCount > 512) {
            throw new IllegalArgumentException("Invalid catalog dim count: " + dimCount);
        }
        List<class_2960> dims = new ArrayList<>(dimCount);
        for (int i = 0; i < dimCount; i++) {
            dims.add(buf.method_10810());
        }
        int count = buf.method_10816();
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid catalog entry count: " + count);
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int di = buf.method_10816();
            // An index outside the table just read means the buffer does not match encode's
            // layout.
            if (di < 0 || di >= dims.size()) {
                throw new IllegalArgumentException("Invalid catalog dim index: " + di);
            }
            // Arguments are evaluated left to right, so chunkX, chunkZ and then the timestamp long
            // are read in the order encode wrote them.
            entries.add(new Entry(dims.get(di), buf.method_10816(), buf.method_10816(), buf.readLong()));
        }
        return new ServerCatalogBatchPacket(batchId, last, entries);
    }

    public record Entry(class_2960 dimension, int chunkX, int chunkZ, long timestamp) {
    }
}
