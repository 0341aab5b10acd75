/*
 * Applies shared chunk snapshots to JourneyMap on the client in two stages. apply is the
 * network-facing entry: it drops tiles while disabled or when they are not newer than ClientSync's
 * record, and queues the rest in PendingApplyQueue. applyNow, called by that queue a few times per
 * tick, returns RETRY while the level, JourneyMap, world directory or renderer is not ready. It
 * returns DEFER for another dimension and SKIP for stale or undecodable data, and OK only after
 * the chunk is cached, rendered and marked in ClientSync. The JourneyMap work runs inside
 * RemoteApplyGate.runApplyingRemote.
 */
package com.ellevan.client.apply;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.client.sync.JourneyMapReady;
import com.ellevan.client.upload.SnapshotUploadQueue;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.io.File;

import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;
import journeymap.client.io.FileHandler;
import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class JmSnapshotApplier {
    private JmSnapshotApplier() {
    }

    /** Queue a shared chunk for deferred apply (processed over coming ticks). */
    public static void apply(Identifier dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        if (!Config.enabled) {
            return;
        }
        // Checked here so stale tiles never take queue space; applyNow checks again because a
        // newer tile may be marked while this one waits.
        if (!ClientSync.isNewer(dimension, chunkX, chunkZ, timestamp)) {
            return;
        }
        PendingApplyQueue.enqueue(dimension, chunkX, chunkZ, timestamp, compressedSnapshot);
    }

    /**
     * The queue drops OK and SKIP items, re-adds RETRY with an incremented attempt count, and on
     * DEFER puts the item back and stops for the tick.
     */
    public enum ApplyResult { OK, RETRY, DEFER, SKIP }

    /**
     * Apply immediately (used by {@link PendingApplyQueue}). Returns RETRY when JM systems are not ready.
     */
    public static ApplyResult applyNow(Identifier dimension, int chunkX, int chunkZ, long timestamp,
                                       byte[] compressedSnapshot) {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.level instanceof ClientLevel level)) {
            return ApplyResult.RETRY;
        }
        // A tile for another dimension is kept, not discarded, so it can apply once the player is
        // in that dimension.
        if (!level.dimension().identifier().equals(dimension)) {
            return ApplyResult.DEFER;
        }
        if (!ClientSync.isNewer(dimension, chunkX, chunkZ, timestamp)) {
            return ApplyResult.SKIP;
        }
        if (!JourneyMapReady.isReady()) {
            return ApplyResult.RETRY;
        }

        byte[] raw = SnapshotCompression.decompress(compressedSnapshot);
        // Empty or failed decompression counts as bad data, so it is skipped rather than retried.
        if (raw == null || raw.length == 0) {
            return ApplyResult.SKIP;
        }

        JMChunkSnapshot snapshot;
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(raw));
            // Decoding needs the current level, which is why the level checks come first.
            snapshot = JMChunkSnapshot.decode(buf, level);
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to decode JMChunkSnapshot for {} @ {},{}",
                dimension, chunkX, chunkZ, e);
            return ApplyResult.SKIP;
        }
        if (snapshot == null) {
            return ApplyResult.SKIP;
        }

        try {
            // A one-element array lets the lambda report a result back to this method.
            final ApplyResult[] result = {ApplyResult.OK};
            RemoteApplyGate.runApplyingRemote(() -> {
                JMChunkCache.INSTANCE.put(snapshot, level.registryAccess());
                // The nearby scanner finds this snapshot in the cache later, outside the gate.
                SnapshotUploadQueue.markRemote(dimension, snapshot);
                SnapshotChunkMD chunkMD = new SnapshotChunkMD(level, snapshot, true);
                MapType mapType = MapType.day(level.dimension());
                File worldDir = FileHandler.getJMWorldDir(mc);
                if (worldDir == null) {
                    result[0] = ApplyResult.RETRY;
                    return;
                }
                RegionCoord regionCoord = RegionCoord.fromChunkPos(worldDir, mapType, chunkX, chunkZ);
                ChunkRenderController controller = JourneymapClient.getInstance().getChunkRenderController();
                if (controller == null) {
                    // Falls back to a new controller when JourneyMap has none.
                    controller = new ChunkRenderController();
                }
                // When rendering fails the cache put and markRemote have already happened, but
                // ClientSync is not marked, so isNewer stays true and the retry is not skipped.
                if (!controller.renderChunk(regionCoord, mapType, chunkMD)) {
                    result[0] = ApplyResult.RETRY;
                    return;
                }
                // Marked only after a successful render; the texture-dirty flag lets the queue
                // refresh textures in batches instead of per chunk.
                ClientSync.mark(dimension, chunkX, chunkZ, timestamp);
                PendingApplyQueue.markTextureDirty();
            });
            return result[0];
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to apply shared JM chunk {},{}", chunkX, chunkZ, e);
            return ApplyResult.RETRY;
        }
    }
}
