/*
 * Buffers received tiles per dimension, keyed by chunk, keeping only the newest timestamp per
 * chunk. Each client tick it applies up to maxAppliesPerTick tiles of the current dimension
 * through JmSnapshotApplier.applyNow and re-queues retries until MAX_APPLY_ATTEMPTS. When the
 * total across dimensions exceeds maxPendingApplies, entries are evicted by distance from the
 * player, other dimensions first. Successful renders mark textures dirty, and JourneyMap region
 * textures are refreshed once TEXTURE_FLUSH_INTERVAL_TICKS ticks have passed. All state is static;
 * clear resets it, and mergeKnownInto lets callers treat queued timestamps as already known.
 */
package com.ellevan.client.apply;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.sync.JourneyMapReady;
import com.ellevan.server.StoredTile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.client.model.region.RegionImageCache;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Queues remote tiles and applies them a few per tick to avoid FPS spikes.
 * Buffers are kept per dimension and only the active dimension is processed.
 */
public final class PendingApplyQueue {
    /**
     * ConcurrentHashMap iteration order is not insertion order, so tiles within a dimension are
     * applied in hash order, not arrival order.
     */
    private static final Map<Identifier, Map<StoredTile.ChunkKey, PendingApply>> QUEUES_BY_DIMENSION = new ConcurrentHashMap<>();
    /**
     * Number of chunks rendered since the last flush; it is only compared against zero.
     */
    private static int textureDirtyChunks;
    private static boolean textureFlushNeeded;
    /**
     * Counts only ticks on which the queue is enabled and JourneyMap is ready.
     */
    private static int ticksSinceTextureFlush;

    private PendingApplyQueue() {
    }

    public static void clear() {
        QUEUES_BY_DIMENSION.clear();
        textureDirtyChunks = 0;
        textureFlushNeeded = false;
        ticksSinceTextureFlush = 0;
    }

    /**
     * Raises each known timestamp to the queued one when higher, e.g. known 100 and queued 150
     * gives 150, while queued 80 leaves 100.
     */
    public static void mergeKnownInto(Map<StoredTile.ChunkKey, Long> known) {
        for (Map<StoredTile.ChunkKey, PendingApply> queue : QUEUES_BY_DIMENSION.values()) {
            for (Map.Entry<StoredTile.ChunkKey, PendingApply> entry : queue.entrySet()) {
                known.merge(entry.getKey(), entry.getValue().timestamp(), Math::max);
            }
        }
    }

    /**
     * Sums every dimension's map; the eviction loop calls it on each pass, so each eviction step
     * walks all queues.
     */
    public static int size() {
        int size = 0;
        for (Map<StoredTile.ChunkKey, PendingApply> queue : QUEUES_BY_DIMENSION.values()) {
            size += queue.size();
        }
        return size;
    }

    public static void enqueue(Identifier dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        StoredTile.ChunkKey key = new StoredTile.ChunkKey(dimension, chunkX, chunkZ);
        Map<StoredTile.ChunkKey, PendingApply> queue = QUEUES_BY_DIMENSION.computeIfAbsent(dimension, ignored -> new ConcurrentHashMap<>());
        queue.compute(key, (ignored, existing) -> {
            // An incoming tile that is equal or older leaves the queued entry untouched, so
            // duplicates are ignored; a newer tile replaces it.
            if (existing != null && existing.timestamp() >= timestamp) {
                return existing;
            }
            int attempts = existing != null && existing.timestamp() == timestamp ? existing.attempts() : 0;
            return new PendingApply(dimension, chunkX, chunkZ, timestamp, compressedSnapshot, attempts);
        });
        // The just-enqueued key is passed as the one to keep, so it is never chosen as the victim.
        evictIfOverCap(key);
    }

    private static void evictIfOverCap(StoredTile.ChunkKey keep) {
        int max = Config.maxPendingApplies();
        // Size is recomputed on each pass; the loop also stops when only the kept key remains and
        // no victim exists.
        while (size() > max) {
            var victim = farthestKey(keep);
            if (victim == null) {
                break;
            }
            Map<StoredTile.ChunkKey, PendingApply> queue = QUEUES_BY_DIMENSION.get(victim.dimension());
            if (queue != null) {
                queue.remove(victim);
            }
        }
    }

