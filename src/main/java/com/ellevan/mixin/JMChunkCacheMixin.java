/*
 * Hooks the end of the cache's put method so that each snapshot it stores is handed to the upload
 * queue. The snapshot is skipped when it is null, when share mode is inactive, or while the apply
 * gate reports that a remote snapshot is being applied.
 */
package com.ellevan.mixin;

import com.ellevan.client.ClientShareMode;
import com.ellevan.client.apply.RemoteApplyGate;
import com.ellevan.client.upload.SnapshotUploadQueue;

import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.core.RegistryAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JMChunkCache.class, remap = false)
public class JMChunkCacheMixin {

    @Inject(method = "put", at = @At("RETURN"))
    private void ellevan$onPut(JMChunkSnapshot snapshot, RegistryAccess registryAccess, CallbackInfo ci) {
        // The apply-gate check keeps snapshots stored during a remote apply from being queued for
        // upload again.
        if (snapshot == null || RemoteApplyGate.isApplyingRemote() || !ClientShareMode.isActive()) {
            return;
        }
        SnapshotUploadQueue.enqueueSnapshot(snapshot);
    }
}
