/*
 * A client-to-server packet listing known chunks, each as a dimension, chunk coordinates and
 * timestamp. Unlike the batch payloads, each entry writes its dimension identifier in full rather
 * than through an index table. On receipt, the server handler starts a catalog sync for the
 * sending player.
 */
package com.ellevan.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClientSyncHelloPayload(List<ClientSyncHelloPayload.KnownChunk> known) implements CustomPacketPayload {

    public static final Type<ClientSyncHelloPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("ellevan", "sync_hello"));
    public static final int MAX_KNOWN_ENTRIES = 16384;

    public static final StreamCodec<FriendlyByteBuf, ClientSyncHelloPayload> STREAM_CODEC = StreamCodec.of(
            ClientSyncHelloPayload::encode,
            ClientSyncHelloPayload::decode
    );

    private static void encode(FriendlyByteBuf buf, ClientSyncHelloPayload payload) {
        List<KnownChunk> known = payload.known;
        // Entries past MAX_KNOWN_ENTRIES are cut off. With 20000 known chunks, only the first
        // 16384 in list order are sent.
        int count = Math.min(known.size(), MAX_KNOWN_ENTRIES);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            KnownChunk entry = known.get(i);
            buf.writeIdentifier(entry.dimension());
            buf.writeVarInt(entry.chunkX());
            buf.writeVarInt(entry.chunkZ());
            buf.writeLong(entry.timestamp());
        }
    }

    private static ClientSyncHelloPayload decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Negative or over-limit counts are rejected before the list is sized, mirroring the cap
        // in encode.
        if (count < 0 || count > MAX_KNOWN_ENTRIES) {
            throw new IllegalArgumentException("Invalid known entry count: " + count);
        }
        List<KnownChunk> known = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            known.add(new KnownChunk(
                    buf.readIdentifier(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readLong()
            ));
        }
        return new ClientSyncHelloPayload(known);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order here matches the order in which encode writes and decode reads.
     */
    public record KnownChunk(Identifier dimension, int chunkX, int chunkZ, long timestamp) {
    }
}
