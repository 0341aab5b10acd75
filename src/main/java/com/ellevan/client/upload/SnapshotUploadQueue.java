/*
 * Turns JourneyMap chunk snapshots into compressed upload payloads and sends them to the server
 * under size, rate and duplicate limits. enqueueSnapshot encodes, compresses and fingerprints a
 * snapshot, then keeps one pending entry per dimension and chunk. onClientTick first runs
 * NearbySnapshotScanner, then sends a budgeted number of entries whose debounce window has passed.
 * Static maps guarded by the class lock remember, for each chunk, the last upload time, the last
 * uploaded fingerprint and the last encoded instance. flushAll sends everything left at once, and
 * clear resets this state together with the scanner's.
 */
package com.ellevan.client.upload;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.ClientShareMode;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ModNetworking;
import com.ellevan.server.StoredTile.ChunkKey;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

public final class SnapshotUploadQueue {

    /**
     * A per-thread stack of dimensions, so nested captures on one thread each see their own
     * dimension and threads never share one. Every begin call must be paired with an end call.
     */
    private static final ThreadLocal<Deque<SnapshotSource>> snapshotSources = new ThreadLocal<>();

    private record SnapshotSource(Identifier dimension) {
    }

    private record PendingSnapshot(Identifier dimension, int chunkX, int chunkZ, byte[] compressedSnapshot,
                                   int fingerprint) {
    }

    /**
     * Insertion order is send order. Overwriting a key keeps its slot, and the first entry is the
     * one dropped when MAX_QUEUE_SIZE is reached.
     */
    private static final Map<ChunkKey, PendingSnapshot> pending = new LinkedHashMap<>();
    /**
     * Upload time per chunk, read by pollEligible for the debounce check.
     */
    private static final Map<ChunkKey, Long> lastUploadMs = new HashMap<>();
    /**
     * Fingerprint of the last bytes sent for each chunk, so identical content is not queued again.
     */
    private static final Map<ChunkKey, Integer> lastUploadedFingerprint = new HashMap<>();
    /**
     * The last snapshot instance encoded or marked remote for each chunk, compared by identity so
     * the same instance is not encoded twice.
     */
    private static final Map<ChunkKey, WeakReference<JMChunkSnapshot>> encodedInstances = new HashMap<>();

    private SnapshotUploadQueue() {
    }

    public static synchronized void clear() {
        pending.clear();
        lastUploadMs.clear();
        lastUploadedFingerprint.clear();
        encodedInstances.clear();
        // Resets the scanner too, so both stages start empty together.
        NearbySnapshotScanner.reset();
    }