    /**
     * Score is the Chebyshev chunk distance from the player plus 1,000,000 for a different
     * dimension. With the player at chunk 0,0 in one dimension, a same-dimension key at 10,-3
     * scores 10 and a key at 2,2 elsewhere scores 1,000,002, so it goes first. On a tie the first
     * key found wins. With no player, distance is from 0,0 and no dimension penalty applies.
     */
    private static StoredTile.ChunkKey farthestKey(StoredTile.ChunkKey keep) {
        Minecraft mc = Minecraft.getInstance();
        Identifier dim = mc.player != null ? mc.player.level().dimension().identifier() : null;
        int px = mc.player != null ? mc.player.chunkPosition().x() : 0;
        int pz = mc.player != null ? mc.player.chunkPosition().z() : 0;

        StoredTile.ChunkKey best = null;
        // Starting at -1 lets a key with score 0 still be chosen.
        int bestScore = -1;
        for (Map<StoredTile.ChunkKey, PendingApply> queue : QUEUES_BY_DIMENSION.values()) {
            for (StoredTile.ChunkKey key : queue.keySet()) {
                if (key.equals(keep)) {
                    continue;
                }
                int score = 0;
                if (dim != null && !key.dimension().equals(dim)) {
                    score += 1_000_000;
                }
                score += Math.max(Math.abs(key.chunkX() - px), Math.abs(key.chunkZ() - pz));
                if (score > bestScore) {
                    bestScore = score;
                    best = key;
                }
            }
        }
        return best;
    }

    public static void markTextureDirty() {
        textureDirtyChunks++;
        textureFlushNeeded = true;
    }

    public static void onClientTick() {
        // While disabled or not ready nothing advances, not even the flush counter.
        if (!Config.enabled || !JourneyMapReady.isReady()) {
            return;
        }
        ticksSinceTextureFlush++;

        int budget = Config.maxAppliesPerTick();
        List<PendingApply> retry = new ArrayList<>();

        Minecraft mc = Minecraft.getInstance();
        Identifier activeDimension = mc.level != null ? mc.level.dimension().identifier() : null;
        // Only the current dimension's map is processed; other dimensions wait until the player is
        // there.
        Map<StoredTile.ChunkKey, PendingApply> activeQueue = activeDimension == null ? null : QUEUES_BY_DIMENSION.get(activeDimension);

        if (activeQueue != null) {
            var it = activeQueue.entrySet().iterator();
            while (budget > 0 && it.hasNext()) {
                var entry = it.next();
                StoredTile.ChunkKey key = entry.getKey();
                PendingApply next = entry.getValue();
                // Removed before applying, so OK and SKIP need no further step and RETRY is
                // re-added after the loop.
                it.remove();

                JmSnapshotApplier.ApplyResult result = JmSnapshotApplier.applyNow(
                    next.dimension(), next.chunkX(), next.chunkZ(), next.timestamp(), next.compressedSnapshot());

                if (result == JmSnapshotApplier.ApplyResult.DEFER) {
                    // A deferred item goes back and ends this tick's work without using budget.
                    activeQueue.put(key, next);
                    break;
                }

                // OK, SKIP and RETRY each use one unit of budget.
                budget--;
                if (result == JmSnapshotApplier.ApplyResult.RETRY) {
                    // With a limit of 30, an item at 28 attempts is re-queued with 29, but one at
                    // 29 is dropped, so a tile gets at most 30 tries.
                    if (next.attempts() + 1 < Config.MAX_APPLY_ATTEMPTS) {
                        retry.add(new PendingApply(next.dimension(), next.chunkX(), next.chunkZ(), next.timestamp(),
                            next.compressedSnapshot(), next.attempts() + 1));
                    } else {
                        ElleVan.LOGGER.warn("Giving up applying shared chunk {},{}", next.chunkX(), next.chunkZ());
                    }
                }
            }
        }

        // Retries are re-added after the loop so the iterator cannot hand them back in the same
        // tick.
        for (PendingApply item : retry) {
            Map<StoredTile.ChunkKey, PendingApply> queue = QUEUES_BY_DIMENSION.get(item.dimension());
            if (queue != null) {
                // A newer tile enqueued during this tick wins over the retried older one.
                queue.merge(new StoredTile.ChunkKey(item.dimension(), item.chunkX(), item.chunkZ()), item,
                    (pending, retried) -> pending.timestamp() > retried.timestamp() ? pending : retried);
            }
        }

        // Example: if a chunk is marked dirty 2 ticks after the last flush, the refresh waits
        // until the counter reaches 5.
        if (textureFlushNeeded && textureDirtyChunks > 0 && ticksSinceTextureFlush >= Config.TEXTURE_FLUSH_INTERVAL_TICKS) {
            try {
                RegionImageCache.INSTANCE.updateTextures(true, false);
            } catch (Exception e) {
                ElleVan.LOGGER.debug("Texture flush failed", e);
            }
            // Reset even when the flush throws, so a failing flush is not retried every tick, only
            // after new chunks are marked dirty.
            textureDirtyChunks = 0;
            textureFlushNeeded = false;
            ticksSinceTextureFlush = 0;
        }
    }

    /**
     * Holds the snapshot still compressed; it is decompressed only in applyNow.
     */
    private record PendingApply(
        Identifier dimension,
        int chunkX,
        int chunkZ,
        long timestamp,
        byte[] compressedSnapshot,
        int attempts) {
    }
}
