/*
 * Wraps JourneyMap's per-chunk render callback. The HEAD hook opens a snapshot-capture scope in
 * SnapshotUploadQueue, tagged with the chunk's dimension id. The RETURN hooks close that scope and
 * may queue the chunk's snapshot for upload. Every injection runs even when the chunk is not
 * queued, so each begin is matched by an end on a normal return.
 */
package com.ellevan.mixin;

import com.ellevan.client.ClientShareMode;
import com.ellevan.client.apply.RemoteApplyGate;
import com.ellevan.client.upload.SnapshotUploadQueue;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.task.multi.MapPlayerTask;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link MapPlayerTask#onChunkRendered} to capture and queue a snapshot of each chunk
 * rendered on the client while not applying remote tiles. Injections are non-required.
 */
@Mixin(value = MapPlayerTask.class, remap = false)
public class MapPlayerTaskMixin {

    @Inject(
            method = "onChunkRendered",
            at = @At(value = "HEAD"),
            require = 0)
    private void ellevan$beginSnapshotCapture(ChunkMD chunkMD, CallbackInfo ci) {
        // Both null checks let the capture start with a null dimension id when chunkMD or its
        // dimension is missing, rather than throwing inside the render callback.
        ResourceKey<Level> dimension = chunkMD == null ? null : chunkMD.getDimension();
        SnapshotUploadQueue.beginSnapshotCapture(dimension == null ? null : dimension.identifier());
    }

    @Inject(
            method = "onChunkRendered",
            at = @At(value = "RETURN"),
            require = 0)
    private void ellevan$endSnapshotCapture(ChunkMD chunkMD, CallbackInfo ci) {
        // Runs on every return path, whatever the gating in the enqueue hook below, so the scope
        // opened at HEAD is always closed.
        SnapshotUploadQueue.endSnapshotCapture();
    }

    @Inject(
            method = "onChunkRendered",
            at = @At(value = "RETURN"),
            require = 0)
    private void ellevan$afterChunkRendered(ChunkMD chunkMD, CallbackInfo ci) {
        // Nothing is queued while RemoteApplyGate reports an apply in progress, or while client
        // share mode is off.
        if (chunkMD == null || RemoteApplyGate.isApplyingRemote() || !ClientShareMode.isActive()) {
            return;
        }
        ResourceKey<Level> sourceDimension = chunkMD.getDimension();
        Identifier dimension = sourceDimension == null ? null : sourceDimension.identifier();
        LevelChunk chunk = chunkMD.getChunk();
        if (chunk == null || dimension == null) return;

        // The in-memory cache entry for this chunk position is preferred. Only when it is absent
        // is a snapshot built from the live LevelChunk.
        JMChunkSnapshot snapshot = JMChunkCache.INSTANCE.getMemOnly(chunk.getPos());
        if (snapshot == null) {
            snapshot = JMChunkSnapshot.fromLevelChunk(chunk, null);
        }
        // The result is still null-checked, so a chunk that yields no snapshot is skipped rather
        // than queued.
        if (snapshot != null) {
            SnapshotUploadQueue.enqueueSnapshot(snapshot, dimension);
        }
    }
}
