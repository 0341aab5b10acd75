/*
 * Checks uploads of locally mapped chunks. At most four are sent per tick, and a chunk mapped
 * again with the same content is not resent. A chunk cached by JourneyMap outside a render is
 * found by a nearby scan. A change inside the debounce waits until disconnect flushes it.
 */
package com.ellevan.client.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellevan.Session;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.util.SnapshotCompression;

import host.Host;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.List;

import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class UploadTest {
    @Test
    void mappedChunksAreUploadedOnceAtMostFourATickAndFlushedOnDisconnect() throws Exception {
        Session session = Session.start(Session.freshDir());
        for (int x = 0; x < 6; x++) {
            Host.mapChunk(x, 0, "chunk " + x);
        }
        // Six mapped chunks: the first tick sends four and the next tick the other two, in mapping
        // order.
        session.tick(1);
        assertEquals(4, Session.uploadsFrom(session.local).size());
        session.tick(1);
        List<ChunkTileUpdatePayload> uploads = Session.uploadsFrom(session.local);
        assertEquals(6, uploads.size());
        assertEquals("chunk 0", content(uploads.get(0)));

        // Mapping the same content again adds no upload within five ticks.
        Host.mapChunk(0, 0, "chunk 0");
        session.tick(5);
        assertEquals(6, Session.uploadsFrom(session.local).size());

        // Cached by JourneyMap outside a render: only the nearby scanner finds it.
        JMChunkCache.INSTANCE.put(JMChunkSnapshot.fromLevelChunk(Host.chunk(2, 2, "cached"), null), RegistryAccess.EMPTY);
        // Twelve ticks give the scanner time to find the cached chunk; it becomes the seventh
        // upload, at index 6.
        session.tick(12);
        assertEquals("cached", content(Session.uploadsFrom(session.local).get(6)));

        // Changed content within the 3 s debounce stays pending until the client leaves.
        Host.mapChunk(0, 0, "chunk 0, changed");
        // Five ticks are still inside the debounce, so the count stays at 7; disconnecting sends
        // the change as the eighth upload.
        session.tick(5);
        assertEquals(7, Session.uploadsFrom(session.local).size());
        Host.disconnect();
        uploads = Session.uploadsFrom(session.local);
        assertEquals(8, uploads.size());
        assertEquals("chunk 0, changed", content(uploads.get(7)));
    }

    /**
     * Decompresses and decodes the snapshot to read back the content string the host put in the
     * chunk.
     */
    private static String content(ChunkTileUpdatePayload upload) {
        byte[] raw = SnapshotCompression.decompress(upload.compressedSnapshot());
        JMChunkSnapshot snapshot = JMChunkSnapshot.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(raw)), null);
        return new String(snapshot.data(), StandardCharsets.UTF_8);
    }
}
