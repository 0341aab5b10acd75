/*
 * Serializes a list of known chunks, each a dimension, chunk coordinates and timestamp, to a
 * class_2540 buffer as a count followed by the entries. decode reads the same layout into an
 * unmodifiable list. Both directions cap the list at MAX_KNOWN_ENTRIES.
 */
package com.ellevan.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class ClientSyncHelloPacket {
    public static final int MAX_KNOWN_ENTRIES = 16384;

    private final List<KnownChunk> known;

    public ClientSyncHelloPacket(List<KnownChunk> known) {
        this.known = List.copyOf(known);
    }

    public List<KnownChunk> known() {
        return known;
    }

    public static void encode(ClientSyncHelloPacket packet, class_2540 buf) {
        // Entries beyond the cap are dropped rather than written, so the count sent never exceeds
        // what decode accepts: 20000 entries send only the first 16384.
        int count = Math.min(packet.known.size(), MAX_KNOWN_ENTRIES);
        buf.method_10804(count);
        for (int i = 0; i < count; i++) {
            KnownChunk entry = packet.known.get(i);
            buf.method_10812(entry.dimension());
            buf.method_10804(entry.chunkX());
            buf.method_10804(entry.chunkZ());
            buf.writeLong(entry.timestamp());
        }
    }

    public static ClientSyncHelloPacket decode(class_2540 buf) {
        int count = buf.method_10816();
        // Checked before allocation, so a negative or oversized count cannot size the ArrayList.
        if (count < 0 || count > MAX_KNOWN_ENTRIES) {
            throw new IllegalArgumentException("Invalid known entry count: " + count);
        }
        List<KnownChunk> known = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            known.add(new KnownChunk(
                    buf.method_10810(),
                    buf.method_10816(),
                    buf.method_10816(),
                    buf.readLong()
            ));
        }
        return new ClientSyncHelloPacket(known);
    }

    public record KnownChunk(class_2960 dimension, int chunkX, int chunkZ, long timestamp) {
    }
}
