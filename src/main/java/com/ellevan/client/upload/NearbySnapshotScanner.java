/*
 * Finds JourneyMap chunk snapshots held in memory around the local player and hands new ones to
 * SnapshotUploadQueue at a throttled pace. On each client tick, onClientTick passes one queued
 * snapshot onward through drain. Every tenth tick, scan walks the 17 by 17 chunk square centred on
 * the player. Two static maps are shared: seen weakly remembers the last snapshot instance per
 * chunk, and pending holds the snapshots awaiting hand-off in discovery order. reset empties both
 * whenever sharing is off.
 */
package com.ellevan.client.upload;

import com.ellevan.Config;
import com.ellevan.client.ClientShareMode;
import com.ellevan.client.sync.JourneyMapReady;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

public final class NearbySnapshotScanner {
    private static final int SCAN_RADIUS_CHUNKS = 8;
    private static final int SCAN_INTERVAL_TICKS = 10;
    private static final int ENCODES_PER_TICK = 1;
    private static final int SEEN_EVICT_THRESHOLD = 2048;
    /**
     * Weak references let JourneyMap drop old snapshots. A collected referent reads as null, so it
     * counts as a new instance on the next scan.
     */
    private static final Map<SnapshotKey, WeakReference<JMChunkSnapshot>> seen = new HashMap<>();
    /**
     * Insertion order sets drain order. Re-putting a key that is already pending swaps in the
     * newer snapshot but keeps its place in line.
     */
    private static final Map<SnapshotKey, PendingSnapshot> pending = new LinkedHashMap<>();
    private static int tickCounter;

    private NearbySnapshotScanner() {
    }

    public static void reset() {
        seen.clear();
        pending.clear();
        tickCounter = 0;
    }

    /**
     * Hands every pending snapshot over at once, ignoring the per-tick budget, then empties the
     * map.
     */
    public static void flushPending() {
        for (PendingSnapshot entry : pending.values()) {
            SnapshotUploadQueue.enqueueSnapshot(entry.snapshot(), entry.dimension());
        }
        pending.clear();
    }

    public static void onClientTick() {
        if (!Config.enabled || !ClientShareMode.isActive()) {
            reset();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.getConnection() == null) return;
        if (!JourneyMapReady.isReady()) return;

        Identifier dimension = mc.level.dimension().identifier();
        // drain runs before scan, so snapshots found on this tick are handed over from the next
        // tick on.
        drain();
        // After a reset the counter starts at zero, so the first scan comes on the tenth tick.
        if (++tickCounter % SCAN_INTERVAL_TICKS == 0) {
            scan(player.chunkPosition(), dimension);
        }
    }

    private static void scan(ChunkPos origin, Identifier dimension) {
        // Past 2048 entries, entries outside the current scan square are pruned before scanning,
        // which keeps seen near the size of the square.
        if (seen.size() > SEEN_EVICT_THRESHOLD) evictFar(origin);
        JMChunkCache cache = JMChunkCache.INSTANCE;
        int originX = origin.x();
        int originZ = origin.z();
        for (int dx = -SCAN_RADIUS_CHUNKS; dx <= SCAN_RADIUS_CHUNKS; dx++) {
            for (int dz = -SCAN_RADIUS_CHUNKS; dz <= SCAN_RADIUS_CHUNKS; dz++) {
                int x = originX + dx;
                int z = originZ + dz;
                SnapshotKey key = new SnapshotKey(dimension, pack(x, z));
                JMChunkSnapshot snap = cache.getMemOnly(new ChunkPos(x, z));
                if (snap == null) continue;
                // Only queue snapshot instances that have not been seen for this chunk yet
                WeakReference<JMChunkSnapshot> previous = seen.get(key);
                if (previous == null || previous.get() != snap) {
                    seen.put(key, new WeakReference<>(snap));
                    pending.put(key, new PendingSnapshot(dimension, snap));
                }
            }
        }
    }

    // Low 32 bits hold x, high 32 bits hold z
    private static long pack(int x, int z) {
        // Masking x keeps its sign bits out of the high word: x = -1, z = 2 packs to
        // 0x00000002FFFFFFFF.
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    private static int unpackX(long packed) {
        return (int) packed;
    }

    private static int unpackZ(long packed) {
        // The arithmetic shift restores z with its sign, while the int cast in unpackX keeps only
        // the low word, giving back -1 in the example above.
        return (int) (packed >> 32);
    }

    private static void evictFar(ChunkPos origin) {
        int originX = origin.x();
        int originZ = origin.z();
        seen.entrySet().removeIf(entry -> {
            long packed = entry.getKey().packed();
            int x = unpackX(packed);
            int z = unpackZ(packed);
            // Uses the larger of the two axis distances, matching the square that scan walks; the
            // key's dimension plays no part.
            return Math.abs(x - originX) > SCAN_RADIUS_CHUNKS || Math.abs(z - originZ) > SCAN_RADIUS_CHUNKS;
        });
    }

    private static void drain() {
        Iterator<PendingSnapshot> it = pending.values().iterator();
        int budget = ENCODES_PER_TICK;
        // Caps hand-offs at ENCODES_PER_TICK per call, because each hand-off makes enqueueSnapshot
        // encode and compress a snapshot.
        while (budget > 0 && it.hasNext()) {
            PendingSnapshot entry = it.next();
            SnapshotUploadQueue.enqueueSnapshot(entry.snapshot(), entry.dimension());
            it.remove();
            budget--;
        }
    }

    private record SnapshotKey(Identifier dimension, long packed) {}

    private record PendingSnapshot(Identifier dimension, JMChunkSnapshot snapshot) {}
}