    public static void flushAll() {
        // With sharing off, pending work is discarded rather than sent.
        if (!Config.enabled || !ClientShareMode.isActive()) {
            clear();
            return;
        }

        // Scanner leftovers are pushed in first so they join this flush, though enqueueSnapshot
        // drops them if the connection is already gone.
        NearbySnapshotScanner.flushPending();

        List<PendingSnapshot> toSend;
        synchronized (SnapshotUploadQueue.class) {
            // Copies and clears the queue under the lock, then sends outside it, so enqueue calls
            // from other threads never wait on network work.
            toSend = new ArrayList<>(pending.values());
            pending.clear();
        }
        if (toSend.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        boolean canUpload = mc.getConnection() != null;
        // now is written to lastUploadMs for every entry, while each payload carries its own fresh
        // timestamp.
        long now = System.currentTimeMillis();

        for (PendingSnapshot next : toSend) {
            long timestamp = System.currentTimeMillis();
            ClientSync.markLocal(next.dimension(), next.chunkX(), next.chunkZ(), timestamp);
            // Without a connection the chunk is still marked locally, but nothing is sent or
            // recorded as uploaded.
            if (!canUpload) continue;
            try {
                ModNetworking.sendToServer(new ChunkTileUpdatePayload(
                        next.dimension(),
                        next.chunkX(),
                        next.chunkZ(),
                        timestamp,
                        next.compressedSnapshot()
                ));
            } catch (Exception e) {
                ElleVan.LOGGER.debug("Failed to flush upload {},{}", next.chunkX(), next.chunkZ(), e);
                // A failed send records no upload time or fingerprint, so the same content can be
                // queued again later.
                continue;
            }
            ChunkKey key = new ChunkKey(next.dimension(), next.chunkX(), next.chunkZ());
            synchronized (SnapshotUploadQueue.class) {
                lastUploadMs.put(key, now);
                lastUploadedFingerprint.put(key, next.fingerprint());
            }
        }

        ElleVan.LOGGER.info("Flushed {} pending map uploads before disconnect{}",
                toSend.size(), canUpload ? "" : " (known-only, no connection)");
    }

    public static void beginSnapshotCapture(Identifier dimension) {
        Deque<SnapshotSource> sources = snapshotSources.get();
        if (sources == null) {
            sources = new ArrayDeque<>();
            snapshotSources.set(sources);
        }
        sources.push(new SnapshotSource(dimension));
    }

    public static Identifier currentSnapshotDimension() {
        Deque<SnapshotSource> sources = snapshotSources.get();
        return sources == null || sources.isEmpty() ? null : sources.peek().dimension();
    }

    public static void endSnapshotCapture() {
        Deque<SnapshotSource> sources = snapshotSources.get();
        if (sources == null || sources.isEmpty()) return;
        sources.pop();
        if (sources.isEmpty()) {
            // Removing the ThreadLocal once the stack is empty leaves no deque behind on the
            // thread.
            snapshotSources.remove();
        }
    }

    /** A snapshot written by a remote apply counts as encoded, so no capture path uploads it back. */
    public static synchronized void markRemote(Identifier dimension, JMChunkSnapshot snapshot) {
        ChunkPos pos = snapshot.getChunkPos();
        // Only identity is recorded here. A later, different instance for this chunk still goes
        // through encoding and the fingerprint checks.
        encodedInstances.put(new ChunkKey(dimension, pos.x(), pos.z()), new WeakReference<>(snapshot));
    }

    public static void enqueueSnapshot(JMChunkSnapshot snapshot) {
        // Outside a begin/end capture pair the dimension is null, and the call does nothing.
        enqueueSnapshot(snapshot, currentSnapshotDimension());
    }

    public static void enqueueSnapshot(JMChunkSnapshot snapshot, Identifier dimension) {
        if (!Config.enabled || !ClientShareMode.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (snapshot == null || dimension == null || mc.getConnection() == null) return;

        ChunkPos pos = snapshot.getChunkPos();
        ChunkKey key = new ChunkKey(dimension, pos.x(), pos.z());
        synchronized (SnapshotUploadQueue.class) {
            WeakReference<JMChunkSnapshot> seen = encodedInstances.get(key);
            // This exact instance was already encoded or came from a remote apply, so the method
            // returns before doing any encoding work.
            if (seen != null && seen.get() == snapshot) return;
        }

        // Encoding runs outside the lock. A null result (oversized or failed) leaves
        // encodedInstances untouched, so the same instance is tried again if it is offered again.
        byte[] compressed = encodeCompressed(snapshot, pos);
        if (compressed == null) return;

        int fingerprint = SnapshotCompression.fingerprint(compressed);
        synchronized (SnapshotUploadQueue.class) {
            // Recorded before the fingerprint checks, so an instance whose bytes match what was
            // already sent is not re-encoded on later calls.
            encodedInstances.put(key, new WeakReference<>(snapshot));

            Integer lastFp = lastUploadedFingerprint.get(key);
            if (lastFp != null && lastFp.intValue() == fingerprint) return;
            PendingSnapshot existing = pending.get(key);
            if (existing != null && existing.fingerprint() == fingerprint) return;

            // When the queue is full, drop the oldest pending entry
            if (pending.size() >= Config.MAX_QUEUE_SIZE && !pending.containsKey(key)) {
                var it = pending.keySet().iterator();
                if (it.hasNext()) {
                    it.next();
                    it.remove();
                }
            }
            // For an existing key this replaces the bytes in place without moving the entry back
            // in line.
            pending.put(key, new PendingSnapshot(dimension, pos.x(), pos.z(), compressed, fingerprint));
        }
    }

    private static byte[] encodeCompressed(JMChunkSnapshot snapshot, ChunkPos pos) {
        // 4096 is only the starting capacity; the buffer grows as encode writes into it.
        var buf = new FriendlyByteBuf(Unpooled.buffer(4096));
        try {
            snapshot.encode(buf);
            byte[] raw = new byte[buf.readableBytes()];
            buf.readBytes(raw);
            byte[] compressed = SnapshotCompression.compress(raw);
            if (compressed.length > SnapshotCompression.MAX_COMPRESSED_BYTES) {
                ElleVan.LOGGER.warn("Skipping oversized snapshot {} bytes at {},{}", compressed.length, pos.x(), pos.z());
                return null;
            }
            return compressed;
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to encode JMChunkSnapshot at {},{}", pos.x(), pos.z(), e);
            return null;
        } finally {
            // The buffer is released on every path, including the early null returns.
            buf.release();
        }
    }

    public static void onClientTick() {
        if (!Config.enabled || !ClientShareMode.isActive()) return;

        NearbySnapshotScanner.onClientTick();

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getConnection() == null || mc.player == null) return;

        // now is read once per tick and used for both the debounce test and the recorded upload
        // time.
        int budget = Config.MAX_UPLOADS_PER_TICK;
        long now = System.currentTimeMillis();

        while (budget > 0) {
            PendingSnapshot next;
            synchronized (SnapshotUploadQueue.class) {
                if (pending.isEmpty()) return;
                next = pollEligible(now, Config.UPLOAD_DEBOUNCE_MS);
                if (next == null) return;
            }
            long timestamp = System.currentTimeMillis();
            // markLocal receives the same timestamp that travels in the payload.
            ClientSync.markLocal(next.dimension(), next.chunkX(), next.chunkZ(), timestamp);
            ModNetworking.sendToServer(new ChunkTileUpdatePayload(
                    next.dimension(),
                    next.chunkX(),
                    next.chunkZ(),
                    timestamp,
                    next.compressedSnapshot()
            ));
            ChunkKey key = new ChunkKey(next.dimension(), next.chunkX(), next.chunkZ());
            synchronized (SnapshotUploadQueue.class) {
                lastUploadMs.put(key, now);
                lastUploadedFingerprint.put(key, next.fingerprint());
                budget--;
            }
        }
    }

    // Returns the first entry outside its debounce window; entries still debounced are moved to the back
    private static PendingSnapshot pollEligible(long now, int debounce) {
        // Each entry is checked at most once per call. For example, with a debounce of 1000 and a
        // last upload at now - 400, 400 < 1000, so that entry rotates to the tail. If all size
        // entries rotate, the call returns null and their relative order ends up as it started.
        int size = pending.size();
        for (int i = 0; i < size; i++) {
            // A fresh iterator is needed on every pass, because the put on the previous pass
            // changed the map's structure and invalidated the old one.
            var it = pending.entrySet().iterator();
            if (!it.hasNext()) return null;
            Map.Entry<ChunkKey, PendingSnapshot> entry = it.next();
            Long last = lastUploadMs.get(entry.getKey());
            // Chunks never uploaded have no recorded time, so they are always eligible.
            if (last != null && now - last < debounce) {
                it.remove();
                pending.put(entry.getKey(), entry.getValue());
                continue;
            }
            it.remove();
            return entry.getValue();
        }
        return null;
    }
}
