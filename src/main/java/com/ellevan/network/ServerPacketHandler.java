/*
 * Runs the server side of the three client-to-server payloads on the server thread. Each handler
 * first checks the config switch, a non-null player and whether sharing is active for the server,
 * and silently drops the packet if any check fails. Tile updates are stored per share bucket and
 * relayed only when accepted; hello and missing-batch packets go to the catch-up queue.
 */
package com.ellevan.network;

import com.ellevan.Config;
import com.ellevan.server.CatchupSendQueue;
import com.ellevan.server.RelayOutbox;
import com.ellevan.server.ServerTileCache;
import com.ellevan.server.StoredTile;
import com.ellevan.server.team.TeamShare;
import com.ellevan.util.ShareMode;

import net.minecraft.server.level.ServerPlayer;

public final class ServerPacketHandler {
    private ServerPacketHandler() {
    }

    public static void handleTileUpdate(ChunkTileUpdatePayload payload, ServerPlayer sender) {
        if (!Config.enabled || sender == null) return;
        if (!ShareMode.isServerActive(sender.level().getServer())) return;
        StoredTile stored = new StoredTile(
                payload.dimension(),
                payload.chunkX(),
                payload.chunkZ(),
                payload.timestamp(),
                payload.compressedSnapshot()
        );
        // The bucket is derived from the sender, so tiles are stored and compared separately for
        // each bucket.
        String bucket = TeamShare.bucketFor(sender);
        // When putIfNewer returns false the tile was not stored, so nothing is relayed; only
        // accepted tiles reach RelayOutbox.
        if (!ServerTileCache.get().putIfNewer(bucket, stored)) return;
        RelayOutbox.relay(sender, stored);
    }

    public static void handleSyncHello(ClientSyncHelloPayload payload, ServerPlayer player) {
        if (!Config.enabled || player == null) return;
        if (!ShareMode.isServerActive(player.level().getServer())) return;
        // Start pushing the catalog of stored tiles to this player.
        CatchupSendQueue.startCatalogSync(player);
    }

    public static void handleMissingBatch(ClientMissingBatchPayload payload, ServerPlayer player) {
        if (!Config.enabled || player == null) return;
        if (!ShareMode.isServerActive(player.level().getServer())) return;
        // The missing-key list is passed through unchanged; its size was already capped during
        // decoding.
        CatchupSendQueue.onMissingBatch(player, payload);
    }
}
