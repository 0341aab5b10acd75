/*
 * Checks the network codecs. Catalog and missing-chunk batches survive an encode and decode
 * unchanged, including their dimension tables. Each decoder throws IllegalArgumentException on
 * counts out of range or on a dimension index past the table.
 */
package com.ellevan.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    private static final Identifier OVERWORLD = Identifier.parse("overworld");

    @Test
    void catalogAndMissingBatchesKeepTheirDimensionTables() {
        // Two of the entries share the overworld, so the table holds two dimensions for three
        // entries.
        var catalog = new ServerCatalogBatchPayload(7, true, List.of(
                new ServerCatalogBatchPayload.Entry(OVERWORLD, -3, 4, 99),
                new ServerCatalogBatchPayload.Entry(Identifier.parse("the_nether"), 1, 2, 5),
                new ServerCatalogBatchPayload.Entry(OVERWORLD, 0, 0, 1)));
        assertEquals(catalog, roundTrip(ServerCatalogBatchPayload.STREAM_CODEC, catalog));
        var missing = new ClientMissingBatchPayload(7, List.of(new ClientMissingBatchPayload.Key(OVERWORLD, -3, 4)));
        assertEquals(missing, roundTrip(ClientMissingBatchPayload.STREAM_CODEC, missing));
    }

    @Test
    void badCountsAndDimensionIndexesAreRefused() {
        // A leading 0, the flag, an empty dimension table, then a count of 1001 entries.
        refused(ServerCatalogBatchPayload.STREAM_CODEC, buf -> {
            buf.writeVarInt(0);
            buf.writeBoolean(true);
            buf.writeVarInt(0);
            buf.writeVarInt(1001);
        });
        // A table of one dimension and one entry whose dimension index is 1; only index 0 exists.
        refused(ServerCatalogBatchPayload.STREAM_CODEC, buf -> {
            buf.writeVarInt(0);
            buf.writeBoolean(true);
            buf.writeVarInt(1);
            buf.writeIdentifier(OVERWORLD);
            buf.writeVarInt(1);
            buf.writeVarInt(1);
        });
        // A negative dimension count.
        refused(ClientMissingBatchPayload.STREAM_CODEC, buf -> {
            buf.writeVarInt(0);
            buf.writeVarInt(-1);
        });
        // An empty table followed by a count of 1001 keys.
        refused(ClientMissingBatchPayload.STREAM_CODEC, buf -> {
            buf.writeVarInt(0);
            buf.writeVarInt(0);
            buf.writeVarInt(1001);
        });
        // A leading count of 50 for a tile batch and 16385 for a hello are refused too.
        refused(ChunkTileBatchPayload.STREAM_CODEC, buf -> buf.writeVarInt(50));
        refused(ClientSyncHelloPayload.STREAM_CODEC, buf -> buf.writeVarInt(16385));
    }

    /**
     * Encodes into a fresh buffer and decodes from the same buffer, so equality shows the value
     * survived.
     */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        return codec.decode(buf);
    }

    /**
     * Decodes hand-written bytes and expects IllegalArgumentException.
     */
    private static void refused(StreamCodec<FriendlyByteBuf, ?> codec, Consumer<FriendlyByteBuf> bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        bytes.accept(buf);
        assertThrows(IllegalArgumentException.class, () -> codec.decode(buf));
    }
}
